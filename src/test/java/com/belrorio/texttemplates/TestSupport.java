package com.belrorio.texttemplates;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.android.billingclient.api.BillingClient;
import com.belrorio.texttemplates.dao.GroupDAO;
import com.belrorio.texttemplates.dao.TemplateDAO;
import com.belrorio.texttemplates.model.Group;
import com.belrorio.texttemplates.model.Template;
import com.belrorio.texttemplates.util.BackupHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

/** Data set-up and the user's taps, shared by the tests. */
final class TestSupport {

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Static state lives as long as the test JVM: each test starts from none. */
	static void reset() {
		BillingClient.setTestPurchase(null);
		ListGroupsActivity.sortingContext = false;
		ListGroupsActivity.groupToMove = null;
		ListGroupsActivity.groupToReorder = null;
		ListGroupsActivity.dataChanged = false;
		ListTemplatesActivity.sortingContext = false;
		ListTemplatesActivity.templateToMove = null;
		ListTemplatesActivity.templateToReorder = null;
		BackupHelper.dataChanged = false;
	}

	static Group group(String name, long index) {
		GroupDAO dao = new GroupDAO(app());
		Group group = dao.createGroup(name, "", "purple", index, "");
		dao.close();
		return group;
	}

	static Template template(Group group, String name, String text, long index) {
		TemplateDAO dao = new TemplateDAO(app());
		Template template = dao.createTemplate(name, "", "blue", text, "", "", "PHONE_NUMBER", -1, group.getId(), index, "", 0);
		dao.close();
		return template;
	}

	static List<Group> groups() {
		GroupDAO dao = new GroupDAO(app());
		List<Group> groups = dao.getAllGroups();
		dao.close();
		return groups;
	}

	static List<Template> templates(Group group) {
		TemplateDAO dao = new TemplateDAO(app());
		List<Template> templates = dao.getTemplatesOfGroup(group.getId());
		dao.close();
		return templates;
	}

	static <T extends Activity> ActivityController<T> open(Class<T> activityClass, Intent intent) {
		// setup() takes the activity through create, start and resume; the following idle runs
		// callbacks posted during those steps, such as the billing client's connection answer.
		ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
		idle();
		return controller;
	}

	static void idle() {
		ShadowLooper.idleMainLooper();
	}

	static Intent nextStarted() {
		// Takes the oldest recorded started intent off the queue, so two calls return two
		// different starts; null when nothing was started.
		return shadowOf(app()).getNextStartedActivity();
	}

	static void clickMenu(Activity activity, int itemId) {
		shadowOf(activity).clickMenuItem(itemId);
		idle();
	}

	/** A row's view as the list draws it, so its controls run the row's own code. */
	static View row(Activity activity, int listId, int position) {
		ListView list = activity.findViewById(listId);
		// A null convertView makes the adapter build a fresh row, separate from the one on screen,
		// but with the same listeners bound.
		return list.getAdapter().getView(position, null, list);
	}

	static void clickRow(Activity activity, int listId, int position, int viewId) {
		row(activity, listId, position).findViewById(viewId).performClick();
		idle();
	}

	static void tapItem(Activity activity, int listId, int position) {
		ListView list = activity.findViewById(listId);
		// No row view is passed, so the item listener has to work from the position and id alone.
		list.performItemClick(null, position, list.getAdapter().getItemId(position));
		idle();
	}

	static void longPressItem(Activity activity, int listId, int position) {
		ListView list = activity.findViewById(listId);
		// The listener is called directly, so the list must already have one set.
		list.getOnItemLongClickListener().onItemLongClick(list, null, position, list.getAdapter().getItemId(position));
		idle();
	}

	static AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** Picks an entry of the latest list dialog. */
	static void choose(int which) {
		// The position is also passed as the row id.
		dialog().getListView().performItemClick(null, which, which);
		idle();
	}

	static void confirm() {
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	static String text(Activity activity, int id) {
		// Searching from the decor view finds the id anywhere in the window, not only inside the
		// content layout.
		return text(activity.getWindow().getDecorView(), id);
	}

	static String text(android.app.Dialog dialog, int id) {
		return String.valueOf(((TextView) dialog.findViewById(id)).getText());
	}

	static String text(View view, int id) {
		return String.valueOf(((TextView) view.findViewById(id)).getText());
	}
}
