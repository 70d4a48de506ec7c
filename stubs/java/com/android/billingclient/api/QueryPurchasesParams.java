/* Stand-in for Google Play Billing, which no registry serves (a billing service is not rebuilt): which type of purchases to list. */
package com.android.billingclient.api;

public class QueryPurchasesParams {
    public static Builder newBuilder() { return new Builder(); }

    /** Nothing is ever owned here, so the type asked for changes no answer. */
    public static class Builder {
        public Builder setProductType(String productType) { return this; }

        public QueryPurchasesParams build() { return new QueryPurchasesParams(); }
    }
}
