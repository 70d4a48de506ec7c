/*
 * Runs Google Play Billing requests for the game and reports each outcome back to script through
 * JsbBridgeWrapperIAP. Each public entry point (buyProduct, getProduct, getProducts,
 * hasSubscription) first makes sure the lazily built BillingClient is connected, then queries
 * product details or purchases asynchronously and sends results from the callbacks. A purchase
 * ends in onPurchasesUpdated, which fans out to the success, pending, cancel and error handlers. A
 * pending purchase arms a 60 second timer, and every final outcome cancels that timer and ends the
 * client connection. The fields billingClient and timer are shared by all of these paths.
 */
package com.cocos.game;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

public class IAPHandler implements PurchasesUpdatedListener {
    /**
     * Delay in milliseconds (60 seconds) before a pending purchase is reported to script as timed
     * out.
     */
    private static final long MAX_BILLING_PENDING_DURATION = 60000;

    /**
     * Built lazily by create(). It is set back to null by dispose(), so the next request builds a
     * fresh client.
     */
    private BillingClient billingClient;

    /**
     * Created only when a purchase goes pending, and discarded again by stopTimer(true).
     */
    private Timer timer;

    /**
     * Returns the existing client if there is one. Otherwise it builds a new client and stores it.
     */
    private BillingClient create() {
        if (this.billingClient != null) {
            return this.billingClient;
        }

        // Registering this object as the listener routes every purchase result to
        // onPurchasesUpdated. Enabling pending purchases lets purchases arrive in the PENDING
        // state handled there.
        this.billingClient = BillingClient
            .newBuilder(AppActivity.getAppActivity())
            .setListener(this)
            .enablePendingPurchases()
            .build();

        return this.billingClient;
    }

    private void createTimer() {
        if (this.timer != null) {
            return;
        }

        this.timer = new Timer();
    }

    /**
     * Ends the connection only if the client reports ready, then drops the reference. It runs on
     * every final purchase outcome, through stopPurchasePendingTimer.
     */
    private void dispose() {
        if (this.billingClient == null) {
            return;
        }
        if (this.billingClient.isReady()) {
            this.billingClient.endConnection();
        }
        this.billingClient = null;
    }

    private BillingClient getBillingClient() {
        if (this.billingClient != null) {
            return this.billingClient;
        }

        return create();
    }

