/*
 * Checks what the main screen shows and how it navigates once the exchange has sent its data. It
 * covers tab titles, the book and trade list with their colours and order buttons, and the symbol
 * and channel pickers with their saved preferences. It also covers the screens that need an API
 * key, the register link with its referral code, and closing and reopening the socket when the app
 * goes to the background and returns. Views are read through Phone.texts after Phone.layout, and
 * service state is awaited with Phone.waitFor.
 */
package zenrenia.com.coconut;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import com.crashlytics.android.answers.Answers;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.List;

import host.Phone;
import zenrenia.com.coconut.core.BitMEXService;
import zenrenia.com.coconut.core.PrefService;
import zenrenia.com.coconut.views.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainScreenTest extends AppTestBase {

    @Test
    public void opensOnTheOrderbookWithThreeTabs() {
        MainActivity main = launch(MainActivity.class);
        TabLayout tabs = main.findViewById(R.id.tab_layout);
        assertEquals(3, tabs.getTabCount());
        String[] titles = {"Orderbook", "Trollbox", "Account"};
        for (int i = 0; i < 3; i++) {
            TextView title = tabs.getTabAt(i).getCustomView().findViewById(R.id.tab_text);
            assertEquals(titles[i], title.getText().toString());
        }
        assertEquals(0, ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem());
    }

    @Test
    public void orderbookShowsTheExchangesBookAndTrades() {
        MainActivity main = launchMain();
        // More than one text means at least one trade row under the header.
        Phone.waitFor("trades", () -> Phone.texts(main.findViewById(R.id.tradelist)).size() > 1);
        Phone.runFor(2500); // the book is redrawn every two seconds
        Phone.layout(main);
        List<String> book = Phone.texts(main.findViewById(R.id.orderbook));
        // six asks from far to best, then six bids from best, each with amount and running total
        assertEquals(Arrays.asList("6505.0", "6100", "25000"), book.subList(0, 3));
        // There are three texts per row, so texts 15 to 17 are row 5, the best ask. Texts 18
        // onward are rows 6 and 7, the two best bids, and row 7's total of 4300 is 1500 + 2800.
        assertEquals(Arrays.asList("6501.0", "1200", "1200"), book.subList(15, 18));
        assertEquals(Arrays.asList("6500.5", "1500", "1500", "6500.0", "2800", "4300"), book.subList(18, 24));
        assertEquals(36, book.size());
        RecyclerView rows = main.findViewById(R.id.orderbook);
        int sell = main.getColor(R.color.orderbook_sell_text);
        int buy = main.getColor(R.color.orderbook_buy_text);
        // Child 5, the last ask, is in the sell colour, and child 6, the first bid, is in the buy
        // colour.
        assertEquals(sell, ((TextView) rows.getChildAt(5).findViewById(R.id.orderbook_price)).getCurrentTextColor());
        assertEquals(buy, ((TextView) rows.getChildAt(6).findViewById(R.id.orderbook_price)).getCurrentTextColor());

        List<String> trades = Phone.texts(main.findViewById(R.id.tradelist));
        assertEquals("Time", trades.get(0));
        assertEquals(Arrays.asList("6501.0", "250"), trades.subList(1, 3)); // newest first
        assertEquals(10, trades.size());
        // The buy button quotes the best ask and the sell button the best bid.
        assertEquals("Buy\n@6501.0", ((Button) main.findViewById(R.id.order_long)).getText().toString());
        assertEquals("Sell\n@6500.5", ((Button) main.findViewById(R.id.order_short)).getText().toString());
    }

    @Test
    public void symbolPickerSwitchesTheSymbol() {
        MainActivity main = launchMain();
        // On the book page the toolbar title opens the symbol picker.
        main.findViewById(R.id.toolbar_text).performClick();
        AlertDialog picker = dialog();
        // XBTUSD first, then the XBT, ETH, EOS and BCH groups, then the rest; closed ones not listed
        assertEquals(Arrays.asList("XBTUSD", "XBTZ18", "ETHUSD", "ADAZ18"), items(picker));
        shadowOf(picker).clickOnItem(2);
        Phone.waitFor("the ETHUSD book", () -> BitMEXService.instance().getOrderbook().getAskStr().equals("210.35"));
        // The choice is saved under the currency preference, and the title and chart follow it.
        assertEquals("ETHUSD", PrefService.instance().getString("currency"));
        assertEquals("Orderbook(ETHUSD) ▾", ((TextView) main.findViewById(R.id.toolbar_text)).getText().toString());
        assertTrue(shadowOf((android.webkit.WebView) main.findViewById(R.id.chart)).getLastLoadData().data.contains("Chart BITMEX:ETHUSD"));
        Phone.runFor(2500);
        assertEquals("Buy\n@210.35", ((Button) main.findViewById(R.id.order_long)).getText().toString());
    }

    @Test
    public void channelPickerSwitchesTheChat() {
        MainActivity main = launchMain();
        showPage(main, 1);
        // On the chat page the same toolbar title opens the channel picker.
        Phone.waitFor("channel 1", () -> Phone.texts(main.findViewById(R.id.troll_recycler)).contains("alice: good morning"));
        main.findViewById(R.id.toolbar_text).performClick();
        AlertDialog picker = dialog();
        assertEquals(7, items(picker).size());
        assertEquals("한국어", items(picker).get(3));
        // Item 3 is saved as channel 4, so the stored number is the list index plus one.
        shadowOf(picker).clickOnItem(3);
        Phone.waitFor("channel 4", () -> {
            Phone.layout(main);
            // Exactly one message means the earlier channel's lines were replaced, not added to.
            return Phone.texts(main.findViewById(R.id.troll_recycler)).equals(Arrays.asList("minsu: annyeong"));
        });
        assertEquals(4, PrefService.instance().getInt("trollChannel"));
    }

    @Test
    public void withoutAKeyTheChatInputMovesToTheRegisterButton() {
        MainActivity main = launchMain();
        showPage(main, 1);
        Phone.layout(main, 1080, 700); // a short screen; the account page stands laid out beside it
        // Without a key, tapping the chat input shows the API key dialog and moves the pager to
        // the Account page.
        main.findViewById(R.id.user_input).performClick();
        assertEquals("API key needed", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals(2, ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem());
        ScrollView scroll = main.findViewById(R.id.Account_scroll);
        assertTrue("the account tab can scroll", scroll.getChildAt(0).getHeight() > scroll.getHeight());
        // Redraws the window on each poll until the Account scroll view has moved down.
        Phone.waitFor("the scroll down to the register button", () -> {
            Phone.draw(main.getWindow().getDecorView());
            return scroll.getScrollY() > 0;
        });

        showPage(main, 0);
        // The buy button also needs a key: it moves to the Account page and starts no order
        // screen.
        main.findViewById(R.id.order_long).performClick();
        assertEquals(2, ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem());
        assertNull("no order screen without a key", shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void exchangeLinkOpensTheRegisterPage() {
        // An unset or unknown utm_source gives the default register link, and a known one puts its
        // code in the path. The first analytics event records the tap.
        assertEquals("https://www.bitmex.com/register/YOUR_REFERRAL_CODE", linkOpened(null));
        assertEquals("https://www.bitmex.com/register/FRIENDCODE", linkOpened("FRIENDCODE"));
        assertEquals("https://www.bitmex.com/register/YOUR_REFERRAL_CODE", linkOpened("UNKNOWN"));
        assertEquals("Bitmex Link", Answers.getInstance().getEvents().get(0));
    }

    private String linkOpened(String referral) {
        if (referral != null) {
            PrefService.instance(); // the app's context
            // commit() writes synchronously, so the value is in place before the main screen
            // starts.
            CoconutApplication.getCoconutContext().getSharedPreferences("utm_campaign", 0).edit()
                    .putString("utm_source", referral).commit();
        }
        MainActivity main = launchMain();
        main.findViewById(R.id.text_link).performClick();
        // peek leaves the intent in place for the get call below, which takes it.
        Phone.waitFor("the link", () -> shadowOf(main).peekNextStartedActivity() != null);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }

    @Test
    public void backgroundClosesTheSocketAndComingBackReconnects() {
        // Uses Phone.launch directly, so the controller is not in the list stopActivities tears
        // down, and the test destroys it at the end.
        ActivityController<MainActivity> controller = Phone.launch(MainActivity.class);
        Phone.waitFor("the socket", () -> BitMEXService.instance().isConnected());
        controller.pause().stop();
        // Pausing and stopping the only activity puts the app in the background.
        assertEquals(CoconutApplication.AppStatus.BACKGROUND, CoconutApplication.getAppStatus());
        // Half a second more shows the socket stays closed rather than reconnecting.
        Phone.runFor(500);
        assertFalse("closed, and not reopened", BitMEXService.instance().isConnected());
        controller.restart().resume();
        // Restarting and resuming reconnects the socket, and the book is fetched again.
        Phone.waitFor("the socket again", () -> BitMEXService.instance().isConnected());
        Phone.waitFor("the book again", () -> BitMEXService.instance().getOrderbook().getAsk() > 0);
        controller.pause().stop().destroy();
    }

    private static List<String> items(AlertDialog dialog) {
        List<String> items = new java.util.ArrayList<>();
        for (CharSequence item : shadowOf(dialog).getItems()) {
            items.add(item.toString());
        }
        return items;
    }
}
