/*
 * Immutable holder of one purchase token; the private builder constructor leaves
 * newBuilder().setPurchaseToken(...).build() as the only way to make one.
 */
package billing.model;

public final class AcknowledgeParams {
	private final String purchaseToken;

	private AcknowledgeParams(Builder builder) {
		this.purchaseToken = builder.purchaseToken;
	}

	public static Builder newBuilder() {
		return new Builder();
	}

	public final String getPurchaseToken() {
		return this.purchaseToken;
	}

	public static class Builder {
		private String purchaseToken;

		private Builder() {
		}

		public Builder setPurchaseToken(String purchaseToken) {
			this.purchaseToken = purchaseToken;
			return this;
		}

		/**
		 * Takes the token as set so far, null when setPurchaseToken was never called.
		 */
		public AcknowledgeParams build() {
			return new AcknowledgeParams(this);
		}
	}
}
