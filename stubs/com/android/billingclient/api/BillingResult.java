/*
 * Stand-in for Google Play Billing Library (com.android.billingclient:billing), which talks to the
 * Play Store's billing service; no such service exists on these machines. Only the members that
 * the app calls, written from its callers.
 */
package com.android.billingclient.api;

/** The outcome of a billing call: one of BillingClient.BillingResponseCode. */
public class BillingResult {
    private final int responseCode;

    public BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
