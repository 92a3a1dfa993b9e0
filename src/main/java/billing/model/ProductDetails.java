/*
 * An immutable holder of a product type string, made only through its Builder. build() throws
 * IllegalArgumentException when no type was set, so every built instance has a non-null
 * productType.
 */
package billing.model;

public final class ProductDetails {
	private final String productType;

	private ProductDetails(Builder builder) {
		this.productType = builder.productType;
	}

	public static Builder newBuilder() {
		return new Builder();
	}

	public final String getProductType() {
		return this.productType;
	}

	public static class Builder {
		private String productType;

		private Builder() {
		}

		public Builder setProductType(String productType) {
			this.productType = productType;
			return this;
		}

		public ProductDetails build() {
			if (this.productType == null) {
				throw new IllegalArgumentException("Product type must be set");
			}
			return new ProductDetails(this);
		}
	}

}
