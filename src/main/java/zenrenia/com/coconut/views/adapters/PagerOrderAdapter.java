/*
 * Provides the order-entry tabs for a ViewPager: a market order page at position 0 and a limit
 * order page at position 1. Both are created from the same bundle given to the constructor. The
 * page count is whatever number the caller passes in.
 */
package zenrenia.com.coconut.views.adapters;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import zenrenia.com.coconut.views.fragments.TabOrderLimit;
import zenrenia.com.coconut.views.fragments.TabOrderMarket;

public class PagerOrderAdapter extends FragmentStatePagerAdapter {
    /**
     * getItem only maps positions 0 and 1, so a count above 2 would ask for pages that come back
     * null.
     */
    int mNumOfTabs;
    Bundle bundle;

    public PagerOrderAdapter(FragmentManager fm, int NumOfTabs, Bundle bundle) {
        super(fm);
        this.mNumOfTabs = NumOfTabs;
        this.bundle = bundle;
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return TabOrderMarket.getInstance(bundle);
            case 1:
                return TabOrderLimit.getInstance(bundle);
            default:
                return null;
        }
    }

    @Override
    public int getCount() {
        return mNumOfTabs;
    }
}
