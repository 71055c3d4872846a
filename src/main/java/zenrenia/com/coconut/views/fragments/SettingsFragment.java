/*
 * Builds the settings screen from a preference XML resource and handles clicks on two of its
 * entries: the API-key entry and the purchases entry. The application's IAPManager is checked for
 * either of two subscription product IDs. That check decides whether the purchases entry stays on
 * screen and whether the key dialog may open. BitMEXService's authentication state sets the key
 * entry's title and decides whether a click registers or unregisters a key. Dialog results come
 * back through main-looper Handlers, which update the service and then finish the hosting
 * activity.
 */
package zenrenia.com.coconut.views.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.util.Log;

import zenrenia.com.coconut.CoconutApplication;
import zenrenia.com.coconut.R;
import zenrenia.com.coconut.common.Utils;
import zenrenia.com.coconut.core.BitMEXService;
import zenrenia.com.coconut.iap.IAPManager;
import zenrenia.com.coconut.views.SettingsActivity;

public class SettingsFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener
{
    /**
     * Product IDs passed to userPurchased; holding either one counts as subscribed, both in
     * onCreate and in onPreferenceClick.
     */
    private final String sku_1month = "subscribe_1month";
    private final String sku_1year = "subscribe_1year";

    private IAPManager mIAPManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before the findPreference lookups below, which only find entries defined in
        // this resource; a key missing from it would leave a null preference and the listener call
        // would fail.
        addPreferencesFromResource(R.xml.preferences);

        String key = getResources().getString(R.string.key_settings_manage_api_keys);
        Preference preference = getPreferenceScreen().findPreference(key);
        // The fragment itself listens to both entries, and onPreferenceClick tells them apart by
        // key.
        preference.setOnPreferenceClickListener(this);

        String key_iap = getResources().getString(R.string.key_settings_purchases);
        Preference preference_iap = getPreferenceScreen().findPreference(key_iap);
        preference_iap.setOnPreferenceClickListener(this);

        //구독 결제시 inApp 설정을 제거한다.
        mIAPManager = ((CoconutApplication)getActivity().getApplication()).getIapManager();
        // Checked once at creation, so a purchase made while this screen is open only removes the
        // entry when the fragment is created again.
        if(mIAPManager.userPurchased(sku_1month) || mIAPManager.userPurchased(sku_1year))
        {
            getPreferenceScreen().removePreference(preference_iap);
        }

        // change title
        BitMEXService service = BitMEXService.instance();
        // The title follows the same authentication state that onPreferenceClick checks, so it
        // tells the user which dialog a click will open.
        if (service.isAuthenticated()) {
            preference.setTitle(R.string.settings_unregister_api);
        } else {
            preference.setTitle(R.string.settings_register_api);
        }
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        String key = preference.getKey();
        // Compared against the same string resources used in onCreate, so a renamed key only has
        // to change in the resource.
        if (key.equals(getResources().getString(R.string.key_settings_manage_api_keys))) {
            BitMEXService service = BitMEXService.instance();
            if (service.isAuthenticated()) {
                // When Utils sends this handler a message, it clears the stored credentials and
                // closes the settings activity on the main thread.
                Utils.showAlertUnregisterAPIKey(getActivity(), new Handler(getContext().getMainLooper()) {
                    @Override
                    public void handleMessage(Message msg) {
                        BitMEXService service = BitMEXService.instance();
                        service.clearAuthentication();
                        SettingsFragment.this.getActivity().finish();
                    }
                });
            } else {
                // subscribed: show the API key popup
                if(mIAPManager.userPurchased(sku_1month) || mIAPManager.userPurchased(sku_1year)) {
                    Utils.showAlertRegisterAPIKey(getActivity(), new Handler(getContext().getMainLooper()) {
                        @Override
                        public void handleMessage(Message msg) {
                            // Missing bundle entries fall back to "" rather than null, so
                            // setAuthentication always receives non-null strings.
                            Bundle info = msg.getData();
                            String apiKey = info.getString("apiKey", "");
                            String apiSecret = info.getString("apiSecret", "");
                            BitMEXService service = BitMEXService.instance();
                            service.setAuthentication(apiKey, apiSecret);
                            SettingsFragment.this.getActivity().finish();
                        }
                    });
                } else { // need payment!
                    // Users without a subscription are sent to the purchase flow instead of the
                    // key dialog; the cast assumes the host is SettingsActivity, and the null
                    // check covers a detached fragment.
                    SettingsActivity activity = (SettingsActivity) getActivity();
                    if (activity != null) {
                        activity.onInAppButtonClicked(getContext());
                    }
                }
            }
            // Returning true tells the framework the click was handled.
            return true;
        } else if (key.equals(getResources().getString(R.string.key_settings_purchases))) {
            SettingsActivity activity = (SettingsActivity) getActivity();
            if (activity != null) {
                activity.onInAppButtonClicked(getContext());
            }
            Log.e("SETTINGS", "클릭! 구매복원");

            return true;
        } else {

            // Keys other than these two are left to the default preference behaviour.
            return false;
        }
    }
}
