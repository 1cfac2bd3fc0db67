/*
 * Exercises one group's template list and the template editor: listing, adding, editing, sharing,
 * copying, duplicating, deleting, favourites, sorting and the free per-group limit. setUp seeds a
 * Home group before every test, and openTemplates opens its list with the group's id, name and
 * colour as extras, so each test works inside that one group. Shared text is checked through
 * sharedText, which unwraps a chooser to the plain-text send intent it carries.
 */
package com.belrorio.texttemplates;

import static com.belrorio.texttemplates.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.belrorio.texttemplates.dao.TemplateDAO;
import com.belrorio.texttemplates.model.Group;
import com.belrorio.texttemplates.model.Template;
import com.belrorio.texttemplates.widget.FavoritesWidgetProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TemplatesScreenTest {

	/**
	 * Created anew in setUp after reset, so every test starts with this single empty group.
	 */
	private Group home;

	@Before
	public void setUp() {
		reset();
		home = group("Home", 0);
	}

	private ActivityController<ListTemplatesActivity> openTemplates() {
		Intent intent = new Intent(app(), ListTemplatesActivity.class)
				.putExtra(ListTemplatesActivity.EXTRA_SELECTED_GROUP_ID, home.getId())
				.putExtra(ListTemplatesActivity.EXTRA_SELECTED_GROUP_NAME, "Home")
				.putExtra(ListTemplatesActivity.EXTRA_SELECTED_GROUP_COLOR, "purple");
		return open(ListTemplatesActivity.class, intent);
	}

	private static String sharedText(Intent chooser) {
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		// Fails unless the chooser wraps an ACTION_SEND of text/plain, and then returns the text
		// being shared.
		return send.getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void listShowsTheGroupsTemplatesInOrderUnderItsName() {
		ListTemplatesActivity empty = openTemplates().get();
		// The title is the group name passed in the extras.
		assertEquals("Home", String.valueOf(empty.getTitle()));
		assertEquals(View.VISIBLE, empty.findViewById(R.id.tEmptyListTemplates).getVisibility());

		// Added with the higher index first, to show that rows follow the stored index and not the
		// order of insertion.
		template(home, "Second", "Two", 1);
		template(home, "First", "One", 0);
		ListTemplatesActivity list = openTemplates().get();
		assertEquals(View.GONE, list.findViewById(R.id.tEmptyListTemplates).getVisibility());
		assertEquals("First", text(row(list, R.id.lTemplates, 0), R.id.tName));
		assertEquals("One", text(row(list, R.id.lTemplates, 0), R.id.tText));
		assertEquals("Second", text(row(list, R.id.lTemplates, 1), R.id.tName));
	}

	@Test
	public void addTemplateRefusesMissingFieldsAndDuplicatesAndSendsItsText() {
		template(home, "Hi", "Hello", 0);
		ActivityController<ListTemplatesActivity> list = openTemplates();
		clickMenu(list.get(), R.id.addTemplate);
		Intent intent = nextStarted();
		assertEquals(AddTemplateActivity.class.getName(), intent.getComponent().getClassName());
		AddTemplateActivity editor = open(AddTemplateActivity.class, intent).get();
		// The add editor's title names the group in brackets.
		assertEquals(editor.getString(R.string.add_new_template) + " (Home)", String.valueOf(editor.getTitle()));

		((EditText) editor.findViewById(R.id.eName)).setText("Hi");
		// A name with no text is refused; once text is filled in, the name Hi clashes with the
		// template already in this group.
		clickMenu(editor, R.id.saveTemplate);
		assertEquals(editor.getString(R.string.empty_fields_message), ShadowToast.getTextOfLatestToast());
		((EditText) editor.findViewById(R.id.eText)).setText("Good morning");
		clickMenu(editor, R.id.saveTemplate);
		assertEquals("\"Hi\" " + editor.getString(R.string.template_already_exists), ShadowToast.getTextOfLatestToast());

		// Send shares the typed text right away, before the template has been saved.
		clickMenu(editor, R.id.sendTemplate);
		assertEquals("Good morning", sharedText(nextStarted()));

		((EditText) editor.findViewById(R.id.eName)).setText("Morning");
		LinearLayout colours = (LinearLayout) ((HorizontalScrollView) editor.findViewById(R.id.hColors)).getChildAt(0);
		assertNotNull(((ImageView) colours.getChildAt(2)).getDrawable());
		// The third swatch is stored as pink, and the new template goes after Hi at index 1.
		colours.getChildAt(2).performClick();
		clickMenu(editor, R.id.saveTemplate);
		List<Template> stored = templates(home);
		assertEquals(2, stored.size());
		assertEquals("Good morning", stored.get(1).getText());
		assertEquals(1, stored.get(1).getIndex());
		assertEquals("pink", stored.get(1).getColor());

		// The intent the editor started, handed to the list as a new intent, makes the list show
		// the new row.
		list.newIntent(nextStarted());
		idle();
		assertEquals("Morning", text(row(list.get(), R.id.lTemplates, 1), R.id.tName));
	}

	@Test
	public void freeUsersKeepTenTemplatesAGroup() {
		// Ten templates fill the free per-group limit. Adding, and duplicating through long-press
		// option 2, both redirect to premium and store nothing; the add also carries a message
		// extra.
		for (int i = 0; i < 10; i++) {
			template(home, "T" + i, "text", i);
		}
		ListTemplatesActivity list = openTemplates().get();
		clickMenu(list, R.id.addTemplate);
		Intent premium = nextStarted();
		assertEquals(PremiumActivity.class.getName(), premium.getComponent().getClassName());
		assertEquals(list.getString(R.string.unlimited_templates_detail), premium.getStringExtra("PREMIUM_MESSAGE"));

		longPressItem(list, R.id.lTemplates, 0);
		choose(2);
		assertEquals(PremiumActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertEquals(10, templates(home).size());
	}

	@Test
	public void editTemplateFromItsRowAndUpdateIt() {
		TemplateDAO dao = new TemplateDAO(app());
		// Created straight through the DAO so the template carries family id 7, which the update
		// must keep.
		dao.createTemplate("Hi", "", "blue", "Hello", "", "", "PHONE_NUMBER", 7, home.getId(), 0, "", 0);
		dao.close();
		ActivityController<ListTemplatesActivity> list = openTemplates();
		clickRow(list.get(), R.id.lTemplates, 0, R.id.bEdit);
		AddTemplateActivity editor = open(AddTemplateActivity.class, nextStarted()).get();
		assertEquals(editor.getString(R.string.edit_template) + " (Home)", String.valueOf(editor.getTitle()));
		EditText text = editor.findViewById(R.id.eText);
		assertEquals("Hello", text.getText().toString());
		text.setText("Hello there");
		clickMenu(editor, R.id.saveTemplate);
		// Option 0 updates the template in place, keeping one template and its family id.
		choose(0);
		assertEquals(1, templates(home).size());
		assertEquals("Hello there", templates(home).get(0).getText());
		assertEquals(7, templates(home).get(0).getFamilyId());

		list.newIntent(nextStarted());
		idle();
		assertEquals("Hello there", text(row(list.get(), R.id.lTemplates, 0), R.id.tText));
	}

	@Test
	public void tapSharesAndLongPressCopiesDuplicatesAndDeletes() {
		template(home, "Hi", "Hello", 0);
		template(home, "Bye", "Goodbye", 1);
		ListTemplatesActivity list = openTemplates().get();

		// A tap on a row shares its text.
		tapItem(list, R.id.lTemplates, 1);
		assertEquals("Goodbye", sharedText(nextStarted()));

		// Long-press menu: option 0 shares, 1 copies to the clipboard, 2 duplicates and 3 deletes
		// after confirmation.
		longPressItem(list, R.id.lTemplates, 0);
		choose(0);
		assertEquals("Hello", sharedText(nextStarted()));

		longPressItem(list, R.id.lTemplates, 0);
		choose(1);
		ClipboardManager clipboard = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("Hello", String.valueOf(clipboard.getPrimaryClip().getItemAt(0).getText()));

		longPressItem(list, R.id.lTemplates, 0);
		choose(2);
		// The duplicate is placed right after its source, at index 1, with a name starting with
		// "Hi (".
		assertEquals(3, templates(home).size());
		assertTrue(templates(home).get(1).getName().startsWith("Hi ("));

		longPressItem(list, R.id.lTemplates, 0);
		choose(3);
		confirm();
		assertEquals(list.getString(R.string.template_deleted_successfully), ShadowToast.getTextOfLatestToast());
		assertEquals(2, templates(home).size());

		// Deleting all templates empties the group and shows the empty text again.
		clickMenu(list, R.id.deleteAllTemplates);
		confirm();
		assertTrue(templates(home).isEmpty());
		assertEquals(View.VISIBLE, list.findViewById(R.id.tEmptyListTemplates).getVisibility());
	}

	@Test
	public void markAndUnmarkAFavouriteFromItsRow() {
		template(home, "Hi", "Hello", 0);
		template(home, "Bye", "Goodbye", 1);
		ListTemplatesActivity list = openTemplates().get();
		assertEquals(list.getString(R.string.mark_favorite), text(row(list, R.id.lTemplates, 1), R.id.bFavorite));
		// Cleared so that the check below sees only broadcasts sent because of the favourite
		// click.
		shadowOf(app()).clearBroadcastIntents();

		clickRow(list, R.id.lTemplates, 1, R.id.bFavorite);
		TemplateDAO dao = new TemplateDAO(app());
		// Only Bye is a favourite, and only its button switches to the favourite label.
		assertEquals("Bye", dao.getFavorites().get(0).getName());
		assertEquals(1, dao.getFavorites().size());
		assertEquals(list.getString(R.string.favorite), text(row(list, R.id.lTemplates, 1), R.id.bFavorite));
		assertEquals(list.getString(R.string.mark_favorite), text(row(list, R.id.lTemplates, 0), R.id.bFavorite));
		boolean widgetsRefreshed = false;
		// Any broadcast addressed to the favourites widget provider counts as the widgets having
		// been refreshed.
		for (Intent sent : shadowOf(app()).getBroadcastIntents()) {
			widgetsRefreshed |= sent.getComponent() != null
					&& FavoritesWidgetProvider.class.getName().equals(sent.getComponent().getClassName());
		}
		assertTrue(widgetsRefreshed);

		// A second click unmarks it, leaving no favourites.
		clickRow(list, R.id.lTemplates, 1, R.id.bFavorite);
		assertTrue(dao.getFavorites().isEmpty());
		assertEquals(list.getString(R.string.mark_favorite), text(row(list, R.id.lTemplates, 1), R.id.bFavorite));
		dao.close();
	}

	@Test
	public void sortTemplatesWithTheMoveControls() {
		template(home, "A", "a", 0);
		ListTemplatesActivity single = openTemplates().get();
		// A single template is too few to sort, so a toast refuses it.
		clickMenu(single, R.id.sortTemplates);
		assertEquals(single.getString(R.string.not_enough_entries_to_enable_sorting), ShadowToast.getTextOfLatestToast());

		template(home, "B", "b", 1);
		template(home, "C", "c", 2);
		template(home, "D", "d", 3);
		ListTemplatesActivity list = openTemplates().get();
		clickMenu(list, R.id.sortTemplates);
		// B (1) onto C (2): B takes 2 and C takes 1, next to each other.
		clickRow(list, R.id.lTemplates, 1, R.id.bMove);
		clickRow(list, R.id.lTemplates, 2, R.id.bMove);
		// Expected order after the swap, with the stored indexes renumbered 0 to 3 to match.
		String[] names = {"A", "C", "B", "D"};
		List<Template> stored = templates(home);
		for (int i = 0; i < names.length; i++) {
			assertEquals(names[i], stored.get(i).getName());
			assertEquals(i, stored.get(i).getIndex());
			assertEquals(names[i], text(row(list, R.id.lTemplates, i), R.id.tName));
		}
	}
}