    /**
     * The incoming string is used directly as the product id. An id containing "subscription" (for
     * example "vip_subscription_month") is queried as SUBS, and any other id as INAPP.
     */
    private void getSingleInAppDetail(String json) {
        log("getSingleInAppDetail");

        ArrayList<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        boolean isSub = json.contains("subscription");
        String productType = isSub ? BillingClient.ProductType.SUBS : BillingClient.ProductType.INAPP;

        productList.add(QueryProductDetailsParams.Product.newBuilder()
                .setProductId(json)
                .setProductType(productType)
                .build());

        QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder().setProductList(productList).build();

        // Runs asynchronously on the connected client. If the response is not OK or no product
        // comes back, it returns without sending any event to script.
        getBillingClient().queryProductDetailsAsync(queryProductDetailsParams, (billingResultQuery, productDetailsList) -> {
            log("Billing Result: %s", billingResultQuery.toString());

            if (billingResultQuery.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                return;
            }

            if (productDetailsList.isEmpty()) {
                return;
            }

            // Only the first returned product is used, since exactly one id was requested.
            ProductDetails productDetail = productDetailsList.get(0);

            // Subscriptions first check for subscriptions the user already owns. With none, the
            // plain flow runs. Otherwise the new purchase replaces an existing one.
            if (isSub) {
                QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build();

                getBillingClient().queryPurchasesAsync(queryPurchasesParams, (billingResult, purchases) -> {
                    if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                        return;
                    }

                    if (purchases == null || purchases.isEmpty()) {
                        launchPurchaseFlow(productDetail);
                        return;
                    }

                    // Takes the first owned subscription as the one being replaced.
                    String oldPurchaseToken = purchases.get(0).getPurchaseToken();
                    BillingFlowParams.ProductDetailsParams.Builder productDetailsParamsBuilder =
                            BillingFlowParams.ProductDetailsParams.newBuilder()
                                    .setProductDetails(productDetail);

                    // The offer token is set only when the product lists at least one offer, and
                    // it uses the first offer.
                    if (!(productDetail.getSubscriptionOfferDetails() == null || productDetail.getSubscriptionOfferDetails().isEmpty())) {
                        productDetailsParamsBuilder.setOfferToken(productDetail.getSubscriptionOfferDetails().get(0).getOfferToken());
                    }

                    BillingFlowParams.Builder billingFlowParamsBuilder =
                            BillingFlowParams.newBuilder()
                                    .setProductDetailsParamsList(Collections.singletonList(productDetailsParamsBuilder.build()));

                    // With an old token, the purchase becomes an upgrade or downgrade charged at
                    // the prorated price.
                    if (oldPurchaseToken != null) {
                        billingFlowParamsBuilder.setSubscriptionUpdateParams(
                                BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                                        .setOldPurchaseToken(oldPurchaseToken)
                                        .setSubscriptionReplacementMode(BillingFlowParams.SubscriptionUpdateParams.ReplacementMode.CHARGE_PRORATED_PRICE)
                                        .build()
                        );
                    }

                    BillingFlowParams billingFlowParams = billingFlowParamsBuilder.build();

                    getBillingClient().launchBillingFlow(AppActivity.getAppActivity(), billingFlowParams);
                });
            } else {
                launchPurchaseFlow(productDetail);
            }
        });
    }

    /**
     * Reports the cancel to script, then stops the pending timer and disconnects the client.
     */
    private void handlePurchaseCancel() {
        log("handlePurchaseCancel (json: %s)");
        JsbBridgeWrapperIAP.buyProductCancel();
        stopPurchasePendingTimer();
    }

    /**
     * Reports the error text to script, then stops the timer and disconnects. The pending-timeout
     * task also ends here, with "Purchase timed out".
     */
    private void handlePurchaseError(String errorMsg) {
        log("handlePurchaseCancel (json: %s)", errorMsg);
        JsbBridgeWrapperIAP.buyProductError(errorMsg);
        stopPurchasePendingTimer();
    }

    /**
     * Tells script the purchase is pending and starts the timeout. No disconnect happens here, so
     * a later update can still arrive on the same client.
     */
    private void handlePurchasePending(Purchase purchase) {
        log("handlePurchasePending (json: %s)", purchase.getOriginalJson());
        JsbBridgeWrapperIAP.buyProductPending(purchase.getOriginalJson());
        startPurchasePendingTimer();
    }

    /**
     * Sends the purchase's original JSON to script, then cancels any pending timeout and
     * disconnects.
     */
    private void handlePurchaseSuccess(Purchase purchase) {
        log("handlePurchaseSuccess (json: %s)", purchase.getOriginalJson());
        JsbBridgeWrapperIAP.buyProductSuccess(purchase.getOriginalJson());
        stopPurchasePendingTimer();
    }

    /**
     * Builds a single ProductDetailsParams entry chosen by product type. INAPP needs only the
     * details, while SUBS also needs the first offer's token. A product of any other type leaves
     * the list empty.
     */
    private void launchPurchaseFlow(ProductDetails productDetails) {
        log("launchPurchaseFlow" + productDetails.toString());

        ArrayList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
        if (productDetails.getProductType().equals(BillingClient.ProductType.INAPP)) {
            productDetailsParamsList.add(
                    BillingFlowParams.ProductDetailsParams.newBuilder()
                            .setProductDetails(productDetails)
                            .build());
        }

        if (productDetails.getProductType().equals(BillingClient.ProductType.SUBS)) {
            productDetailsParamsList.add(
                    BillingFlowParams.ProductDetailsParams.newBuilder()
                            .setProductDetails(productDetails)
                            .setOfferToken(productDetails.getSubscriptionOfferDetails().get(0).getOfferToken())
                            .build());
        }

        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(productDetailsParamsList)
            .build();

        getBillingClient().launchBillingFlow(AppActivity.getAppActivity(), billingFlowParams);
    }

    /**
     * With no arguments, the format is printed as-is without being passed to String.format, so a
     * stray '%' in it is printed literally.
     */
    private void log(String format, Object...args) {
        if (args.length == 0) {
            System.out.println("IAP - IAPHandler - " + format);
            return;
        }

        System.out.println("IAP - IAPHandler - " + String.format(format, args));
    }

    /**
     * Sends prices only once both the in-app and the subscription query are marked done. Each
     * query's callback calls this after setting its own flag, so whichever finishes second
     * triggers the dispatch.
     */
    private void onQueryComplete(AtomicBoolean inAppDone, AtomicBoolean subsDone, Map<String, String> productPrices) {
        if (inAppDone.get() && subsDone.get()) {
            JsbBridgeWrapperIAP.getProductsSuccess(productPrices);
        }
    }

    /**
     * Asks for the user's subscription purchases and answers script with true if any are returned,
     * and false on an empty result or a non-OK response.
     */
    private void querySubscription() {
        QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.SUBS)
                .build();

        getBillingClient().queryPurchasesAsync(
                queryPurchasesParams,
                new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List purchases) {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            if (purchases != null && !purchases.isEmpty()) {
                                // User has an active subscription
                                System.out.println("User has an active subscription.");
                                JsbBridgeWrapperIAP.hasSubscriptionSuccess();
                            } else {
                                // User does not have an active subscription
                                System.out.println("User does not have an active subscription.");
                                JsbBridgeWrapperIAP.hasSubscriptionError();
                            }
                        } else {
                            // Handle billing error
                            System.out.println("Error occurred while checking subscription status: " + billingResult.getDebugMessage());
                            JsbBridgeWrapperIAP.hasSubscriptionError();
                        }
                    }
                }
        );
    }

    /**
     * Reuses an existing timer or creates one, then schedules the timeout on it.
     */
    private void startPurchasePendingTimer() {
        createTimer();
        startTimer();
    }

    /**
     * Schedules one task that fires after MAX_BILLING_PENDING_DURATION and reports the purchase as
     * timed out.
     */
    private void startTimer() {
        if (this.timer == null) {
            return;
        }

        this.timer.schedule(new TimerTask() {
            @Override
            public void run() {
                handlePurchaseError("Purchase timed out");
            }
        }, MAX_BILLING_PENDING_DURATION);
    }

    /**
     * Disconnects the billing client first, then cancels and discards the timer so a later pending
     * purchase starts a fresh one.
     */
    private void stopPurchasePendingTimer() {
        dispose();
        stopTimer(true);
    }

    /**
     * Cancelling drops all scheduled tasks and purging clears them from the queue. A cancelled
     * Timer cannot schedule again, which is why shouldReset nulls the field.
     */
    private void stopTimer(boolean shouldReset) {
        if (this.timer == null) {
            return;
        }

        this.timer.cancel();
        this.timer.purge();
        if (shouldReset) {
            this.timer = null;
        }
    }

    /**
     * Connects, then on a successful setup runs the lookup and purchase flow for the given id. A
     * failed setup is reported through buyProductError.
     */
    protected void buyProduct(String json) {
        log("Created");

        getBillingClient().startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
                log("BillingClient is disconnected.");
            }

            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    log("BillingClient is ready. You can query purchases here.");
                    getSingleInAppDetail(json);
                    return;
                }

                log("BillingClient is not ready. (error: %s)", billingResult.getDebugMessage());
                JsbBridgeWrapperIAP.buyProductError(billingResult.getDebugMessage());
            }
        });
    }

    /**
     * Same connect-then-query pattern as buyProduct, but it fetches the price of one product
     * through getProductPricingDetails.
     */
    public void getProduct(String json) {
        getBillingClient().startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
                log("BillingClient is disconnected.");
            }

            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    log("BillingClient is ready. You can query purchases here.");
                    getProductPricingDetails(json);
                    return;
                }

                log("BillingClient is not ready. (error: %s)", billingResult.getDebugMessage());
                JsbBridgeWrapperIAP.buyProductError(billingResult.getDebugMessage());
            }
        });
    }

    /**
     * Splits the ids into INAPP and SUBS lists by whether the id contains "subscription", and
     * sends one details query per non-empty list. The map is returned at once and filled later by
     * the callbacks, so callers get prices only through the getProductsSuccess event.
     */
    public Map<String, String> getProductPrices(String[] productIds) {
        Map<String, String> productPrices = new HashMap<>();
        List<QueryProductDetailsParams.Product> inAppProducts = new ArrayList<>();
        List<QueryProductDetailsParams.Product> subsProducts = new ArrayList<>();

        for (String productId : productIds) {
            if (productId.contains("subscription")) {
                subsProducts.add(QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(productId)
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build());
            } else {
                inAppProducts.add(QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(productId)
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build());
            }
        }

        // A list with no ids starts already marked done. For example, ["coins_100"] gives
        // inAppDone=false and subsDone=true, so the single in-app callback alone triggers the
        // dispatch.
        AtomicBoolean inAppDone = new AtomicBoolean(inAppProducts.isEmpty());
        AtomicBoolean subsDone = new AtomicBoolean(subsProducts.isEmpty());

        if (!inAppProducts.isEmpty()) {
            QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
                    .setProductList(inAppProducts)
                    .build();

            getBillingClient().queryProductDetailsAsync(
                    queryProductDetailsParams,
                    (billingResult, productDetailsList) -> {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            for (ProductDetails productDetails : productDetailsList) {
                                ProductDetails.OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails = productDetails.getOneTimePurchaseOfferDetails();
                                // For in-app products, the price is the formatted one-time offer
                                // price, keyed by product id.
                                productPrices.put(productDetails.getProductId(), oneTimePurchaseOfferDetails.getFormattedPrice());
                            }
                        } else {
                            log("Failed to fetch IAP prices: %s", billingResult.getDebugMessage());
                        }

                        // The flag is set even on failure, so the event still fires, possibly with
                        // fewer prices.
                        inAppDone.set(true);
                        onQueryComplete(inAppDone, subsDone, productPrices);
                    }
            );
        }

        if (!subsProducts.isEmpty()) {
            QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
                    .setProductList(subsProducts)
                    .build();
            getBillingClient().queryProductDetailsAsync(
                    queryProductDetailsParams,
                    (billingResult, productDetailsList) -> {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            for (ProductDetails productDetails : productDetailsList) {
                                List<ProductDetails.SubscriptionOfferDetails> subscriptionOfferDetailsList = productDetails.getSubscriptionOfferDetails();
                                if (subscriptionOfferDetailsList != null && !subscriptionOfferDetailsList.isEmpty()) {
                                    // A subscription's price is the first pricing phase of its
                                    // first offer. Products without offers are left out of the
                                    // map.
                                    ProductDetails.SubscriptionOfferDetails subscriptionOfferDetails = subscriptionOfferDetailsList.get(0);
                                    ProductDetails.PricingPhases pricingPhases = subscriptionOfferDetails.getPricingPhases();
                                    ProductDetails.PricingPhase pricingPhase = pricingPhases.getPricingPhaseList().get(0);
                                    productPrices.put(productDetails.getProductId(), pricingPhase.getFormattedPrice());
                                }
                            }
                        } else {
                            log("Failed to fetch subscription prices: %s", billingResult.getDebugMessage());
                        }

                        subsDone.set(true);
                        onQueryComplete(inAppDone, subsDone, productPrices);
                    }
            );
        }

        return productPrices;
    }


    /**
     * Queries one product, typed by the "subscription" substring rule, and sends the map to script
     * on OK or the debug message on error. The returned map is filled only later inside the
     * callback.
     */
    public Map<String, String> getProductPricingDetails(String productId) {
        Map<String, String> productMap = new HashMap<>();
        ArrayList<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        productList.add(productId.contains("subscription") ?
                QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(productId)
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build() :
                QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(productId)
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build());

        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder().setProductList(productList).build();

        getBillingClient().queryProductDetailsAsync(
                queryProductDetailsParams,
                (billingResult, productDetailsList) -> {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        for (ProductDetails productDetails : productDetailsList) {
                            // The branch follows the type the store reports, not the id. A
                            // subscription without offers is left out, so script can receive an
                            // empty map.
                            if (productDetails.getProductType().equals(BillingClient.ProductType.SUBS)) {
                                List<ProductDetails.SubscriptionOfferDetails> subscriptionOfferDetailsList = productDetails.getSubscriptionOfferDetails();
                                if (subscriptionOfferDetailsList != null && !subscriptionOfferDetailsList.isEmpty()) {
                                    // Retrieve the first subscription offer (or loop through all offers as needed)
                                    ProductDetails.SubscriptionOfferDetails subscriptionOfferDetails = subscriptionOfferDetailsList.get(0);
                                    ProductDetails.PricingPhases pricingPhases = subscriptionOfferDetails.getPricingPhases();
                                    ProductDetails.PricingPhase pricingPhase = pricingPhases.getPricingPhaseList().get(0);
                                    productMap.put(productDetails.getProductId(), pricingPhase.getFormattedPrice());
                                }
                            } else {
                                ProductDetails.OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails = productDetails.getOneTimePurchaseOfferDetails();
                                productMap.put(productDetails.getProductId(), oneTimePurchaseOfferDetails.getFormattedPrice());
                            }
                        }
                        JsbBridgeWrapperIAP.getProductsSuccess(productMap);
                    } else {
                        log("Error occurred in getProductPricingDetails (error: %s)", billingResult.getDebugMessage());
                        JsbBridgeWrapperIAP.getProductsError(billingResult.getDebugMessage());
                    }
                }
        );

        return productMap;
    }

    /**
     * The input is a comma-separated id list. For example, "coins_100,vip_subscription" becomes
     * two ids, one in-app and one subscription, whose prices are then fetched together. A failed
     * setup is reported through buyProductError.
     */
    public void getProducts(String json) {
        getBillingClient().startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
                log("BillingClient is disconnected.");
            }

            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    log("BillingClient is ready. You can query purchases here.");
                    String[] strings = json.split(",");
                    for (String s : strings) {
                        log(s);
                    }

                    getProductPrices(strings);
                    return;
                }

                log("BillingClient is not ready. (error: %s)", billingResult.getDebugMessage());
                JsbBridgeWrapperIAP.buyProductError(billingResult.getDebugMessage());
            }
        });
    }

    /**
     * Queries right away if the client is already connected. Otherwise it connects first, and a
     * failed setup or a disconnect answers script with false.
     */
    public void hasSubscription() {

        if (getBillingClient() == null) {
            System.out.println("BillingClient is null.");
            JsbBridgeWrapperIAP.hasSubscriptionError();
            return;
        }

        if (!getBillingClient().isReady()) {
            System.out.println("BillingClient not ready. Starting connection...");
            getBillingClient().startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingServiceDisconnected() {
                    System.out.println("Billing service disconnected.");
                    JsbBridgeWrapperIAP.hasSubscriptionError();
                }

                @Override
                public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        querySubscription();
                    } else {
                        System.out.println("Billing Setup Failed: " + billingResult.getDebugMessage());
                        JsbBridgeWrapperIAP.hasSubscriptionError();
                    }
                }
            });
        } else {
            querySubscription();
        }
    }

    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases) {
        log("onPurchasesUpdated");

        int responseCode = billingResult.getResponseCode();
        if (responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                int purchaseState = purchase.getPurchaseState();

                // Purchases in any state other than PURCHASED or PENDING are skipped without any
                // event.
                if (purchaseState == Purchase.PurchaseState.PURCHASED) {
                    handlePurchaseSuccess(purchase);
                    continue;
                } else if (purchaseState == Purchase.PurchaseState.PENDING) {
                    handlePurchasePending(purchase);
                    continue;
                }

                // NOTE: purchaseState == Purchase.PurchaseState.UNSPECIFIED_STATE
            }
        } else if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            handlePurchaseCancel();
        } else {
            handlePurchaseError(billingResult.getDebugMessage());
        }
    }
}
