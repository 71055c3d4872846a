/*
 * Base fragment for tabs, giving each one an id and a refresh hook that the host activity calls.
 */
package zenrenia.com.coconut.views;

import android.support.v4.app.Fragment;

public abstract class CocoFragment extends Fragment {

    public abstract int getFragmentID();

    public abstract void refresh();
}
