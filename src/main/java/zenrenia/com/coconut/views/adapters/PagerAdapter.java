/*
 * Supplies the main tab fragments to a ViewPager, choosing the fragment by matching the page
 * position against each tab's ID constant. It also keeps a weak reference to each live page
 * fragment, keyed by position, so other code can reach the current instance through getFragment.
 * Entries are added when the pager instantiates a page and removed when it destroys it.
 */
package zenrenia.com.coconut.views.adapters;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import zenrenia.com.coconut.views.CocoFragment;
import zenrenia.com.coconut.views.fragments.TabAccount;
import zenrenia.com.coconut.views.fragments.TabOrderbook;
import zenrenia.com.coconut.views.fragments.TabTrollBox;

import java.lang.ref.WeakReference;

public class PagerAdapter extends FragmentStatePagerAdapter {

    /**
     * Weak references keep this map from holding a fragment alive after the fragment manager lets
     * it go.
     */
    private SparseArray<WeakReference<CocoFragment>> fragmentRef;
    private int[] fragmentIds;

    public PagerAdapter(FragmentManager fm, int[] fragmentIds) {
        super(fm);
        this.fragmentIds = fragmentIds;
        this.fragmentRef = new SparseArray<WeakReference<CocoFragment>>();
    }

    @Override
    public int getCount() {
        // The count is the length of the id array, but only the three tab ids produce a fragment.
        // Any other position returns null from getItem.
        return fragmentIds.length;
    }

    @Override
    public CocoFragment getItem(int position) {
        // Positions are compared with the tab ID constants, so those IDs must equal the tabs' page
        // positions.
        CocoFragment fragment = null;
        switch (position) {
            case TabOrderbook.ID:
                fragment = TabOrderbook.getInstance();
                break;
            case TabTrollBox.ID:
                fragment = TabTrollBox.getInstance();
                break;
            case TabAccount.ID:
                fragment = TabAccount.getInstance();
                break;
        }
        return fragment;
    }

    @Override
    public CocoFragment instantiateItem(ViewGroup container, int position) {
        // The superclass can return a fragment restored from saved state without calling getItem,
        // so recording it here covers both new and restored fragments.
        CocoFragment fragment = (CocoFragment) super.instantiateItem(container, position);
        this.fragmentRef.put(position, new WeakReference<CocoFragment>(fragment));
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The entry is dropped before the superclass tears the fragment down, so getFragment stops
        // returning it once the page is destroyed.
        this.fragmentRef.remove(position);
        super.destroyItem(container, position, object);
    }

    public CocoFragment getFragment(int position) {
        WeakReference<CocoFragment> fragRef = this.fragmentRef.get(position);
        // Returns null when the position was never instantiated, was destroyed, or its fragment
        // has been garbage-collected.
        return fragRef != null ? fragRef.get() : null;
    }
}
