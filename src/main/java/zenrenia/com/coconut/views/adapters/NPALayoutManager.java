/*
 * Behaves as a standard linear layout manager with predictive item animations turned off, and each
 * constructor only forwards its arguments to the parent.
 */
package zenrenia.com.coconut.views.adapters;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.util.AttributeSet;

public class NPALayoutManager extends LinearLayoutManager {
    public NPALayoutManager(Context context) {super(context);}

    public NPALayoutManager(Context context, int orientation, boolean reverseLayout) {super(context, orientation, reverseLayout);}

    public NPALayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) { super(context, attrs, defStyleAttr, defStyleRes);}

    @Override
    public boolean supportsPredictiveItemAnimations() {
        // Returning false tells RecyclerView not to run the pre-layout pass that predictive
        // animations rely on, so adapter changes are laid out in a single pass.
        return false;
    }
}
