/*
 * Immutable query parameters holding one product type, made only through newBuilder(); a type
 * never set stays null.
 */
package billing;

public final class PurchaseQueryParams {
	private final String productType;

	private PurchaseQueryParams(Builder builder) {
		this.productType = builder.productType;
	}

	public static Builder newBuilder() {
		return new Builder();
	}

	public static class Builder {
		private String productType;

		private Builder() {
		}

		/**
		 * Returns the builder so calls chain before build().
		 */
		public Builder setProductType(String productType) {
			this.productType = productType;
			return this;
		}

		public PurchaseQueryParams build() {
			return new PurchaseQueryParams(this);
		}
	}
}
