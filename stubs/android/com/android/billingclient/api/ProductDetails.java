// Stand-in for the Play Billing ProductDetails: product id b() and one subscription offer.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public class ProductDetails {
    private final String productId;
    private final List<SubscriptionOfferDetails> offers;

    ProductDetails(String productId) {
        this.productId = productId;
        // Every product gets one fixed offer whose token is its id plus ":offer"; Play Billing
        // gives in-app products none.
        this.offers = Collections.singletonList(new SubscriptionOfferDetails(productId + ":offer"));
    }

    public String b() {
        return productId;
    }

    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        return offers;
    }

    public static class SubscriptionOfferDetails {
        private final String offerToken;

        SubscriptionOfferDetails(String offerToken) {
            this.offerToken = offerToken;
        }

        // The offer token.
        public String a() {
            return offerToken;
        }
    }
}
