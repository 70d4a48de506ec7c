/* Stand-in for Google Play Billing, which no registry serves (a billing service is not rebuilt): the products, each an id and a type, whose details are asked for. */
package com.android.billingclient.api;

import java.util.List;

public class QueryProductDetailsParams {
    private List<Product> productList = List.of();

    public static Builder newBuilder() { return new Builder(); }

    List<Product> getProductList() { return productList; }

    public static class Builder {
        private final QueryProductDetailsParams params = new QueryProductDetailsParams();

        public Builder setProductList(List<Product> productList) { params.productList = productList; return this; }

        public QueryProductDetailsParams build() { return params; }
    }

    public static class Product {
        private String productId;
        private String productType;

        public static Builder newBuilder() { return new Builder(); }

        String getProductId() { return productId; }

        String getProductType() { return productType; }

        public static class Builder {
            private final Product product = new Product();

            public Builder setProductId(String productId) { product.productId = productId; return this; }

            public Builder setProductType(String productType) { product.productType = productType; return this; }

            public Product build() { return product; }
        }
    }
}
