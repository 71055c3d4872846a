/*
 * Main tabbed screen that hosts the orderbook, trollbox and account fragments in a ViewPager kept
 * in step with a TabLayout. While resumed it is registered as a BitMEXService listener, and it
 * routes each service event to the matching fragment through PagerAdapter.getFragment, skipping
 * fragments that are not yet created. The code passes tab ids directly to setCurrentItem and
 * getFragment and compares page positions against them, so each id must equal its position in
 * FRAGMENT_IDS. Fragments call back into the public methods here for orders, chat input, API keys
 * and cancellations. Unauthenticated requests show a warning and move the user to the account tab.
 */
package zenrenia.com.coconut.views;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import zenrenia.com.coconut.R;
import zenrenia.com.coconut.common.Utils;
import zenrenia.com.coconut.core.BitMEXListener;
import zenrenia.com.coconut.core.BitMEXService;
import zenrenia.com.coconut.data.BitMEXOrder;
import zenrenia.com.coconut.iap.InAppPurchase;
import zenrenia.com.coconut.views.adapters.PagerAdapter;
import zenrenia.com.coconut.views.fragments.TabAccount;
import zenrenia.com.coconut.views.fragments.TabOrderbook;
import zenrenia.com.coconut.views.fragments.TabTrollBox;

public class MainActivity extends CocoActivity implements BitMEXListener, TabLayout.OnTabSelectedListener {
    /**
     * These values are passed as the "orderType" extra to OrderActivity.
     */
    public final static String ORDER_TYPE_LONG = "ORDER_TYPE_LONG";
    public final static String ORDER_TYPE_SHORT = "ORDER_TYPE_SHORT";

    // Tabs in order: orderbook, trollbox, account
    private static final int[] FRAGMENT_IDS = new int[]{
            TabOrderbook.ID,
            TabTrollBox.ID,
            TabAccount.ID
    };

    private ViewPager viewPager;
    private Toolbar toolbar;
    private TextView toolbarTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate so that the views inflated afterward use it.
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // This keeps the soft keyboard hidden when the window gains focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        toolbar = findViewById(R.id.toolbar);
        TabLayout tabLayout = findViewById(R.id.tab_layout);
        viewPager = findViewById(R.id.pager);
        toolbarTitle = findViewById(R.id.toolbar_text);
        // The current page position is matched against tab ids, which depends on ids equaling
        // positions.
        toolbarTitle.setOnClickListener(v -> {
            // The account tab has no picker, so tapping its title does nothing.
            switch (viewPager.getCurrentItem()) {
                case TabOrderbook.ID:
                    Utils.showCurrencyPickerDialog(this);
                    break;
                case TabTrollBox.ID:
                    Utils.showChannelPickerDialog(this);
                    break;
                default:
                    break;
            }
        });

        setSupportActionBar(toolbar);

        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        tabLayout.addOnTabSelectedListener(this);

        for (int fragmentId : FRAGMENT_IDS) {
            tabLayout.addTab(tabLayout.newTab().setCustomView(getTabView(fragmentId)));
        }

        // The first tab is given the selected colors explicitly, so the initial state matches
        // before any tab change.
        invalidateTabItemColors(tabLayout.getTabAt(0));

