/*
 * Wraps one shared Play Billing client for the subscription product sg_ad_free_monthly. It
 * connects the client, loads existing subscription purchases and product details, acknowledges
 * purchases, starts the purchase flow, and passes results to registered listeners. initialize must
 * run first; most other calls return early while billingClient is null. After a successful
 * connection both queries run against a latch with a count of two. Listeners get onBillingReady
 * once both callbacks count down or five seconds pass. A lost service connection triggers an
 * immediate reconnect.
 */
package com.draveno.weathernotify;

import android.widget.Toast;

import com.android.billingclient.api.Purchase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

public final class BillingManager {
    public static com.android.billingclient.api.BillingClient billingClient;
    /**
     * AtomicReference lets the purchase query swap in a whole new list, while addListener and
     * recordPurchase change the current map or list in place.
     */
    public static final AtomicReference<List<Purchase>> purchases = new AtomicReference<>();
    public static final AtomicReference<HashMap<String, PurchaseListener>> listeners = new AtomicReference<>();

    static {
        BillingManager.purchases.set(new ArrayList<Purchase>());
        BillingManager.listeners.set(new HashMap<String, PurchaseListener>());
    }

    /**
     * startConnection sets a fresh two-count latch on each successful setup, before either query
     * starts, because both query callbacks count it down.
     */
    static AtomicReference<CountDownLatch> loadLatch = new AtomicReference<>();

    static void reconnect() {
        BillingManager.startConnection();
    }

    private static void acknowledgePurchase(Purchase purchase) {
        if (BillingManager.billingClient == null)
            return;

        // Only purchases whose f() is false are acknowledged. The response callback is empty, so
        // the outcome of the acknowledgement is not reported anywhere.
        if (!purchase.f()) {
            com.android.billingclient.api.AcknowledgePurchaseParams.Builder acknowledgePurchaseParamsBuilder = com.android.billingclient.api.AcknowledgePurchaseParams.newBuilder();
            acknowledgePurchaseParamsBuilder.setPurchaseToken(purchase.d());
            com.android.billingclient.api.AcknowledgePurchaseParams acknowledgePurchaseParams = acknowledgePurchaseParamsBuilder.build();
            BillingManager.billingClient.acknowledgePurchase(acknowledgePurchaseParams, new com.android.billingclient.api.AcknowledgePurchaseResponseListener() {
                @Override
                public void onAcknowledgePurchaseResponse(com.android.billingclient.api.BillingResult billingResult) {
                }
            });
        }
    }

    /**
     * Listeners are keyed by id, so adding under an existing id replaces the earlier listener;
     * removeListener with that id drops it.
     */
    public static void addListener(String listenerId, PurchaseListener listener) {
        BillingManager.listeners.get().put(listenerId, listener);
    }

    private static void recordPurchase(Purchase purchase) {
        BillingManager.purchases.get().add(purchase);

        // Only purchases whose c() equals PURCHASED go on to acknowledgement; others, such as
        // pending ones, are stored but not acknowledged.
        if (purchase.c() == Purchase.PurchaseState.PURCHASED)
            acknowledgePurchase(purchase);
    }

