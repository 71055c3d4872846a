/*
 * The start: the app as a user gets it, on Robolectric (its host here) and the exchange
 * stand-in. MainActivity is created, started and resumed; the main looper runs for some seconds;
 * then each tab is shown, its visible text printed and the window saved as target/screen-N.png.
 * Run: mvn -q test -Dtest=AppStart
 */
package host;

import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import zenrenia.com.coconut.R;
import zenrenia.com.coconut.views.MainActivity;
import zenrenia.com.coconut.views.adapters.PagerAdapter;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Phone.boot();
        ActivityController<MainActivity> controller = Phone.launch(MainActivity.class);
        MainActivity activity = controller.get();
        Phone.runFor(5000);

        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        ViewPager pager = activity.findViewById(R.id.pager);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            tabs.getTabAt(i).select();
            Phone.runFor(2500);
            Phone.layout(activity);
            System.out.println("== tab " + i + ": " + String.join(" | ", Phone.texts(activity.findViewById(R.id.toolbar))));
            for (String text : Phone.texts(((PagerAdapter) pager.getAdapter()).getFragment(i).getView())) {
                System.out.println("   " + text);
            }
            Phone.screenshot(activity, "target/screen-" + i + ".png");
        }
        System.out.println("screenshots: target/screen-0.png .. target/screen-2.png");
        controller.pause().stop().destroy();
    }
}
