package com.belrorio.texttemplates.util;

import android.content.Context;
import android.os.Bundle;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;

/**
 * Builds ad requests and keeps the user's consent choice.
 */
public class AdsHelper {

	/**
	 * A non-personalized request carries "npa" = "1" in its AdMob extras.
	 */
	public static AdRequest getAdRequest(boolean personalized) {
		AdRequest.Builder builder = new AdRequest.Builder();
		if (!personalized) {
			Bundle extras = new Bundle();
			extras.putString("npa", "1");
			builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
		}
		return builder.build();
	}

	/**
	 * The kept consent status, UNKNOWN until the user has chosen.
	 */
	public static ConsentStatus getConsentStatus(Context context) {
		return ConsentInformation.getInstance(context).getConsentStatus();
	}

	public static void setConsentStatus(Context context, boolean personalized) {
		ConsentInformation.getInstance(context).setConsentStatus(personalized ? ConsentStatus.PERSONALIZED : ConsentStatus.NON_PERSONALIZED);
	}

	public static boolean isPersonalizedAds(ConsentStatus consentStatus) {
		return consentStatus == ConsentStatus.PERSONALIZED;
	}

	public static boolean isPersonalizedAds(Context context) {
		return isPersonalizedAds(getConsentStatus(context));
	}
}