    public static void querySkuDetails() {
        if (billingClient == null)
            return;

        // Builds a request for the single product sg_ad_free_monthly of type subs.
        List<com.android.billingclient.api.QueryProductDetailsParams.Product> products = new ArrayList<>();
        com.android.billingclient.api.QueryProductDetailsParams.Product.Builder productBuilder = com.android.billingclient.api.QueryProductDetailsParams.Product.newBuilder();
        productBuilder.b("sg_ad_free_monthly");
        productBuilder.c("subs");
        products.add(productBuilder.build());

        com.android.billingclient.api.QueryProductDetailsParams.Builder paramsBuilder = com.android.billingclient.api.QueryProductDetailsParams.newBuilder();
        paramsBuilder.setProductList(products);
        com.android.billingclient.api.QueryProductDetailsParams queryParams = paramsBuilder.build();

        billingClient.queryProductDetailsAsync(queryParams, new com.android.billingclient.api.ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(com.android.billingclient.api.BillingResult billingResult, List<com.android.billingclient.api.ProductDetails> skuDetailsList) {
                // Listeners get the returned list whatever the billing result code is.
                for (PurchaseListener pl : BillingManager.listeners.get().values()) {
                    pl.onSkuDetails(skuDetailsList);
                }

                // Counts down the latch that startConnection waits on.
                BillingManager.loadLatch.get().countDown();
            }
        });
    }

    public static void loadSubscriptionPurchases() {
        try {
            if (BillingManager.billingClient == null) {
                AppLog.trackEvent("error: billing client was null.");
                return;
            }

            com.android.billingclient.api.QueryPurchasesParams.Builder paramsBuilder = com.android.billingclient.api.QueryPurchasesParams.newBuilder();
            paramsBuilder.setProductType("subs");

            BillingManager.billingClient.queryPurchasesAsync(paramsBuilder.build(), new com.android.billingclient.api.PurchasesResponseListener() {
                @Override
                public void onQueryPurchasesResponse(com.android.billingclient.api.BillingResult billingResult, List<Purchase> list) {
                    // Replaces the stored list with the query result, dropping any purchases added
                    // earlier by recordPurchase.
                    BillingManager.purchases.set(list);

                    // Each purchase whose f() is false is handed to acknowledgePurchase before the
                    // latch counts down.
                    for (Purchase pur : list) {
                        if (!pur.f())
                            acknowledgePurchase(pur);
                    }

                    BillingManager.loadLatch.get().countDown();
                }
            });
        } catch (Exception ex) {
            AppLog.logDebug("error loadSubscriptionPurchases: " + ex.getMessage());
        }
    }

    public static void launchPurchaseFlow(com.android.billingclient.api.ProductDetails skuDetails) {
        try {
            // Uses the token of the first subscription offer. A product with no offers throws, and
            // the catch shows a generic error toast.
            String offerToken = skuDetails.getSubscriptionOfferDetails().get(0).a();

            List<com.android.billingclient.api.BillingFlowParams.ProductDetailsParams> productList = new ArrayList<>();

            com.android.billingclient.api.BillingFlowParams.ProductDetailsParams.Builder productBuilder = com.android.billingclient.api.BillingFlowParams.ProductDetailsParams.newBuilder();
            productBuilder.setProductDetails(skuDetails);
            productBuilder.setOfferToken(offerToken);
            productList.add(productBuilder.build());

            com.android.billingclient.api.BillingFlowParams.Builder paramBuilder = com.android.billingclient.api.BillingFlowParams.newBuilder();
            paramBuilder.setProductDetailsParamsList(productList);
            com.android.billingclient.api.BillingFlowParams purchaseParams = paramBuilder.build();

            // Opens the purchase screen on the current activity. The outcome arrives later in the
            // PurchasesUpdatedListener set in initialize, so only a failure to launch is reported
            // here.
            int responseCode = BillingManager.billingClient.launchBillingFlow(AppContext.currentActivity, purchaseParams).getResponseCode();

            if (responseCode != com.android.billingclient.api.BillingClient.BillingResponseCode.OK) {
                Toast.makeText(AppContext.currentActivity, "error response code: " + responseCode, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ex) {
            Toast.makeText(AppContext.currentActivity, "Error purchasing item.", Toast.LENGTH_SHORT).show();
        }
    }

    public static void removeListener(String listenerId) {

        BillingManager.listeners.get().remove(listenerId);
    }

    public static void initialize() {
        try {
            // Returns at once when a client exists, so repeated calls keep a single client and
            // connection.
            if (BillingManager.billingClient != null) {
                return;
            }

            com.android.billingclient.api.BillingClient.Builder builder = com.android.billingclient.api.BillingClient.newBuilder(AppContext.currentActivity);

            builder.b();
            builder.setListener(new com.android.billingclient.api.PurchasesUpdatedListener() {
                @Override
                public void onPurchasesUpdated(com.android.billingclient.api.BillingResult billingResult, List<Purchase> purchases) {
                    Toast toast;

                    // On OK each purchase is recorded and possibly acknowledged, but a null list
                    // returns before any listener is told. A user cancel shows nothing.
                    // ITEM_ALREADY_OWNED, ITEM_UNAVAILABLE and any other code each show a toast.
                    // Apart from the null case, every listener then receives the list as
                    // delivered.
                    if (billingResult.getResponseCode() == com.android.billingclient.api.BillingClient.BillingResponseCode.OK) {
                        if (purchases == null) {
                            return;
                        }

                        for (Purchase purchase : purchases) {
                            BillingManager.recordPurchase(purchase);
                        }
                    } else if (billingResult.getResponseCode() == com.android.billingclient.api.BillingClient.BillingResponseCode.USER_CANCELED) {
                        // nothing to report when the user cancels
                    } else if (billingResult.getResponseCode() == com.android.billingclient.api.BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                        toast = Toast.makeText(AppContext.currentActivity, "You already own this item.", Toast.LENGTH_SHORT);
                        toast.show();
                    } else if (billingResult.getResponseCode() == com.android.billingclient.api.BillingClient.BillingResponseCode.ITEM_UNAVAILABLE) {
                        toast = Toast.makeText(AppContext.currentActivity, "This item is currently not available.", Toast.LENGTH_SHORT);
                        toast.show();
                    } else {
                        toast = Toast.makeText(AppContext.currentActivity, "Please retry. Billing error code: "+ billingResult.getResponseCode(), Toast.LENGTH_SHORT);
                        toast.show();
                    }

                    for (PurchaseListener pl : BillingManager.listeners.get().values()) {
                        pl.onPurchasesUpdated(purchases);
                    }
                }
            });
            BillingManager.billingClient = builder.build();

            BillingManager.startConnection();
        }
        catch (Exception ex) {
            Toast.makeText(AppContext.currentActivity, ex.getMessage(), Toast.LENGTH_SHORT).show();
            AppLog.logDebug(ex.getMessage());
            // A failure while building or connecting ends any client already created and nulls it,
            // so a later initialize call starts over.
            BillingManager.endConnection();
        }
    }

    private static void startConnection() {
        if (BillingManager.billingClient == null)
            return;

        BillingManager.billingClient.startConnection(new com.android.billingclient.api.BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(com.android.billingclient.api.BillingResult billingResult) {
                // Only an OK setup starts the loads; any other result sends no onBillingReady
                // until a later connection succeeds.
                if (billingResult.getResponseCode() ==  com.android.billingclient.api.BillingClient.BillingResponseCode.OK) {
                    // wait for both the purchase and the product queries before notifying listeners
                    BillingManager.loadLatch.set(new CountDownLatch(2));
                    BillingManager.loadSubscriptionPurchases();
                    BillingManager.querySkuDetails();

                    try {
                        // Blocks this callback for up to five seconds. A timeout is not treated as
                        // an error, so onBillingReady can fire before one or both queries answer.
                        BillingManager.loadLatch.get().await(5, TimeUnit.SECONDS);
                    } catch (Exception ex) {
                        System.out.println(ex.getMessage());
                    }

                    for (PurchaseListener pl : BillingManager.listeners.get().values()) {
                        pl.onBillingReady();
                    }
                }
            }
            @Override
            public void onBillingServiceDisconnected() {
                // Reconnects at once with the same client; a successful setup repeats the whole
                // load and readiness sequence.
                BillingManager.reconnect();
            }
        });
    }

    public static void endConnection() {
        if (BillingManager.billingClient != null) {
            // Nulling the field lets initialize build a new client and makes the other calls
            // return early.
            BillingManager.billingClient.endConnection();
            BillingManager.billingClient = null;
        }
    }

    /**
     * Receives billing events: onSkuDetails gets the product query result, onPurchasesUpdated gets
     * each purchase-flow outcome except an OK with a null list, and onBillingReady fires after
     * each successful connection's loads finish or time out.
     */
    public interface PurchaseListener {
        public void onSkuDetails(List<com.android.billingclient.api.ProductDetails> skuDetails);
        public void onPurchasesUpdated(List<Purchase> purchases);
        public void onBillingReady();
    }
}