        PagerAdapter adapter = new PagerAdapter(getSupportFragmentManager(), FRAGMENT_IDS);
        viewPager.setAdapter(adapter);
        // A swipe selects the matching tab, which calls onTabSelected, which sets the page.
        // Together these keep the pager and the tabs in step in both directions.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
    }

    @Override
    protected void onResume() {
        // The listener is keyed by getActivityId() and is registered before super.onResume. This
        // way, events caused by the re-authentication in CocoActivity.onResume already reach this
        // activity. The same key removes it in onPause.
        BitMEXService.instance().addListener(getActivityId(), this);
        super.onResume();
    }

    @Override
    protected void onPause() {
        BitMEXService.instance().removeListener(getActivityId());
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_setting) {
            Intent intent = new Intent(this, SettingsActivity.class);
            startActivity(intent);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private View getTabView(int id) {
        // The view is inflated with no parent because TabLayout attaches it as the tab's custom
        // view.
        View tab = getLayoutInflater().inflate(R.layout.tab_icon, null);
        ImageView icon = tab.findViewById(R.id.tab_icon);
        TextView text = tab.findViewById(R.id.tab_text);

        switch (id) {
            case TabOrderbook.ID:
                icon.setImageResource(R.drawable.ic_tab_orderbook);
                text.setText(R.string.Main_Tab_Orderbook);
                break;
            case TabTrollBox.ID:
                icon.setImageResource(R.drawable.ic_tab_chat);
                text.setText(R.string.Main_Tab_Trollbox);
                break;
            case TabAccount.ID:
                icon.setImageResource(R.drawable.ic_tab_account);
                text.setText(R.string.Main_Tab_Account);
                break;
            default:
                break;
        }

        return tab;
    }

    /**
     * Callers pass the selected tab position, which is treated as a fragment id. An unknown id
     * yields an empty title.
     */
    private String getToolbarTitle(int id) {
        String title = "";

        switch (id) {
            case TabOrderbook.ID:
                // The current currency appears in parentheses. The trailing arrow marks titles
                // that open a picker when tapped.
                title = getString(R.string.Main_Tab_Orderbook) + "(" + BitMEXService.instance().getCurrentCurrency() + ") ▾";
                break;
            case TabTrollBox.ID:
                title = getString(R.string.Main_Tab_Trollbox) + " ▾";
                break;
            case TabAccount.ID:
                title = BitMEXService.instance().getUsername();

                // TextUtils.isEmpty covers both null and "", so an account with no username shows
                // the tab name instead.
                if (TextUtils.isEmpty(title)) {
                    title = getString(R.string.Main_Tab_Account);
                }

                break;
            default:
                break;
        }

        return title;
    }

    /**
     * Every tab other than the selected one is reset to the normal color, compared by object
     * reference, and then the selected tab is highlighted. A previous highlight therefore never
     * lingers.
     */
    private void invalidateTabItemColors(TabLayout.Tab selectedTab) {
        TabLayout tabLayout = findViewById(R.id.tab_layout);

        int normalColor = ContextCompat.getColor(getBaseContext(), R.color.tab_item_normal);
        int selectedColor = ContextCompat.getColor(getBaseContext(), R.color.tab_item_selected);

        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);

            if (tab != selectedTab) {
                View tabView = tab.getCustomView();
                ImageView icon = tabView.findViewById(R.id.tab_icon);
                TextView text = tabView.findViewById(R.id.tab_text);

                icon.setColorFilter(normalColor);
                text.setTextColor(normalColor);
            }
        }

        View tabView = selectedTab.getCustomView();
        ImageView icon = tabView.findViewById(R.id.tab_icon);
        TextView text = tabView.findViewById(R.id.tab_text);

        icon.setColorFilter(selectedColor);
        text.setTextColor(selectedColor);
    }

    private void invalidateToolBarTitle() {
        TabLayout tabLayout = findViewById(R.id.tab_layout);

        int pageId = tabLayout.getSelectedTabPosition();
        toolbarTitle.setText(getToolbarTitle(pageId));
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        int position = tab.getPosition();
        // The page is set first so that the title, which reads the selected tab position, and the
        // refresh both apply to the new page. getFragment can return null for a page not created
        // yet.
        viewPager.setCurrentItem(position);

        invalidateToolBarTitle();
        invalidateTabItemColors(tab);

        PagerAdapter adapter = (PagerAdapter) viewPager.getAdapter();

        if (adapter != null) {
            CocoFragment fragment = adapter.getFragment(position);

            if (fragment != null) {
                fragment.refresh();
            }
        }
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

    /**
     * An empty price means nothing was picked, so the method does nothing. Both known types store
     * the same extra, and any other type starts OrderActivity without an orderType extra.
     */
    public void onOrderButtonClicked(String type, String price) {

        if (BitMEXService.instance().isAuthenticated()) {
            if (price.equals("")) return;

            Intent intent = new Intent(this, OrderActivity.class);

            switch (type) {
                case ORDER_TYPE_LONG:
                    intent.putExtra("orderType", type);
                    break;
                case ORDER_TYPE_SHORT:
                    intent.putExtra("orderType", type);
                    break;
            }

            intent.putExtra("price", price);
            startActivity(intent);
        } else {
            // The jump to the account tab is animated. The warning is shown first, then the pager
            // moves.
            Utils.showAlertWarningMessage(this);
            viewPager.setCurrentItem(TabAccount.ID, true);

            // Reads the current item just set, so it finds the account fragment.
            CocoFragment fragment = ((PagerAdapter) viewPager.getAdapter()).getFragment(viewPager.getCurrentItem());

            if (fragment != null && fragment.getFragmentID() == TabAccount.ID) {
                ((TabAccount) fragment).scrollToBottom();
            }
        }
    }

    public void onTrollInputClicked(TabTrollBox tab) {
        if (BitMEXService.instance().isAuthenticated()) {
            tab.scrollToBottom(true);
        } else {
            // The keyboard is closed before the warning and the tab switch.
            tab.hideInputMethod();

            Utils.showAlertWarningMessage(this);
            viewPager.setCurrentItem(TabAccount.ID, true);

            CocoFragment fragment = ((PagerAdapter) viewPager.getAdapter()).getFragment(viewPager.getCurrentItem());

            if (fragment != null && fragment.getFragmentID() == TabAccount.ID) {
                ((TabAccount) fragment).scrollToBottom();
            }
        }
    }

    /**
     * This works as a toggle: signed-in users are signed out. Otherwise a registration dialog is
     * shown, which delivers the key pair as "apiKey" and "apiSecret" in a message Bundle, handled
     * on the main looper. A missing entry becomes an empty string.
     */
    public void onApiKeyUpdated() {
        if (BitMEXService.instance().isAuthenticated()) {
            BitMEXService.instance().clearAuthentication();
        } else {
            Handler handler = new Handler(getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    Bundle data = msg.getData();
                    String apiKey = data.getString("apiKey", "");
                    String apiSecret = data.getString("apiSecret", "");

                    BitMEXService.instance().setAuthentication(apiKey, apiSecret);
                }
            };

            Utils.showAlertRegisterAPIKey(this, handler);
        }
    }

    public void onOrderCancel(TabAccount observer, BitMEXOrder order) {
        // Message codes: success; error or failure with an "ErrMsg" string; other codes are
        // ignored.
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case BitMEXService.RESP_SUCCESS:
                        observer.onCancelOrder(true, null);
                        break;
                    case BitMEXService.RESP_FAIL:
                    case BitMEXService.RESP_ERROR:
                        Bundle data = msg.getData();
                        String errMsg = data.getString("ErrMsg");

                        String alertMsg = MainActivity.this.getString(R.string.Alert_Order_Fail) + "\nError Message: " + errMsg;
                        observer.onCancelOrder(false, alertMsg);
                        break;
                    default:
                        break;

                }
            }
        };

        Utils.showAlertOrderCancel(this, order, handler);
    }

    @Override
    public void onAuthenticationChanged(int task, boolean success) {
        // The socket is closed and reopened so that it picks up the changed authentication.
        BitMEXService.instance().closeSocket(false);
        BitMEXService.instance().connectSocket();

        PagerAdapter adapter = (PagerAdapter) viewPager.getAdapter();
        // Each fragment is looked up by its id and updated only if it already exists. The toolbar
        // title is refreshed because it shows the currency and the username.
        CocoFragment orderbook = adapter.getFragment(TabOrderbook.ID);

        if (orderbook != null) {
            invalidateToolBarTitle();
            ((TabOrderbook) orderbook).updateChart();
        }

        CocoFragment profile = adapter.getFragment(TabAccount.ID);

        if (profile != null) {
            invalidateToolBarTitle();
            ((TabAccount) profile).onUpdateApi(task, success);
        }

        // The visible page is refreshed last, after the per-fragment updates.
        CocoFragment current = adapter.getFragment(viewPager.getCurrentItem());

        if (current != null) {
            current.refresh();
        }
    }

    @Override
    public void onCurrencyChanged() {
        // The currency appears in the orderbook title, so the title and the chart are updated
        // together.
        PagerAdapter adapter = (PagerAdapter) viewPager.getAdapter();
        CocoFragment fragment = adapter.getFragment(TabOrderbook.ID);

        if (fragment != null) {
            invalidateToolBarTitle();
            ((TabOrderbook) fragment).updateChart();
        }
    }

    @Override
    public void onReceiveTrading() {
        // Trade data goes only to the orderbook fragment, and nothing happens if it is not yet
        // created.
        PagerAdapter adapter = (PagerAdapter) viewPager.getAdapter();
        CocoFragment fragment = adapter.getFragment(TabOrderbook.ID);

        if (fragment != null) {
            ((TabOrderbook) fragment).updateTrades();
        }
    }

    @Override
    public void onReceiveChat() {
        // Chat data goes to the trollbox fragment, and nothing happens if it is not yet created.
        PagerAdapter adapter = (PagerAdapter) viewPager.getAdapter();
        CocoFragment fragment = adapter.getFragment(TabTrollBox.ID);

        if (fragment != null) {
            ((TabTrollBox) fragment).updateChats();
        }
    }

    @Override
    public void onReceiveOrder() {
        // Order data goes to the account fragment, and nothing happens if it is not yet created.
        PagerAdapter adapter = (PagerAdapter) viewPager.getAdapter();
        CocoFragment fragment = adapter.getFragment(TabAccount.ID);

        if (fragment != null) {
            ((TabAccount) fragment).updateOrders();
        }
    }

    public void onInAppButtonClicked(Context context) {
        // The intent is built against this activity, but it is started through the context the
        // caller passes in.
        context.startActivity(new Intent(this, InAppPurchase.class));
    }

    @Override
    protected String getActivityId() {
        // This fixed string is the key under which the service listener is added and removed.
        return "MainActivity";
    }
}
