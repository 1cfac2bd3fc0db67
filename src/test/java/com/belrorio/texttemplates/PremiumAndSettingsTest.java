/*
 * Covers buying premium from the free group limit, and the settings screen's backup and restore.
 * The purchase tests share a helper that fills the free limit, follows the add-group redirect into
 * the premium screen, and keeps the list controller paused in a field. A test can then resume the
 * list after buying and see how it reacts. The restore tests create, corrupt or remove the backup
 * file, press restore, and check both the toast and whether the stored groups survived.
 */
package com.belrorio.texttemplates;

import static com.belrorio.texttemplates.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.belrorio.texttemplates.util.BackupHelper;
import com.belrorio.texttemplates.util.Globals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class PremiumAndSettingsTest {

	@Before
	public void setUp() {
		reset();
	}

	/**
	 * Set only by premiumScreenAtTheGroupLimit, so it is meaningful only in tests that call that
	 * helper first.
	 */
	private ActivityController<ListGroupsActivity> list;

	private PremiumActivity premiumScreenAtTheGroupLimit() {
		for (int i = 0; i < 5; i++) {
			group("G" + i, i);
		}
		list = open(ListGroupsActivity.class, new Intent(app(), ListGroupsActivity.class));
		clickMenu(list.get(), R.id.addGroup);
		PremiumActivity premium = open(PremiumActivity.class, nextStarted()).get();
		assertEquals(premium.getString(R.string.unlimited_services), String.valueOf(premium.getTitle()));
		assertEquals(premium.getString(R.string.unlimited_groups_detail), text(premium, R.id.tMessage));
		// Paused so that a later resume plays the part of returning from the premium screen.
		list.pause();
		return premium;
	}

	@Test
	public void buyingWithNoPurchaseInTheStoreLeavesTheUserFree() {
		PremiumActivity premium = premiumScreenAtTheGroupLimit();
		// No test purchase is set, so buying ends with the not-completed toast and the user stays
		// free.
		premium.findViewById(R.id.bBuy).performClick();
		idle();
		assertEquals(premium.getString(R.string.purchase_not_completed), ShadowToast.getTextOfLatestToast());
		assertFalse(Globals.isPremiumUser(premium));
	}

	@Test
	public void aCompletedPurchaseIsAcknowledgedAndLiftsTheLimits() {
		PremiumActivity premium = premiumScreenAtTheGroupLimit();
		// With a purchase set for the premium SKU, buying acknowledges it, stores premium, swaps
		// in the already-premium message and hides the buy button.
		Purchase purchase = BillingClient.setTestPurchase(PremiumActivity.SKU_PREMIUM);
		premium.findViewById(R.id.bBuy).performClick();
		idle();
		assertTrue(purchase.isAcknowledged());
		assertTrue(Globals.isPremiumUser(premium));
		assertEquals(premium.getString(R.string.already_premium), text(premium, R.id.tMessage));
		assertEquals(View.GONE, premium.findViewById(R.id.bBuy).getVisibility());

		// Back on the list, the menu shows the premium title, and adding a sixth group now opens
		// the editor instead of the premium screen.
		list.resume();
		idle();
		assertEquals(premium.getString(R.string.premium_user),
				String.valueOf(shadowOf(list.get()).getOptionsMenu().findItem(R.id.goPremium).getTitle()));
		clickMenu(list.get(), R.id.addGroup);
		assertEquals(AddGroupActivity.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void restoreBringsBackTheBackedUpGroups() {
		group("Kept", 0);
		ActivityController<ListGroupsActivity> list = open(ListGroupsActivity.class, new Intent(app(), ListGroupsActivity.class));
		clickMenu(list.get(), R.id.settings);
		Intent intent = nextStarted();
		assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
		SettingsActivity settings = open(SettingsActivity.class, intent).get();
		// Backs up while the Kept group exists.
		settings.findViewById(R.id.bBackup).performClick();
		assertEquals(settings.getString(R.string.backup_done), ShadowToast.getTextOfLatestToast());

		// Deleting the only group through the list's long-press menu empties the data that the
		// restore must bring back.
		longPressItem(list.get(), R.id.lGroups, 0);
		choose(1);
		confirm();
		assertTrue(groups().isEmpty());

		settings.findViewById(R.id.bRestore).performClick();
		assertEquals(settings.getString(R.string.restore_done), ShadowToast.getTextOfLatestToast());
		// Pausing and resuming the list makes it show the restored data.
		list.pause().resume();
		idle();
		assertEquals(View.GONE, list.get().findViewById(R.id.tEmptyListGroups).getVisibility());
		assertEquals("Kept", text(row(list.get(), R.id.lGroups, 0), R.id.tName));
	}

	@Test
	public void restoreRefusesAMissingOrInvalidFileAndKeepsTheData() throws Exception {
		group("Kept", 0);
		SettingsActivity settings = open(SettingsActivity.class, new Intent(app(), SettingsActivity.class)).get();
		// No backup file exists yet, so restore is refused.
		settings.findViewById(R.id.bRestore).performClick();
		assertEquals(settings.getString(R.string.restore_invalid), ShadowToast.getTextOfLatestToast());

		File backup = BackupHelper.getBackupFile(settings);
		try (FileOutputStream out = new FileOutputStream(backup)) {
			out.write("not a database".getBytes("UTF-8"));
		}
		// Cleared before each try so that the assertion sees a toast from this click and not the
		// earlier one.
		ShadowToast.reset();
		settings.findViewById(R.id.bRestore).performClick();
		assertEquals(settings.getString(R.string.restore_invalid), ShadowToast.getTextOfLatestToast());

		// A database whose groups table lacks a column is refused too.
		backup.delete();
		// The garbage file was deleted first, so openOrCreateDatabase makes a fresh SQLite file
		// instead of opening the invalid one.
		SQLiteDatabase other = SQLiteDatabase.openOrCreateDatabase(backup, null);
		other.execSQL("CREATE TABLE groups (_id INTEGER PRIMARY KEY, name TEXT)");
		other.close();
		ShadowToast.reset();
		settings.findViewById(R.id.bRestore).performClick();
		assertEquals(settings.getString(R.string.restore_invalid), ShadowToast.getTextOfLatestToast());

		// After three refused restores the data-changed flag is still false and the Kept group is
		// still stored.
		assertFalse(BackupHelper.dataChanged);
		assertEquals("Kept", groups().get(0).getName());
	}
}
