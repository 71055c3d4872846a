/*
 * Drives the order screen against the exchange behind BitMEXService. Each test starts from a main
 * screen with a registered key and opens the order screen with its long or short button. It then
 * fills the market tab or the limit tab (tab index 1), sends, and checks both the reply the app
 * shows and the order book the service holds afterwards. Successes are read through
 * sendAndReadSuccess, which returns the dialog text for an exact comparison. Refusals and input
 * errors caught before sending are checked as toasts.
 */
package zenrenia.com.coconut;

import android.app.AlertDialog;
import android.support.design.widget.TabLayout;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Locale;

import host.Phone;
import zenrenia.com.coconut.core.BitMEXService;
import zenrenia.com.coconut.views.MainActivity;
import zenrenia.com.coconut.views.OrderActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class OrderTest extends AppTestBase {

    /**
     * The button chooses the side, order_long or order_short, and the screen is laid out with
     * Phone.layout before any of its fields is read or set.
     */
    private OrderActivity openOrderScreen(int button) {
        MainActivity main = launchMainRegistered();
        main.findViewById(button).performClick();
        OrderActivity order = launchStarted(main, OrderActivity.class);
        Phone.layout(order);
        return order;
    }

    /**
     * Sends with the given button and expects the "Order sent" dialog. The two isFinishing checks
     * around the positive click pin down that the screen stays open while the dialog shows and
     * finishes only once that button is pressed. The message is returned so the caller can compare
     * it exactly.
     */
    private static String sendAndReadSuccess(OrderActivity order, int button) {
        order.findViewById(button).performClick();
        Phone.waitFor("the success dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = dialog();
        assertEquals("Order sent", shadowOf(dialog).getTitle().toString());
        String message = shadowOf(dialog).getMessage().toString();
        assertFalse(order.isFinishing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Phone.runFor(50);
        assertTrue("closing the dialog closes the screen", order.isFinishing());
        return message;
    }

    @Test
    public void marketBuyFromTheOrderbook() {
        // The long button prefills the symbol and, as price, the best ask of 6501.0.
        OrderActivity order = openOrderScreen(R.id.order_long);
        assertEquals("XBTUSD", ((TextView) order.findViewById(R.id.ordermarket_symbol_edit)).getText().toString());
        assertEquals("6501.0", ((TextView) order.findViewById(R.id.ordermarket_price_edit)).getText().toString());
        ((EditText) order.findViewById(R.id.ordermarket_amount_edit)).setText("1500");

        // The trade price is the size-weighted mean of the fills: (1200 × 6501.0 + 300 × 6501.5) /
        // 1500 = 9751650 / 1500 = 6501.1.
        String message = sendAndReadSuccess(order, R.id.ordermarket_button);
        // 1200 at 6501.0 and 300 at 6501.5
        assertEquals("The order was accepted.\nSymbol:XBTUSD\nOrder price:Market\nOrder amount:1500\n"
                + "Trade price:6501.1\nTrade amount:1500", message);
        // The 1200 at 6501.0 are used up, so the best ask moves to the next level, 6501.5.
        Phone.waitFor("the book without the filled asks", () -> BitMEXService.instance().getOrderbook().getAskStr().equals("6501.5"));
    }

    @Test
    public void limitBuyFillsWhatCrossesAndRests() {
        OrderActivity order = openOrderScreen(R.id.order_long);
        ((TabLayout) order.findViewById(R.id.order_tab_layout)).getTabAt(1).select();
        Phone.runFor(50);
        Phone.layout(order);
        assertEquals("XBTUSD", ((TextView) order.findViewById(R.id.orderlimit_symbol_edit)).getText().toString());
        ((EditText) order.findViewById(R.id.orderlimit_price_edit)).setText("6501.5");
        ((EditText) order.findViewById(R.id.orderlimit_amount_edit)).setText("5000");

        // A buy limited at 6501.5 takes every ask up to that price. The 4200 filled are 1200 at
        // 6501.0 plus 3000 at 6501.5, averaging 27305700 / 4200 ≈ 6501.357, which is shown as
        // 6501.4.
        String message = sendAndReadSuccess(order, R.id.orderlimit_button);
        assertEquals("The order was accepted.\nSymbol:XBTUSD\nOrder price:6501.5\nOrder amount:5000\n"
                + "Trade price:6501.4\nTrade amount:4200", message);
        // the rest, 800, now bids at 6501.5
        Phone.waitFor("the new best bid", () -> BitMEXService.instance().getOrderbook().getBidStr().equals("6501.5"));
        // Matching stopped with 800 left at a price the limit allows, so the 6501.5 ask level is
        // empty and 6502.0 becomes the best ask.
        assertEquals("6502.0", BitMEXService.instance().getOrderbook().getAskStr());
    }

    @Test
    public void limitBuyAtTheAskInACommaLocale() {
        // The German locale writes decimals with a comma. Even so, the prefilled price must read
        // 6501.0 with a dot, and a 1000 buy at that best ask, where 1200 rest, must fill
        // completely. The finally block restores the saved default so later tests keep their
        // locale.
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            OrderActivity order = openOrderScreen(R.id.order_long);
            ((TabLayout) order.findViewById(R.id.order_tab_layout)).getTabAt(1).select();
            Phone.runFor(50);
            assertEquals("6501.0", ((TextView) order.findViewById(R.id.orderlimit_price_edit)).getText().toString());
            ((EditText) order.findViewById(R.id.orderlimit_amount_edit)).setText("1000");

            String message = sendAndReadSuccess(order, R.id.orderlimit_button);
            assertTrue(message, message.endsWith("Trade amount:1000"));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void repliesAfterLeavingTheOrderScreen() {
        // Two orders are sent from a short screen, which is left right after sending, and both
        // refusals must still appear as toasts. The market amount 0 is refused as an invalid
        // quantity, and the limit price 6500.3 as off the tick size.
        MainActivity main = launchMainRegistered();
        main.findViewById(R.id.order_short).performClick();
        OrderActivity refused = launchStarted(main, OrderActivity.class);
        ((TabLayout) refused.findViewById(R.id.order_tab_layout)).getTabAt(1).select();
        Phone.runFor(50);
        ((EditText) refused.findViewById(R.id.ordermarket_amount_edit)).setText("0");
        // The market fields can still be set and clicked after tab 1 is selected, so both orders
        // go out from the same screen.
        refused.findViewById(R.id.ordermarket_button).performClick();
        ((EditText) refused.findViewById(R.id.orderlimit_price_edit)).setText("6500.3");
        ((EditText) refused.findViewById(R.id.orderlimit_amount_edit)).setText("10");
        refused.findViewById(R.id.orderlimit_button).performClick();
        leave(refused);
        waitForToast("Order failed\nError Message:Invalid orderQty.");
        waitForToast("Order failed\nError Message:Invalid price tickSize.");

        // A filled market buy that is sent and then left changes the book as in
        // marketBuyFromTheOrderbook. No success dialog may appear once its screen is gone, and the
        // 300 run gives a late dialog time to show.
        main.findViewById(R.id.order_long).performClick();
        OrderActivity filled = launchStarted(main, OrderActivity.class);
        ((EditText) filled.findViewById(R.id.ordermarket_amount_edit)).setText("1500");
        filled.findViewById(R.id.ordermarket_button).performClick();
        leave(filled);
        Phone.waitFor("the book without the filled asks", () -> BitMEXService.instance().getOrderbook().getAskStr().equals("6501.5"));
        Phone.runFor(300);
        assertNull("no dialog without the screen", ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void missingAmountOrPriceSendsNothing() {
        // Three inputs are refused before anything is sent: no amount on the market tab, an empty
        // limit price, and the fractional amount 1.5, each with its own toast text.
        OrderActivity order = openOrderScreen(R.id.order_short);
        order.findViewById(R.id.ordermarket_button).performClick();
        waitForToast("Order failed\nError Message: No Amount");

        ((TabLayout) order.findViewById(R.id.order_tab_layout)).getTabAt(1).select();
        Phone.runFor(50);
        ((EditText) order.findViewById(R.id.orderlimit_price_edit)).setText("");
        ((EditText) order.findViewById(R.id.orderlimit_amount_edit)).setText("10");
        order.findViewById(R.id.orderlimit_button).performClick();
        waitForToast("Order failed\nError Message: No Price or Amount");

        ((EditText) order.findViewById(R.id.orderlimit_price_edit)).setText("6600");
        ((EditText) order.findViewById(R.id.orderlimit_amount_edit)).setText("1.5");
        order.findViewById(R.id.orderlimit_button).performClick();
        waitForToast("Order failed\nError Message: Price or Amount Error");

        // The wait lets an order sent by mistake have time to show in the service's orders before
        // the list is checked for being empty.
        Phone.runFor(300);
        assertTrue("no order reached the exchange", BitMEXService.instance().getOrders().isEmpty());
        assertFalse(order.isFinishing());
    }
}
