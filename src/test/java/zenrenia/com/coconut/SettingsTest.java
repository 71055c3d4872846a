/*
 * Checks the settings list and its dialogs in three cases: not subscribed, subscribed without a
 * key, and registered. openSettings opens the screen through the main screen's menu item. tap
 * clicks a list row by position, so row 0 is the register or unregister entry in every test.
 */
package zenrenia.com.coconut;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;

import com.android.billingclient.api.BillingClient;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

import host.Phone;
import zenrenia.com.coconut.core.BitMEXService;
import zenrenia.com.coconut.iap.InAppPurchase;
import zenrenia.com.coconut.views.MainActivity;
import zenrenia.com.coconut.views.SettingsActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends AppTestBase {

    private SettingsActivity openSettings(MainActivity main) {
        shadowOf(main).clickMenuItem(R.id.action_setting);
        SettingsActivity settings = launchStarted(main, SettingsActivity.class);
        Phone.layout(settings);
        return settings;
    }

    private static void tap(SettingsActivity settings, int position) {
        ListView list = settings.findViewById(android.R.id.list);
        shadowOf(list).performItemClick(position);
    }

    @Test
    public void notSubscribedRegisterOpensTheSubscriptionScreen() {
        // With no purchase the list shows both rows, and row 0 leads to the subscription screen
        // instead of a key dialog.
        SettingsActivity settings = openSettings(launchMain());
        assertEquals(Arrays.asList("Register API key", "Purchases"), Phone.texts(settings.findViewById(android.R.id.list)));
        tap(settings, 0);
        launchStarted(settings, InAppPurchase.class);
    }

    @Test
    public void subscriberRegistersAKeyAndTheScreenCloses() {
        // Recording the yearly subscription before the main screen starts makes it owned, and then
        // the list drops the Purchases row.
        BillingClient.recordPurchase("subscribe_1year");
        SettingsActivity settings = openSettings(launchMain());
        assertEquals(Arrays.asList("Register API key"), Phone.texts(settings.findViewById(android.R.id.list)));
        tap(settings, 0);
        AlertDialog dialog = dialog();
        assertEquals("Register API key", shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse("both fields empty: OK does nothing", settings.isFinishing());

        // The key gets a leading space and the secret a trailing one. The final wait for
        // isAuthenticated therefore passes only if those spaces are dropped before the key is
        // used.
        List<EditText> fields = fields(dialog.getWindow().getDecorView());
        fields.get(0).setText(" " + KEY);
        fields.get(1).setText(SECRET + " ");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Phone.runFor(100);
        assertTrue(settings.isFinishing());
        Phone.waitFor("the checked key", BitMEXService::isAuthenticated);
    }

    @Test
    public void unregisterAsksThenClearsTheKey() {
        // From a registered main screen, row 0 reads Unregister. Confirming finishes the screen,
        // drops authentication and empties the Coco_key preferences. The public socket then comes
        // back and the wallet shows the placeholder "- XBT".
        MainActivity main = launchMainRegistered();
        SettingsActivity settings = openSettings(main);
        assertEquals("Unregister API key", Phone.texts(settings.findViewById(android.R.id.list)).get(0));
        tap(settings, 0);
        AlertDialog dialog = dialog();
        assertEquals("Remove the stored API key?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Phone.runFor(100);
        assertTrue(settings.isFinishing());
        assertFalse(BitMEXService.isAuthenticated());
        assertTrue(CoconutApplication.getCoconutContext().getSharedPreferences("Coco_key", 0).getAll().isEmpty());
        Phone.waitFor("the public socket again", () -> BitMEXService.instance().isConnected());
        Phone.runFor(300);
        assertEquals("- XBT", BitMEXService.instance().getWallet().getAmount(0));
    }
}
