/*
 * Walks the subscription screen opened from the key-register button on page 2 of the main screen.
 * Both plan buttons take their prices from BillingClient.offer, and the monthly plan starts
 * selected. Tapping the yearly plan moves the green background and the billing text to it. The
 * purchase after the trial button ends unpaid, because the BillingClient in use answers every
 * purchase flow with USER_CANCELED, so subscribe_1year stays unowned. The home menu item then
 * closes the screen.
 */
package zenrenia.com.coconut;

import android.graphics.drawable.ColorDrawable;
import android.widget.Button;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;

import org.junit.Test;

import host.Phone;
import zenrenia.com.coconut.iap.InAppPurchase;
import zenrenia.com.coconut.views.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SubscriptionTest extends AppTestBase {

    @Test
    public void plansSwitchAndThePurchaseEndsUnpaid() {
        BillingClient.offer("subscribe_1month", "$9.99");
        BillingClient.offer("subscribe_1year", "$99.99");
        MainActivity main = launchMain();
        showPage(main, 2);
        main.findViewById(R.id.KeyRegister_Button).performClick();
        InAppPurchase screen = launchStarted(main, InAppPurchase.class);
        // querySkuDetailsAsync answers through a callback posted to the main looper, so the prices
        // reach the buttons only after this run.
        Phone.runFor(100);

        Button month = screen.findViewById(R.id.inapp_sub_month);
        Button year = screen.findViewById(R.id.inapp_sub_year);
        TextView billed = screen.findViewById(R.id.inapp_billed);
        assertEquals("Monthly\n$9.99\n per Month\n", month.getText().toString());
        assertEquals("Yearly\n$99.99\n per Year\n", year.getText().toString());
        // The selected plan shows as a positive_green button background, and the other plan as
        // tab_item_normal.
        int green = screen.getColor(R.color.positive_green);
        int grey = screen.getColor(R.color.tab_item_normal);
        assertEquals(green, ((ColorDrawable) month.getBackground()).getColor());
        assertEquals("Billed every month", billed.getText().toString());

        year.performClick();
        assertEquals(green, ((ColorDrawable) year.getBackground()).getColor());
        assertEquals(grey, ((ColorDrawable) month.getBackground()).getColor());
        assertEquals("Billed every year", billed.getText().toString());

        screen.findViewById(R.id.inapp_btn_try7).performClick();
        Phone.runFor(100);
        CoconutApplication app = (CoconutApplication) screen.getApplication();
        assertFalse(app.getIapManager().userPurchased("subscribe_1year"));

        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertTrue(screen.isFinishing());
    }
}
