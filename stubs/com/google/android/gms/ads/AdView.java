/*
 * Stand-in for the Google Mobile Ads SDK (com.google.android.gms:play-services-ads), which loads
 * ads from the ad network; neither the SDK nor the network is to be had here. Only the members
 * that the app calls, written from its callers.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.google.ads.mediation.admob.AdMobAdapter;

/**
 * A placeholder banner: a solid bar with a word, shown once an ad is loaded. Blue for a
 * personalized request, grey for a non-personalized one.
 */
public class AdView extends TextView {
    private String adUnitId;

    public AdView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
        setVisibility(View.INVISIBLE);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        setWidth(adSize.getWidthInPixels(getContext()));
        setHeight(adSize.getHeightInPixels(getContext()));
    }

    public void loadAd(AdRequest adRequest) {
        Bundle extras = adRequest.getNetworkExtrasBundle(AdMobAdapter.class);
        boolean personalized = extras == null || !"1".equals(extras.getString("npa"));
        setText(personalized ? "Ad" : "Ad (non-personalized)");
        setBackgroundColor(personalized ? Color.rgb(21, 101, 192) : Color.rgb(84, 110, 122));
        setContentDescription(adUnitId);
        setVisibility(View.VISIBLE);
    }

    /** The placeholder never refreshes, so there is nothing to pause or resume. */
    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
        setText(null);
        setVisibility(View.GONE);
    }
}
