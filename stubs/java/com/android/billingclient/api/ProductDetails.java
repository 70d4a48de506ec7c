/* Stand-in for Google Play Billing, which no registry serves (a billing service is not rebuilt): a catalogue product; a subscription has one offer with one pricing phase, an in-app product a one-time offer. */
package com.android.billingclient.api;

import java.util.List;

public class ProductDetails {
    private final String productId;
    private final String productType;
    private final String formattedPrice;

    ProductDetails(String productId, String productType, String formattedPrice) {
        this.productId = productId;
        this.productType = productType;
        this.formattedPrice = formattedPrice;
    }

    public String getProductId() { return productId; }

    public String getProductType() { return productType; }

    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return productType.equals(BillingClient.ProductType.INAPP) ? new OneTimePurchaseOfferDetails(formattedPrice) : null;
    }

    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        // There is a single offer whose token is "offer:" followed by the product id, for example
        // offer:premium_subscription_monthly. Play Billing gives opaque tokens and may list
        // several offers.
        return productType.equals(BillingClient.ProductType.SUBS) ? List.of(new SubscriptionOfferDetails("offer:" + productId, formattedPrice)) : null;
    }

    @Override
    public String toString() { return "ProductDetails{productId=" + productId + ", productType=" + productType + ", price=" + formattedPrice + "}"; }

    public static class OneTimePurchaseOfferDetails {
        private final String formattedPrice;

        OneTimePurchaseOfferDetails(String formattedPrice) { this.formattedPrice = formattedPrice; }

        public String getFormattedPrice() { return formattedPrice; }
    }

    public static class SubscriptionOfferDetails {
        private final String offerToken;
        private final PricingPhases pricingPhases;

        SubscriptionOfferDetails(String offerToken, String formattedPrice) {
            this.offerToken = offerToken;
            this.pricingPhases = new PricingPhases(List.of(new PricingPhase(formattedPrice)));
        }

        public String getOfferToken() { return offerToken; }

        public PricingPhases getPricingPhases() { return pricingPhases; }
    }

    public static class PricingPhases {
        private final List<PricingPhase> pricingPhaseList;

        PricingPhases(List<PricingPhase> pricingPhaseList) { this.pricingPhaseList = pricingPhaseList; }

        public List<PricingPhase> getPricingPhaseList() { return pricingPhaseList; }
    }

    public static class PricingPhase {
        private final String formattedPrice;

        PricingPhase(String formattedPrice) { this.formattedPrice = formattedPrice; }

        public String getFormattedPrice() { return formattedPrice; }
    }
}
