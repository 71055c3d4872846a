/*
 * Stand-in for Play Billing 1.x (not served by the package registries). There is no store here:
 * the user owns nothing, and every purchase flow ends unpaid (USER_CANCELED). Only a test's own
 * call to recordPurchase makes a subscription owned; offer lists a product's price.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BillingClient {
    public @interface BillingResponse {
        int OK = 0;
        int USER_CANCELED = 1;
    }

    public @interface SkuType {
        String SUBS = "subs";
    }

    private static final Map<String, String> prices = new LinkedHashMap<>();
    private static final List<Purchase> purchases = new ArrayList<>();

    private final PurchasesUpdatedListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * The context is ignored; Play Billing binds to the store service through it.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /** For tests only: the store lists a product at this price. */
    public static synchronized void offer(String sku, String price) {
        prices.put(sku, price);
    }

    /** For tests only: the user owns this subscription until clearPurchases. */
    public static synchronized void recordPurchase(String sku) {
        purchases.add(new Purchase(sku));
    }

    public static synchronized void clearPurchases() {
        purchases.clear();
        prices.clear();
    }

    public void startConnection(BillingClientStateListener stateListener) {
        // This stub is ready at once and never calls onBillingServiceDisconnected; Play Billing
        // becomes ready only once the service connects.
        ready = true;
        handler.post(() -> stateListener.onBillingSetupFinished(BillingResponse.OK));
    }

    public boolean isReady() {
        return ready;
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener detailsListener) {
        final List<SkuDetails> details = new ArrayList<>();
        synchronized (BillingClient.class) {
            for (String sku : params.getSkusList()) {
                if (prices.containsKey(sku)) {
                    details.add(new SkuDetails(sku, prices.get(sku)));
                }
            }
        }
        handler.post(() -> detailsListener.onSkuDetailsResponse(BillingResponse.OK, details));
    }

    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        handler.post(() -> listener.onPurchasesUpdated(BillingResponse.USER_CANCELED, null));
        return BillingResponse.OK;
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        synchronized (BillingClient.class) {
            return new Purchase.PurchasesResult(new ArrayList<>(purchases));
        }
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
