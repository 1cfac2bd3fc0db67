/*
 * Drives the group list screen and the group editor under Robolectric, checking both what the user
 * sees and what ends up stored. Each test starts from reset(), seeds groups and templates through
 * the shared helpers, opens an activity, and acts through menus, rows and dialogs. It then reads
 * back the stored groups and the rendered rows. Robolectric does not launch the activities that
 * are started, so a test takes the next started intent, checks its target and extras, and opens
 * that activity itself when it needs to go on.
 */
package com.belrorio.texttemplates;

import static com.belrorio.texttemplates.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.HorizontalScrollView;

import com.belrorio.texttemplates.model.Group;
import com.belrorio.texttemplates.model.Template;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GroupsScreenTest {

	@Before
	public void setUp() {
		// Runs before every test, so each one starts from the state reset() sets up rather than
		// from whatever an earlier test left.
		reset();
	}

	/**
	 * Opens the list with a plain explicit intent, so it comes up in normal browse mode rather
	 * than the group-picking mode that an ACTION_SEND intent starts (see the shared-text test).
	 */
	private ListGroupsActivity openGroups() {
		return open(ListGroupsActivity.class, new Intent(app(), ListGroupsActivity.class)).get();
	}

	@Test
	public void listShowsGroupsInOrderWithTemplateCountsOrTheEmptyText() {
		// Opened before any group exists, so only the empty text shows and the list itself is
		// hidden.
		ListGroupsActivity empty = openGroups();
		assertEquals(View.VISIBLE, empty.findViewById(R.id.tEmptyListGroups).getVisibility());
		assertEquals(View.GONE, empty.findViewById(R.id.lGroups).getVisibility());

		// Created out of order on purpose: rows follow the stored index (First at 0, Second at 1),
		// not creation order. The count column shows each group's template total, 2 and 0 here.
		Group second = group("Second", 1);
		Group first = group("First", 0);
		template(first, "Hi", "Hello", 0);
		template(first, "Bye", "Goodbye", 1);
		ListGroupsActivity activity = openGroups();
		assertEquals(View.GONE, activity.findViewById(R.id.tEmptyListGroups).getVisibility());
		View row = row(activity, R.id.lGroups, 0);
		assertEquals("First", text(row, R.id.tName));
		assertEquals("2", text(row, R.id.tCount));
		assertEquals("Second", text(row(activity, R.id.lGroups, 1), R.id.tName));
		assertEquals("0", text(row(activity, R.id.lGroups, 1), R.id.tCount));
	}

	@Test
	public void addGroupWithItsColourRefusesEmptyAndDuplicateNamesAndAsksBeforeLeaving() {
		group("Home", 0);
		ActivityController<ListGroupsActivity> list = open(ListGroupsActivity.class, new Intent(app(), ListGroupsActivity.class));
		clickMenu(list.get(), R.id.addGroup);
		Intent intent = nextStarted();
		assertEquals(AddGroupActivity.class.getName(), intent.getComponent().getClassName());
		// With one existing group the editor gets list size 1 and next index 1; the size travels
		// as an int extra and the index as a long extra.
		assertEquals(1, intent.getIntExtra(ListGroupsActivity.EXTRA_LIST_SIZE, -1));
		assertEquals(1, intent.getLongExtra(ListGroupsActivity.EXTRA_LIST_INDEX, -1));

		AddGroupActivity editor = open(AddGroupActivity.class, intent).get();
		// The colour strip is the scroll view's first child and holds one image per entry of
		// colors_array, each with a drawable set.
		LinearLayout colours = (LinearLayout) ((HorizontalScrollView) editor.findViewById(R.id.hColors)).getChildAt(0);
		assertEquals(editor.getResources().getStringArray(R.array.colors_array).length, colours.getChildCount());
		for (int i = 0; i < colours.getChildCount(); i++) {
			assertNotNull(((ImageView) colours.getChildAt(i)).getDrawable());
		}
		// Saving with no name is refused with the empty-fields toast; the next save refuses a name
		// already taken and quotes that name.
		clickMenu(editor, R.id.saveGroup);
		assertEquals(editor.getString(R.string.empty_fields_message), ShadowToast.getTextOfLatestToast());

		((EditText) editor.findViewById(R.id.eName)).setText("Home");
		clickMenu(editor, R.id.saveGroup);
		assertEquals("\"Home\" " + editor.getString(R.string.group_already_exists), ShadowToast.getTextOfLatestToast());

		// Going back mid-edit asks before leaving; the neutral button is pressed and editing goes
		// on in the same editor.
		editor.onKeyDownAction();
		assertEquals(editor.getString(R.string.wizard_exit), text(dialog(), android.R.id.message));
		dialog().getButton(androidx.appcompat.app.AlertDialog.BUTTON_NEUTRAL).performClick();

		((EditText) editor.findViewById(R.id.eName)).setText("Work");
		// The second swatch is picked, which is stored as red, and the new group takes index 1,
		// after Home.
		colours.getChildAt(1).performClick();
		clickMenu(editor, R.id.saveGroup);
		assertTrue(editor.isFinishing());
		Group work = groups().get(1);
		assertEquals("Work", work.getName());
		assertEquals("red", work.getColor());
		assertEquals(1, work.getIndex());

		// The editor starts an intent when it saves. Delivering that intent to the still-open list
		// as a new intent, then idling, makes the list show Work as its second row.
		list.newIntent(nextStarted());
		idle();
		assertEquals("Work", text(row(list.get(), R.id.lGroups, 1), R.id.tName));
	}

	@Test
	public void editGroupFromItsRowAsUpdateThenAsAddNew() {
		group("Home", 0);
		group("Work", 1);
		ListGroupsActivity list = openGroups();
		// The row's edit button opens the editor titled for editing and prefilled with that
		// group's name.
		clickRow(list, R.id.lGroups, 0, R.id.bEdit);
		AddGroupActivity editor = open(AddGroupActivity.class, nextStarted()).get();
		assertEquals(editor.getString(R.string.edit_group), String.valueOf(editor.getTitle()));
		EditText name = editor.findViewById(R.id.eName);
		assertEquals("Home", name.getText().toString());
		name.setText("House");
		clickMenu(editor, R.id.saveGroup);
		// Saving an edited group offers a choice. Option 0 updates the group in place, so the
		// rename shows at index 0 and the count stays 2.
		choose(0);
		assertEquals("House", groups().get(0).getName());
		assertEquals(2, groups().size());

		clickRow(list, R.id.lGroups, 1, R.id.bEdit);
		editor = open(AddGroupActivity.class, nextStarted()).get();
		clickMenu(editor, R.id.saveGroup);
		// Option 1 saves the group as a new one instead, which the unchanged name Work makes a
		// duplicate; after a rename it is appended as the third group, at index 2.
		choose(1);
		assertEquals("\"Work\" " + editor.getString(R.string.group_already_exists), ShadowToast.getTextOfLatestToast());
		((EditText) editor.findViewById(R.id.eName)).setText("Work 2");
		clickMenu(editor, R.id.saveGroup);
		choose(1);
		assertEquals(3, groups().size());
		assertEquals("Work 2", groups().get(2).getName());
	}

	@Test
	public void copyDeleteAndDeleteAllGroupsWithTheirTemplates() {
		Group home = group("Home", 0);
		template(home, "Hi", "Hello", 0);
		group("Work", 1);
		ListGroupsActivity list = openGroups();

		// Long-press option 0 copies the group together with its templates. The copy's name starts
		// with "Home (" and its position is not pinned here, so either of the first two entries is
		// accepted.
		longPressItem(list, R.id.lGroups, 0);
		choose(0);
		List<Group> groups = groups();
		assertEquals(3, groups.size());
		Group copy = groups.get(1).getName().startsWith("Home (") ? groups.get(1) : groups.get(0);
		assertTrue(copy.getName().startsWith("Home ("));
		assertEquals("Hello", templates(copy).get(0).getText());

		// Long-press option 1 on the third row deletes that group after confirmation, leaving two
		// groups.
		longPressItem(list, R.id.lGroups, 2);
		choose(1);
		confirm();
		assertEquals(list.getString(R.string.group_deleted_successfully), ShadowToast.getTextOfLatestToast());
		assertEquals(2, groups().size());

		// Deleting all groups also removes their templates, which is checked through the Home
		// object kept from before, and the empty text shows again.
		clickMenu(list, R.id.deleteAllGroups);
		confirm();
		assertTrue(groups().isEmpty());
		assertTrue(templates(home).isEmpty());
		assertEquals(View.VISIBLE, list.findViewById(R.id.tEmptyListGroups).getVisibility());
	}

	@Test
	public void freeUsersKeepFiveGroups() {
		// Five groups is the free limit. Both adding and copying redirect to the premium screen,
		// the add with a message extra saying why, and no sixth group is stored.
		for (int i = 0; i < 5; i++) {
			group("G" + i, i);
		}
		ListGroupsActivity list = openGroups();
		clickMenu(list, R.id.addGroup);
		Intent premium = nextStarted();
		assertEquals(PremiumActivity.class.getName(), premium.getComponent().getClassName());
		assertEquals(list.getString(R.string.unlimited_groups_detail), premium.getStringExtra("PREMIUM_MESSAGE"));

		longPressItem(list, R.id.lGroups, 0);
		choose(0);
		assertEquals(PremiumActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertEquals(5, groups().size());
	}

	@Test
	public void sortGroupsDownAndUpWithTheMoveControls() {
		ListGroupsActivity single = openGroups();
		group("A", 0);
		// Sorting with fewer than two entries is refused with a toast.
		clickMenu(single, R.id.sortGroups);
		assertEquals(single.getString(R.string.not_enough_entries_to_enable_sorting), ShadowToast.getTextOfLatestToast());

		group("B", 1);
		group("C", 2);
		group("D", 3);
		ListGroupsActivity list = openGroups();
		// Move controls stay hidden until sort mode is turned on from the menu.
		assertEquals(View.GONE, row(list, R.id.lGroups, 0).findViewById(R.id.bMove).getVisibility());
		clickMenu(list, R.id.sortGroups);
		assertEquals(View.VISIBLE, row(list, R.id.lGroups, 0).findViewById(R.id.bMove).getVisibility());

		// A (0) onto C (2): A takes 2, C takes 1, the others renumber around them.
		clickRow(list, R.id.lGroups, 0, R.id.bMove);
		// The first tap on a move control only selects the row and asks for the target position.
		assertEquals(list.getString(R.string.select_new_position), ShadowToast.getTextOfLatestToast());
		clickRow(list, R.id.lGroups, 2, R.id.bMove);
		assertOrder(list, "B", "C", "A", "D");

		// D (3) onto B (0): D takes 0, B takes 1.
		clickRow(list, R.id.lGroups, 3, R.id.bMove);
		clickRow(list, R.id.lGroups, 0, R.id.bMove);
		assertOrder(list, "D", "B", "C", "A");
	}

	/**
	 * Checks the order three ways at once: the stored names, stored indexes equal to positions
	 * 0..n-1 with no gaps, and the names in the rendered rows.
	 */
	private static void assertOrder(ListGroupsActivity list, String... names) {
		List<Group> stored = groups();
		for (int i = 0; i < names.length; i++) {
			assertEquals(names[i], stored.get(i).getName());
			assertEquals(i, stored.get(i).getIndex());
			assertEquals(names[i], text(row(list, R.id.lGroups, i), R.id.tName));
		}
	}

	@Test
	public void openingAGroupShowsItsTemplatesOrTheEditorWhenEmpty() {
		Group home = group("Home", 0);
		template(home, "Hi", "Hello", 0);
		group("Empty", 1);
		ListGroupsActivity list = openGroups();

		// A group that has templates opens its template list, carrying the group's id and name as
		// extras.
		tapItem(list, R.id.lGroups, 0);
		Intent intent = nextStarted();
		assertEquals(ListTemplatesActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(home.getId(), intent.getLongExtra(ListTemplatesActivity.EXTRA_SELECTED_GROUP_ID, -1));
		assertEquals("Home", intent.getStringExtra(ListTemplatesActivity.EXTRA_SELECTED_GROUP_NAME));

		// An empty group skips the list and opens the template editor directly.
		tapItem(list, R.id.lGroups, 1);
		assertEquals(AddTemplateActivity.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void sharedTextIsStoredInThePickedGroupUpToTheFreeLimit() {
		Group inbox = group("Inbox", 0);
		Group full = group("Full", 1);
		// Ten templates fill Full up to the free per-group limit.
		for (int i = 0; i < 10; i++) {
			template(full, "T" + i, "text", i);
		}
		Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").setPackage(app().getPackageName())
				.putExtra(Intent.EXTRA_TEXT, "Shared words");
		// Resolving the ACTION_SEND text/plain intent within this package shows that the manifest
		// routes shared text to the group list.
		send.setComponent(send.resolveActivity(app().getPackageManager()));
		assertEquals(ListGroupsActivity.class.getName(), send.getComponent().getClassName());
		ListGroupsActivity list = open(ListGroupsActivity.class, send).get();
		// In share mode the list asks the user to pick a group.
		assertEquals(list.getString(R.string.select_group), ShadowToast.getTextOfLatestToast());

		// Picking Inbox stores the shared text as that group's single template and then opens its
		// template list.
		tapItem(list, R.id.lGroups, 0);
		List<Template> stored = templates(inbox);
		assertEquals(1, stored.size());
		assertEquals("Shared words", stored.get(0).getText());
		Intent opened = nextStarted();
		assertEquals(ListTemplatesActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals(inbox.getId(), opened.getLongExtra(ListTemplatesActivity.EXTRA_SELECTED_GROUP_ID, -1));

		// Delivering the share intent again puts the open list back in share mode. Picking Full,
		// already at ten templates, goes to the premium screen and stores nothing.
		list.onNewIntent(send);
		tapItem(list, R.id.lGroups, 1);
		assertEquals(PremiumActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertEquals(10, templates(full).size());
	}

	@Test
	public void menuLinksOpenTheirPagesOrSayOffline() {
		ListGroupsActivity list = openGroups();
		// The privacy entry opens the policy page as an ACTION_VIEW intent.
		clickMenu(list, R.id.privacyPolicy);
		Intent privacy = nextStarted();
		assertEquals(Intent.ACTION_VIEW, privacy.getAction());
		assertEquals("https://privacy.example/p/privacy-policy-general.html", privacy.getDataString());

		// The share entry wraps its text in a chooser, and the text must contain the app's package
		// id.
		clickMenu(list, R.id.share);
		Intent chooser = nextStarted();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertTrue(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).contains("com.belrorio.texttemplates"));

		// Email support uses ACTION_SENDTO, with the app name and version as the subject.
		clickMenu(list, R.id.emailSupport);
		Intent email = nextStarted();
		assertEquals(Intent.ACTION_SENDTO, email.getAction());
		assertEquals("Text Templates 2.11", email.getStringExtra(Intent.EXTRA_SUBJECT));

		// With no active network, the rate entry only reports being offline through a toast.
		ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(null);
		clickMenu(list, R.id.rate);
		assertEquals(list.getString(R.string.not_online), ShadowToast.getTextOfLatestToast());
	}
}
