/*
 * Stand-in for Google Play Billing, which no registry serves (a billing service is not rebuilt).
 * A store that answers unpaid, each answer at once on the caller's thread: it lists the products of
 * its catalogue (catalogue.txt beside this class, "id price" a line; an id holding "subscription" is a
 * subscription), owns no purchases, and its billing flow takes no payment.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BillingClient {
    public static final class ProductType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int DEVELOPER_ERROR = 5;
    }

    private static final Map<String, String> CATALOGUE = catalogue();

    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) { this.listener = listener; }

    public static Builder newBuilder(Context context) { return new Builder(); }

    public boolean isReady() { return ready; }

    public void startConnection(BillingClientStateListener stateListener) {
        ready = true;
        stateListener.onBillingSetupFinished(result(BillingResponseCode.OK, ""));
    }

    public void endConnection() { ready = false; }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener detailsListener) {
        List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.getProductList()) {
            String id = product.getProductId();
            if (CATALOGUE.containsKey(id) && typeOf(id).equals(product.getProductType())) {
                found.add(new ProductDetails(id, typeOf(id), CATALOGUE.get(id)));
            }
        }
        detailsListener.onProductDetailsResponse(result(BillingResponseCode.OK, ""), found);
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener purchasesListener) {
        purchasesListener.onQueryPurchasesResponse(result(BillingResponseCode.OK, ""), new ArrayList<>());
    }

    /** A subscription is sold through one of its offers; otherwise the flow ends as the buyer cancelling it. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        BillingResult outcome = result(BillingResponseCode.USER_CANCELED, "No payment is taken by this store");
        for (BillingFlowParams.ProductDetailsParams item : params.getProductDetailsParamsList()) {
            List<ProductDetails.SubscriptionOfferDetails> offers = item.getProductDetails().getSubscriptionOfferDetails();
            if (offers != null && offers.stream().noneMatch(offer -> offer.getOfferToken().equals(item.getOfferToken()))) {
                outcome = result(BillingResponseCode.DEVELOPER_ERROR, "A subscription needs one of its offer tokens");
            }
        }
        // The listener is told before this returns, and the same outcome is returned. Play Billing
        // instead returns whether the flow launched and reports the purchase outcome to the
        // listener later.
        listener.onPurchasesUpdated(outcome, null);
        return outcome;
    }

    private static BillingResult result(int responseCode, String debugMessage) {
        return BillingResult.newBuilder().setResponseCode(responseCode).setDebugMessage(debugMessage).build();
    }

    private static String typeOf(String productId) {
        return productId.contains("subscription") ? ProductType.SUBS : ProductType.INAPP;
    }

    private static Map<String, String> catalogue() {
        Map<String, String> catalogue = new HashMap<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                BillingClient.class.getResourceAsStream("catalogue.txt"), StandardCharsets.UTF_8))) {
            for (String line; (line = reader.readLine()) != null; ) {
                String[] fields = line.trim().split("\\s+", 2);
                if (fields.length == 2) catalogue.put(fields[0], fields[1]);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return catalogue;
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) { this.listener = listener; return this; }

        public Builder enablePendingPurchases() { return this; }

        /**
         * This build checks nothing, whereas Play Billing's build throws IllegalArgumentException
         * when no purchases listener was set.
         */
        public BillingClient build() { return new BillingClient(listener); }
    }
}
