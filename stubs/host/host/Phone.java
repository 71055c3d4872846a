/*
 * Stand-in for the phone that hosts the app, on Robolectric: it installs the device's keystore,
 * starts the exchange stand-in and points the app at it, runs the main looper, reads what the
 * screen shows and takes screenshots. Used by the start (AppStart) and by the tests.
 */
package host;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import exchange.ExchangeServer;
import keystore.AndroidKeyStoreProvider;

import static org.robolectric.Shadows.shadowOf;

public final class Phone {
    private Phone() {
    }

    /** Installs the keystore and returns the exchange stand-in, which the app is pointed at. */
    public static ExchangeServer boot() throws IOException {
        AndroidKeyStoreProvider.install();
        return ExchangeServer.shared();
    }

    /**
     * Creates, starts and resumes the activity, as the launcher does. Its window is shown and laid
     * out before the resume, as a phone draws its first frame long before a network reply comes.
     */
    public static <T extends Activity> ActivityController<T> launch(Class<T> type) {
        ActivityController<T> controller = Robolectric.buildActivity(type).create().start().postCreate(null).visible();
        layout(controller.get());
        return controller.resume();
    }

    /** Runs the main looper, with its clock, for about this many milliseconds of real time. */
    public static void runFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            step();
        }
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            step();
        }
    }

    private static void step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Lays the window out at a phone's size, so lists have their rows. */
    public static View layout(Activity activity) {
        return layout(activity, 1080, 1920);
    }

    public static View layout(Activity activity, int width, int height) {
        View decor = activity.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, width, height);
        return decor;
    }

    /** The texts that the view shows, in order: every visible text view, hints of empty fields. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text.length() == 0 && view instanceof EditText) {
                text = ((EditText) view).getHint();
            }
            if (text != null && text.length() > 0) {
                texts.add(text.toString());
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    /** Draws the view as the screen would, which also moves its running scroll animations on. */
    public static Bitmap draw(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Draws the window into a PNG file. */
    public static void screenshot(Activity activity, String path) throws IOException {
        Bitmap bitmap = draw(layout(activity));
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
