/*
 * Stand-in for the Google Mobile Ads SDK (com.google.android.gms:play-services-ads), which loads
 * ads from the ad network; neither the SDK nor the network is to be had here. Only the members
 * that the app calls, written from its callers.
 */
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
