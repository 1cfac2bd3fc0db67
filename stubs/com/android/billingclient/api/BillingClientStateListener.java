/*
 * Stand-in for Google Play Billing Library (com.android.billingclient:billing), which talks to the
 * Play Store's billing service; no such service exists on these machines. Only the members that
 * the app calls, written from its callers.
 */
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
