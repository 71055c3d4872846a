/*
 * Builds the order entry screen with two tabs, Market and Limit, over a ViewPager whose pages come
 * from PagerOrderAdapter. The pages share one Bundle holding the caller's order type and price
 * plus the service's current symbol. Tab and pager listeners are wired both ways, so moving either
 * one moves the other.
 */
package zenrenia.com.coconut.views;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;

import zenrenia.com.coconut.R;
import zenrenia.com.coconut.core.BitMEXService;
import zenrenia.com.coconut.views.adapters.PagerOrderAdapter;

/**
 * Order screen: Market and Limit tabs over one pager, both filled from the intent's order type and
 * price and the current symbol.
 */
public class OrderActivity extends CocoActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order);

        TabLayout tabLayout = findViewById(R.id.order_tab_layout);
        // Both tabs are added before the adapter is built, so getTabCount() hands it 2 pages.
        tabLayout.addTab(tabLayout.newTab().setText(R.string.Order_Tab_Market));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.Order_Tab_Limit));

        // Extras missing from the intent are stored as null under their keys.
        Bundle bundle = new Bundle();
        bundle.putString("orderType", getIntent().getStringExtra("orderType"));
        bundle.putString("price", getIntent().getStringExtra("price"));
        bundle.putString("symbol", BitMEXService.instance().getCurrentCurrency());

        ViewPager viewPager = findViewById(R.id.order_pager);
        viewPager.setAdapter(new PagerOrderAdapter(getSupportFragmentManager(), tabLayout.getTabCount(), bundle));
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager));
    }

    @Override
    protected String getActivityId() {
        return "OrderActivity";
    }
}
