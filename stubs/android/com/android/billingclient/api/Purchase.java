// Stand-in for the Play Billing Purchase: product id b(), state c(), token d(), acknowledged f().
package com.android.billingclient.api;

public class Purchase {
    private final String productId;
    private final int purchaseState;
    private final String purchaseToken;
    /**
     * This field can change so the stub client can mark the purchase as acknowledged; a Play
     * Billing Purchase never changes after it is built.
     */
    boolean acknowledged;

    public Purchase(String productId, int purchaseState, String purchaseToken, boolean acknowledged) {
        this.productId = productId;
        this.purchaseState = purchaseState;
        this.purchaseToken = purchaseToken;
        this.acknowledged = acknowledged;
    }

    public String b() {
        return productId;
    }

    public int c() {
        return purchaseState;
    }

    public String d() {
        return purchaseToken;
    }

    public boolean f() {
        return acknowledged;
    }

    public static final class PurchaseState {
        public static final int UNSPECIFIED_STATE = 0;
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;

        private PurchaseState() {
        }
    }
}
