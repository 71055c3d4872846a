/*
 * Wraps a Play Billing client for subscription products and is shared through the application
 * object. The constructor builds the client with a purchase-update listener that only logs, then
 * starts the connection with this object as the state listener. getProductList and purchase pass
 * subscription requests to the client. userPurchased checks cached subscription purchases
 * synchronously, and starts a new connection instead when the client is not ready. Each disconnect
 * schedules a reconnect whose delay grows by one second each time.
 */
package zenrenia.com.coconut.iap;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class IAPManager implements BillingClientStateListener {
    private Context mContext;
    private BillingClient mBillingClient;
    /**
     * Reconnect delay in milliseconds. It grows by 1000 after every disconnect and nothing shown
     * resets it, so the first retry waits 2000 ms, the second 3000 ms and the third 4000 ms.
     */
    private int retryMilliseconds = 2000;

    public IAPManager(Context context) {
        mContext = context;
        // This receives the outcome of flows started by purchase(). It only logs it, so whether a
        // user owns a subscription is known only through the query in userPurchased.
        mBillingClient = BillingClient.newBuilder(mContext).setListener(new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(@BillingClient.BillingResponse int responseCode, @Nullable List<Purchase> purchases) {
                if (responseCode == BillingClient.BillingResponse.OK && purchases != null) {
                    for (Purchase purchase : purchases) {
                        Log.d("IAP", purchase.toString());
                    }
                } else if (responseCode == BillingClient.BillingResponse.USER_CANCELED) {
                    Log.d("IAP", "user canceled");
                } else {
                    // Handle any other error codes.
                    Log.d("IAP", String.valueOf(responseCode));
                }
            }
        }).build();
        // Setup finishes asynchronously, so isReady() can still be false right after construction.
        initBillingClient();
    }

    private void initBillingClient() {
        // Passing this routes the setup-finished and disconnect callbacks to the overrides below.
        mBillingClient.startConnection(this);
    }

    public boolean isReady() {
        return mBillingClient.isReady();
    }

    /**
     * The raw collection's elements are copied into a List<String>. The query is fixed to the
     * subscription type, and its result is handed unchanged to the caller's listener on the
     * billing callback.
     */
    public void getProductList(Collection skus, SkuDetailsResponseListener listener) {
        List<String> skuList = new ArrayList<>();
        skuList.addAll(skus);
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS);
        mBillingClient.querySkuDetailsAsync(params.build(),
                (responseCode, skuDetailsList) -> listener.onSkuDetailsResponse(responseCode, skuDetailsList)
        );
    }

    public void purchase(String sku, Activity activity) {
        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                .setSku(sku)
                .setType(BillingClient.SkuType.SUBS)
                .build();
        // The returned code only tells whether the flow could be launched. The purchase result
        // itself arrives later in onPurchasesUpdated.
        int responseCode = mBillingClient.launchBillingFlow(activity, flowParams);
        Log.d("IAP", "purchase, responseCode: " + responseCode);

    }

    public boolean userPurchased(String sku) {

        // When not connected this does not wait for a connection. It starts one and reports false,
        // so a subscribed user also gets false until the client is ready.
        if (!mBillingClient.isReady()) {
            mBillingClient.startConnection(this);
            return false;
        }

        // This reads the client's cached subscription purchases without a network round trip. It
        // returns true on the first exact SKU match.
        Purchase.PurchasesResult purchasesResult = mBillingClient.queryPurchases(BillingClient.SkuType.SUBS);
        for (Purchase purchase : purchasesResult.getPurchasesList()) {
            Log.d("IAP", "Purchase: " + purchase.toString());
            if (purchase.getSku().equals(sku)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onBillingSetupFinished(int responseCode) {

        Log.d("IAP", "onBillingSetupFinished");
    }

    @Override
    public void onBillingServiceDisconnected() {
        Log.d("IAP", "onBillingServiceDisconnected, " + retryMilliseconds);
        // The no-argument Handler binds to the calling thread's looper, so the retry runs on the
        // thread that delivered this callback.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                initBillingClient();
            }
        }, retryMilliseconds);
        // The increment happens after scheduling, so the retry just posted still uses the old
        // delay.
        retryMilliseconds += 1000;
    }

}
