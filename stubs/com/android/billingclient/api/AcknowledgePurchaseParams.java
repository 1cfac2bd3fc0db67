/*
 * Stand-in for Google Play Billing Library (com.android.billingclient:billing), which talks to the
 * Play Store's billing service; no such service exists on these machines. Only the members that
 * the app calls, written from its callers.
 */
package com.android.billingclient.api;

/** The purchase token that an acknowledgement is for. */
public class AcknowledgePurchaseParams {
    private final String purchaseToken;

    private AcknowledgePurchaseParams(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    String getPurchaseToken() {
        return purchaseToken;
    }

    public static class Builder {
        private String purchaseToken;

        public Builder setPurchaseToken(String purchaseToken) {
            this.purchaseToken = purchaseToken;
            return this;
        }

        public AcknowledgePurchaseParams build() {
            return new AcknowledgePurchaseParams(purchaseToken);
        }
    }
}
