/*
 * Stand-in for Google Play Billing Library (com.android.billingclient:billing), which talks to the
 * Play Store's billing service; no such service exists on these machines. Only the members that
 * the app calls, written from its callers.
 */
package com.android.billingclient.api;

/** The product that a purchase flow buys. */
public class BillingFlowParams {
    private final SkuDetails skuDetails;

    private BillingFlowParams(SkuDetails skuDetails) {
        this.skuDetails = skuDetails;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    SkuDetails getSkuDetails() {
        return skuDetails;
    }

    public static class Builder {
        private SkuDetails skuDetails;

        public Builder setSkuDetails(SkuDetails skuDetails) {
            this.skuDetails = skuDetails;
            return this;
        }

        public BillingFlowParams build() {
            return new BillingFlowParams(skuDetails);
        }
    }
}
