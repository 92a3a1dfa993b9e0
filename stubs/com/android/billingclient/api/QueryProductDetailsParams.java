// Stand-in for Google Play Billing: com.android.billingclient.api.QueryProductDetailsParams.
// Names as the app calls them: a() newBuilder, Builder b setProductList, a build; Product.a()
// newBuilder, Product.Builder b setProductId, c setProductType, a build.
package com.android.billingclient.api;

import java.util.List;

public class QueryProductDetailsParams {

    final List<Product> productList;

    private QueryProductDetailsParams(List<Product> productList) {
        this.productList = productList;
    }

    public static Builder a() {
        return new Builder();
    }

    public static class Builder {
        private List<Product> productList;

        private Builder() {
        }

        public Builder b(List<Product> productList) {
            this.productList = productList;
            return this;
        }

        /**
         * Accepts a null or empty list here, which Play Billing rejects with
         * IllegalArgumentException.
         */
        public QueryProductDetailsParams a() {
            return new QueryProductDetailsParams(productList);
        }
    }

    public static class Product {
        final String productId;
        final String productType;

        private Product(String productId, String productType) {
            this.productId = productId;
            this.productType = productType;
        }

        public static Builder a() {
            return new Builder();
        }

        public static class Builder {
            private String productId;
            private String productType;

            private Builder() {
            }

            public Builder b(String productId) {
                this.productId = productId;
                return this;
            }

            public Builder c(String productType) {
                this.productType = productType;
                return this;
            }

            /**
             * Builds even with no product id or type, where Play Billing's build throws
             * IllegalArgumentException.
             */
            public Product a() {
                return new Product(productId, productType);
            }
        }
    }
}
