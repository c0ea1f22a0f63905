// Stand-in for the Play Billing client: it connects at once, lists every product asked for,
// holds no purchases at first, and opens a purchase flow that stays open until a test calls
// completeFlow. All callbacks run synchronously on the calling thread.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {
    private final PurchasesUpdatedListener listener;
    // Purchases handed over by completed flows.
    private final List<Purchase> purchases = new ArrayList<>();
    private BillingFlowParams openFlow;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(BillingClientStateListener stateListener) {
        stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
    }

    public void endConnection() {
        openFlow = null;
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        responseListener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), new ArrayList<>(purchases));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        List<ProductDetails> details = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.products) {
            details.add(new ProductDetails(product.productId));
        }
        responseListener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK), details);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        for (Purchase purchase : purchases) {
            if (purchase.d().equals(params.purchaseToken)) {
                purchase.acknowledged = true;
                responseListener.onAcknowledgePurchaseResponse(new BillingResult(BillingResponseCode.OK));
                return;
            }
        }
        responseListener.onAcknowledgePurchaseResponse(new BillingResult(BillingResponseCode.ITEM_UNAVAILABLE));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        openFlow = params;
        return new BillingResult(BillingResponseCode.OK);
    }

    /**
     * For tests only: ends the open purchase flow with the given outcome and hands it to the
     * PurchasesUpdatedListener given to the builder. On OK the purchases are held from then on.
     */
    public void completeFlow(int responseCode, List<Purchase> completed) {
        if (openFlow == null) {
            throw new IllegalStateException("no purchase flow is open");
        }
        openFlow = null;
        if (responseCode == BillingResponseCode.OK && completed != null) {
            purchases.addAll(completed);
        }
        listener.onPurchasesUpdated(new BillingResult(responseCode), completed);
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        // Accepted as the app calls it; it changes nothing here.
        public Builder b() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int ITEM_ALREADY_OWNED = 7;

        private BillingResponseCode() {
        }
    }
}
