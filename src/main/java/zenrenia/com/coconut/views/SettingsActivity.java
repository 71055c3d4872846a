/*
 * Hosts the settings fragment in the activity's content view and starts the in-app purchase screen
 * when asked.
 */
package zenrenia.com.coconut.views;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import zenrenia.com.coconut.iap.InAppPurchase;
import zenrenia.com.coconut.views.fragments.SettingsFragment;

/**
 * Settings screen: shows SettingsFragment and opens the subscription screen for it.
 */
public class SettingsActivity extends CocoActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs only on a first creation, because after a recreation the fragment manager restores
        // the existing fragment and replacing again would build a second one.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingsFragment())
                    .commit();
        }
    }

    public void onInAppButtonClicked(Context context) {
        context.startActivity(new Intent(this, InAppPurchase.class));
    }

    @Override
    protected String getActivityId() {
        return "SettingsActivity";
    }
}
