/*
 * Prepares each Robolectric test by resetting the exchange and nulling the app's static singletons
 * through reflection. It provides helpers to launch screens, switch pages and inspect dialogs,
 * toasts and input fields. Every ActivityController made by a launch helper is recorded, so
 * teardown can destroy them newest first. The launch helpers wait on BitMEXService state, the
 * book's ask or the wallet amount, so a test starts only after the data it reads has arrived.
 */
package zenrenia.com.coconut;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.android.billingclient.api.BillingClient;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import exchange.ExchangeServer;
import host.Phone;
import zenrenia.com.coconut.core.BitMEXService;
import zenrenia.com.coconut.core.PrefService;
import zenrenia.com.coconut.views.CocoFragment;
import zenrenia.com.coconut.views.MainActivity;
import zenrenia.com.coconut.views.adapters.PagerAdapter;

import static org.robolectric.Shadows.shadowOf;

/**
 * Each test gets a fresh exchange stand-in state, a fresh app (its singletons dropped, as a new
 * process would have them) and no purchases; launched activities are stopped afterwards.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Key and secret that launchMainRegistered registers and AccountTest checks for in the stored
     * preferences.
     */
    protected static final String KEY = "LOCALKEY0001";
    protected static final String SECRET = "local-secret-one";

    protected ExchangeServer exchange;
    private final List<ActivityController<?>> launched = new ArrayList<>();

    @Before
    public void freshApp() throws Exception {
        exchange = Phone.boot();
        exchange.reset();
        BillingClient.clearPurchases();
        // Nulls both static service fields and then empties BitMEXService's static listener map,
        // so no instance or listener from an earlier test carries over.
        clearStatic(PrefService.class, "service");
        clearStatic(BitMEXService.class, "service");
        ((Map<?, ?>) field(BitMEXService.class, "listener").get(null)).clear();
    }

    @After
    public void stopActivities() {
        // Reversed in place, so the last launched activity is torn down first.
        Collections.reverse(launched);
        for (ActivityController<?> controller : launched) {
            // Controllers already destroyed, for example by leave(), are skipped.
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        BitMEXService.instance().closeSocket(true);
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private static void clearStatic(Class<?> type, String name) throws Exception {
        field(type, name).set(null, null);
    }

    protected <T extends Activity> T launch(Class<T> type) {
        ActivityController<T> controller = Phone.launch(type);
        launched.add(controller);
        return controller.get();
    }

    /** The main screen, once its book has come from the exchange. */
    protected MainActivity launchMain() {
        MainActivity main = launch(MainActivity.class);
        // A positive ask means the book has arrived from the exchange.
        Phone.waitFor("the book", () -> BitMEXService.instance().getOrderbook().getAsk() > 0);
        return main;
    }

    /** The main screen with the key registered through the app's own service, and its private tables. */
    protected MainActivity launchMainRegistered() {
        MainActivity main = launchMain();
        BitMEXService.instance().setAuthentication(KEY, SECRET);
        // The wallet amount matches only once the margin table has been received with a numeric
        // value.
        Phone.waitFor("the margin table", () -> BitMEXService.instance().getWallet().getAmount(0).matches("[0-9.,]+"));
        return main;
    }

    /** The activity that the given one started last, created, started and resumed. */
    protected <T extends Activity> T launchStarted(Activity from, Class<T> type) {
        // getNextStartedActivity takes the intent off the shadow's record, so it cannot be read
        // again.
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Fails, showing the intent it did find, when no activity was started or a different class
        // was.
        if (intent == null || !intent.getComponent().getClassName().equals(type.getName())) {
            throw new AssertionError("not started: " + type.getSimpleName() + ", but " + intent);
        }
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        launched.add(controller);
        return controller.get();
    }

    /** Leaves the activity as the back button does: finished, paused, stopped and destroyed. */
    protected void leave(Activity activity) {
        activity.finish();
        for (ActivityController<?> controller : launched) {
            if (controller.get() == activity) {
                controller.pause().stop().destroy();
            }
        }
    }

    protected static CocoFragment page(MainActivity main, int position) {
        ViewPager pager = main.findViewById(R.id.pager);
        return ((PagerAdapter) pager.getAdapter()).getFragment(position);
    }

    protected static void showPage(MainActivity main, int position) {
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(position, false);
        // Lets posted work run for 100 ms and then lays out, so the new page's views have sizes
        // before tests read them.
        Phone.runFor(100);
        Phone.layout(main);
    }

    protected static AlertDialog dialog() {
        // Throws when no alert dialog has been shown, so tests fail with a clear message rather
        // than a NullPointerException.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog == null) {
            throw new AssertionError("no dialog");
        }
        return dialog;
    }

    /** Waits until a toast with this text has been shown. */
    protected static void waitForToast(String text) {
        // showedToast looks at every toast shown so far, so an earlier toast with the same text
        // also satisfies the wait.
        Phone.waitFor("toast " + text, () -> ShadowToast.showedToast(text));
    }

    /**
     * Walks the tree depth-first in child order, so fields come back in layout order. A view that
     * is neither an EditText nor a group adds nothing.
     */
    protected static List<EditText> fields(View view) {
        List<EditText> found = new ArrayList<>();
        if (view instanceof EditText) {
            found.add((EditText) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(fields(((ViewGroup) view).getChildAt(i)));
            }
        }
        return found;
    }
}
