/*
 * Drives account flows on the main screen against the exchange server that AppTestBase boots. It
 * covers registering an API key with and without a subscription, storing the key encrypted and
 * restoring it after a simulated restart, and following a fill and cancels on the Account tab. It
 * also covers sending chat messages and showing the exchange's refusals as toasts. Each test acts
 * through the UI or BitMEXService and then waits on the asynchronous result.
 */
package zenrenia.com.coconut;

import android.app.AlertDialog;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.android.billingclient.api.BillingClient;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import host.Phone;
import zenrenia.com.coconut.common.AuthGenerator;
import zenrenia.com.coconut.core.BitMEXService;
import zenrenia.com.coconut.data.BitMEXOrder;
import zenrenia.com.coconut.iap.InAppPurchase;
import zenrenia.com.coconut.views.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AccountTest extends AppTestBase {

    @Test
    public void subscriberRegistersAKeyOnTheAccountTab() {
        // With the one-month subscription recorded, Register opens the key dialog rather than the
        // subscription screen the next test expects.
        BillingClient.recordPurchase("subscribe_1month");
        MainActivity main = launchMain();
        showPage(main, 2);
        main.findViewById(R.id.KeyRegister_Button).performClick();
        AlertDialog dialog = dialog();
        // EditTexts come back in view-tree order, key field first and secret second.
        List<EditText> fields = fields(dialog.getWindow().getDecorView());
        fields.get(0).setText(KEY);
        fields.get(1).setText(SECRET);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        waitForToast("API key registered");
        assertEquals(View.GONE, main.findViewById(R.id.KeyRegister_Button).getVisibility());
        assertTrue(BitMEXService.isAuthenticated());
        assertEquals("coco-trader", BitMEXService.instance().getUsername());
    }

    @Test
    public void withoutASubscriptionRegisterOpensTheSubscriptionScreen() {
        MainActivity main = launchMain();
        showPage(main, 2);
        main.findViewById(R.id.KeyRegister_Button).performClick();
        // Fails unless the last started activity was the purchase screen, and the key stays unset.
        launchStarted(main, InAppPurchase.class);
        assertFalse(BitMEXService.isAuthenticated());
    }

    @Test
    public void storedKeyIsEncryptedAndRestoredOnTheNextStart() throws Exception {
        MainActivity first = launchMainRegistered();
        Phone.runFor(300); // the encrypted pair is written in the background
        Context app = CoconutApplication.getCoconutContext();
        // Each preference file must hold a KEY_ENC entry, and neither the plain key nor the plain
        // secret may appear anywhere in its dumped contents.
        for (String file : new String[]{"Coco_key", "Coco_secret"}) {
            Map<String, ?> stored = app.getSharedPreferences(file, 0).getAll();
            assertTrue(file + " holds the ciphertext", stored.containsKey("KEY_ENC"));
            assertFalse(stored.toString().contains(KEY));
            assertFalse(stored.toString().contains(SECRET));
        }
        first.finish();
        // Calls the @After teardown mid-test; when JUnit runs it again, the destroyed controllers
        // are skipped.
        stopActivities(); // the app goes to the background, its socket closes
        Field user = BitMEXService.class.getDeclaredField("user");
        user.setAccessible(true);
        // Replaces the static user field with a fresh no-argument instance, so authentication can
        // only come back from the stored encrypted pair.
        user.set(null, user.getType().newInstance()); // what a new process starts with
        assertFalse(BitMEXService.isAuthenticated());

        launch(MainActivity.class);
        Phone.waitFor("the restored key", BitMEXService::isAuthenticated);
        Phone.waitFor("the private tables", () -> BitMEXService.instance().getWallet().getAmount(0).equals("1.0000"));
    }

    @Test
    public void accountTabFollowsAFilledOrder() {
        MainActivity main = launchMainRegistered();
        showPage(main, 2);
        // Market buy of 1500 on XBTUSD with no price, placed through the service rather than the
        // order screen.
        BitMEXService.instance().createOrder("XBTUSD", "Buy", 1500, null, "Market", null);
        Phone.waitFor("the position and the order", () -> {
            Phone.layout(main);
            List<String> texts = Phone.texts(main.findViewById(R.id.Account_scroll));
            // Waits for both the position values and the order row, and for the leverage
            // placeholder to be replaced.
            return texts.containsAll(Arrays.asList("XBTUSD", "1500", "6501.10", "Market", "6501.1"))
                    && !texts.contains("Leverage: no data");
        });
        List<String> texts = Phone.texts(main.findViewById(R.id.Account_scroll));
        // entry 6501.10: the harmonic mean of 1200 at 6501.0 and 300 at 6501.5; liquidation at 10x
        assertTrue(texts.toString(), texts.contains("5910.1"));
        assertTrue(texts.toString(), texts.contains("1.0000")); // wallet balance
        assertTrue(texts.toString(), texts.get(0).endsWith("x leverage"));
    }

    @Test
    public void tappingAnOpenOrderCancelsIt() {
        MainActivity main = launchMainRegistered();
        showPage(main, 2);
        BitMEXService.instance().createOrder("XBTUSD", "Buy", 100, 6400.0, "Limit", null);
        Phone.waitFor("the order row", () -> {
            Phone.layout(main);
            return Phone.texts(main.findViewById(R.id.orderlist_recycler)).contains("6400.0");
        });
        RecyclerView rows = main.findViewById(R.id.orderlist_recycler);
        // Child 0 is the orders header row, so child 1 is the first order.
        rows.getChildAt(1).performClick();
        assertEquals("Cancel order", shadowOf(dialog()).getTitle().toString());
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForToast("Order cancelled");
        Phone.waitFor("the cancel on the socket", () -> "Canceled".equals(onlyOrder().getOrdStatus()));

        // a row tapped before a cancel elsewhere: the exchange refuses and says why
        BitMEXService.instance().createOrder("XBTUSD", "Sell", 100, 6600.0, "Limit", null);
        Phone.waitFor("the second order", () -> BitMEXService.instance().getOrders().size() == 2);
        BitMEXOrder second = (BitMEXOrder) BitMEXService.instance().getOrders().values().toArray()[1];
        // Opens the confirm dialog directly with the Account fragment instead of tapping a row.
        main.onOrderCancel((zenrenia.com.coconut.views.fragments.TabAccount) page(main, 2), second);
        AlertDialog confirm = dialog();
        // The order is cancelled through the service while the dialog is still open. Confirming
        // then asks the exchange to cancel an order that is no longer open, and the toast carries
        // its error text.
        BitMEXService.instance().cancelOrder(second.getOrderID(), null);
        Phone.waitFor("the cancel elsewhere", () -> "Canceled".equals(second.getOrdStatus()));
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForToast("Order cancel failed\nError Message: Unable to cancel order: not found or not open.");
    }

    private static BitMEXOrder onlyOrder() {
        return BitMEXService.instance().getOrders().values().iterator().next();
    }

    @Test
    public void chatMessageIsSentSignedAndShown() {
        MainActivity main = launchMainRegistered();
        showPage(main, 1);
        EditText input = main.findViewById(R.id.user_input);
        // An empty input gives the no-message toast instead of sending anything.
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitForToast("No message to send");

        input.setText("XBT/USD to 7000");
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        Phone.waitFor("the message in the list", () -> {
            Phone.layout(main);
            return Phone.texts(main.findViewById(R.id.troll_recycler)).contains("coco-trader: XBT/USD to 7000");
        });
    }

    @Test
    public void wrongSecretIsRefusedWithTheExchangesMessage() {
        MainActivity main = launchMain();
        showPage(main, 2);
        // Sets a wrong secret through the service, skipping the dialog, so the key check fails.
        BitMEXService.instance().setAuthentication(KEY, "not-the-secret");
        waitForToast("API key check failed");
        showPage(main, 1);
        EditText input = main.findViewById(R.id.user_input);
        input.setText("hello");
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // The chat send is still attempted with the bad secret, and the exchange's signature error
        // reaches the toast.
        waitForToast("The message was not sent\nError Message: Signature not valid.");

        // Counting toasts lets the wait below notice a new one even if its text matches an earlier
        // toast.
        int shown = ShadowToast.shownToastCount();
        input.setText("hello again");
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        leave(main); // the refusal comes after the screen is gone
        // The refusal toast must still appear after the chat screen's activity has been finished
        // and destroyed.
        Phone.waitFor("the refusal shown after leaving", () -> ShadowToast.shownToastCount() > shown);
    }

    @Test
    public void noncesKeepRisingWithinOneMillisecond() {
        // A thousand back-to-back calls must each return a value strictly above the one before.
        long last = AuthGenerator.generateNonce(5000);
        for (int i = 0; i < 1000; i++) {
            long nonce = AuthGenerator.generateNonce(5000);
            assertTrue(nonce + " after " + last, nonce > last);
            last = nonce;
        }
    }
}
