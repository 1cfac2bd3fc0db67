/*
 * Checks what launching the group list does for free and premium users: the consent dialog, the
 * stored consent status, and the banner placed in the ad container. Each test starts the list from
 * the manifest's launcher intent. It answers the consent form through consentChoice and reads the
 * banner's text with banner(), which gives null when no banner is shown. Premium comes either from
 * a purchase present before launch or from writing the premium preference directly, after which a
 * resume or a newly opened screen must drop the banner.
 */
package com.belrorio.texttemplates;

import static com.belrorio.texttemplates.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.belrorio.texttemplates.model.Group;
import com.belrorio.texttemplates.util.AdsHelper;
import com.belrorio.texttemplates.util.Globals;
import com.google.ads.consent.ConsentStatus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** At start: billing connection, SKU details, purchases, premium flag, then consent and the banner. */
@RunWith(RobolectricTestRunner.class)
public class StartChainTest {

	@Before
	public void setUp() {
		reset();
	}

	private static ActivityController<ListGroupsActivity> start() {
		// Uses the manifest's launcher intent, so the activity comes up as it does on a real
		// start.
		return open(ListGroupsActivity.class, app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()));
	}

	private static String banner(android.app.Activity activity) {
		FrameLayout container = activity.findViewById(R.id.ad_view_container);
		// A hidden container, or one with no child, counts as no banner.
		if (container.getVisibility() != View.VISIBLE || container.getChildCount() == 0) {
			return null;
		}
		// The first child is read as a TextView whose text names the kind of ad, with or without
		// the non-personalized suffix.
		return String.valueOf(((TextView) container.getChildAt(0)).getText());
	}

	private static void consentChoice(int which) {
		AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(form.isShowing());
		// The form offers three choices; these tests use 0 for personalized ads, 1 for
		// non-personalized ads and 2 for going ad-free.
		assertEquals(3, form.getListView().getCount());
		shadowOf(form).clickOnItem(which);
		// Idles so that the choice's callbacks place or change the banner before the caller
		// asserts.
		idle();
	}

	@Test
	public void freeUserIsAskedForConsentAndGetsThatKindOfBanner() {
		ListGroupsActivity activity = start().get();
		assertFalse(Globals.isPremiumUser(activity));
		// No banner is placed until consent is answered.
		assertNull(banner(activity));

		consentChoice(1);
		assertEquals(ConsentStatus.NON_PERSONALIZED, AdsHelper.getConsentStatus(activity));
		assertEquals("Ad (non-personalized)", banner(activity));
		assertTrue(Globals.isRequestLocationInEeaOrUnknown(activity));
	}

	@Test
	public void purchaseFoundAtStartSavesPremiumAndPlacesNoBanner() {
		// A premium purchase present before launch makes the start chain store premium and skip
		// both the consent form and the banner.
		BillingClient.setTestPurchase("com.belrorio.texttemplates.inapp.premium");
		ListGroupsActivity activity = start().get();
		assertTrue(Globals.isPremiumUser(activity));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertNull(banner(activity));
		assertEquals(activity.getString(R.string.premium_user),
				String.valueOf(shadowOf(activity).getOptionsMenu().findItem(R.id.goPremium).getTitle()));
	}

	@Test
	public void changeConsentShowsTheFormAgainAndAdFreeOffersPremium() {
		ActivityController<ListGroupsActivity> controller = start();
		ListGroupsActivity activity = controller.get();
		consentChoice(1);
		// Once consent has been answered, the menu offers to change it.
		assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.changeConsent).isVisible());

		clickMenu(activity, R.id.changeConsent);
		consentChoice(0);
		assertEquals(ConsentStatus.PERSONALIZED, AdsHelper.getConsentStatus(activity));
		assertEquals("Ad", banner(activity));

		clickMenu(activity, R.id.changeConsent);
		// Choosing ad-free opens the premium screen with its title extra, while the banner falls
		// back to non-personalized ads because premium has not been bought.
		consentChoice(2);
		Intent premium = nextStarted();
		assertEquals(PremiumActivity.class.getName(), premium.getComponent().getClassName());
		assertEquals(activity.getString(R.string.go_premium_be_happy), premium.getStringExtra("PREMIUM_TITLE"));
		assertEquals("Ad (non-personalized)", banner(activity));

		// Bought while away: the banner goes on return.
		Globals.savePreferences("com.belrorio.texttemplates.inapp.premium", true, "inapp", activity);
		// The premium preference written just before is read on resume, and the banner is removed.
		controller.pause().resume();
		assertNull(banner(activity));
	}

	@Test
	public void templatesScreenShowsABannerFromTheKeptConsent() {
		// The consent status kept here is the one that leads to the plain "Ad" banner on the
		// templates screen.
		AdsHelper.setConsentStatus(app(), true);
		Group group = group("Home", 0);
		Intent intent = new Intent(app(), ListTemplatesActivity.class)
				.putExtra(ListTemplatesActivity.EXTRA_SELECTED_GROUP_ID, group.getId())
				.putExtra(ListTemplatesActivity.EXTRA_SELECTED_GROUP_NAME, "Home");
		assertEquals("Ad", banner(open(ListTemplatesActivity.class, intent).get()));

		// With premium saved, a newly opened templates screen places no banner.
		Globals.savePreferences("com.belrorio.texttemplates.inapp.premium", true, "inapp", app());
		assertNull(banner(open(ListTemplatesActivity.class, intent).get()));
	}
}
