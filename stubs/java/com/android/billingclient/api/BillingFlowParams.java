/* Stand-in for Google Play Billing, which no registry serves (a billing service is not rebuilt): what a billing flow is to sell. */
package com.android.billingclient.api;

import java.util.List;

public class BillingFlowParams {
    private List<ProductDetailsParams> productDetailsParamsList = List.of();

    public static Builder newBuilder() { return new Builder(); }

    List<ProductDetailsParams> getProductDetailsParamsList() { return productDetailsParamsList; }

    public static class Builder {
        private final BillingFlowParams params = new BillingFlowParams();

        public Builder setProductDetailsParamsList(List<ProductDetailsParams> list) { params.productDetailsParamsList = list; return this; }

        /** Nothing is ever owned here, so there is no subscription to replace. */
        public Builder setSubscriptionUpdateParams(SubscriptionUpdateParams update) { return this; }

        public BillingFlowParams build() { return params; }
    }

    public static class ProductDetailsParams {
        private ProductDetails productDetails;
        private String offerToken;

        public static Builder newBuilder() { return new Builder(); }

        ProductDetails getProductDetails() { return productDetails; }

        String getOfferToken() { return offerToken; }

        public static class Builder {
            private final ProductDetailsParams params = new ProductDetailsParams();

            public Builder setProductDetails(ProductDetails productDetails) { params.productDetails = productDetails; return this; }

            public Builder setOfferToken(String offerToken) { params.offerToken = offerToken; return this; }

            /**
             * This build checks nothing. Play Billing's throws when the product details are
             * missing, or when a subscription has no offer token. Here a missing or unknown token
             * shows up only as DEVELOPER_ERROR from launchBillingFlow.
             */
            public ProductDetailsParams build() { return params; }
        }
    }

    public static class SubscriptionUpdateParams {
        public static Builder newBuilder() { return new Builder(); }

        public static final class ReplacementMode {
            public static final int CHARGE_PRORATED_PRICE = 2;
        }

        public static class Builder {
            public Builder setOldPurchaseToken(String token) { return this; }

            public Builder setSubscriptionReplacementMode(int mode) { return this; }

            public SubscriptionUpdateParams build() { return new SubscriptionUpdateParams(); }
        }
    }
}
