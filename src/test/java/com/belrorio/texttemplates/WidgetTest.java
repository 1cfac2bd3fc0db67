/*
 * Checks the favourites home-screen widget against data written through the DAOs. The provider's
 * view chooses between the empty-state text and the list. The service's view factory builds one
 * row per favourite, and each row's fill-in intent carries the template text. The refresh button
 * rereads the data, and the open-app button starts the group list.
 */
package com.belrorio.texttemplates;

import static com.belrorio.texttemplates.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.res.Resources;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.belrorio.texttemplates.dao.TemplateDAO;
import com.belrorio.texttemplates.model.Group;
import com.belrorio.texttemplates.model.Template;
import com.belrorio.texttemplates.widget.FavoritesWidgetProvider;
import com.belrorio.texttemplates.widget.FavoritesWidgetService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

	@Before
	public void setUp() {
		reset();
	}

	private static void favorite(Template template) {
		TemplateDAO dao = new TemplateDAO(app());
		// Only templates passed through here appear in the widget; the test's "plain" template is
		// left out of the count of 3.
		dao.updateTemplate(1, template.getId(), "favorite");
		dao.close();
	}

	@Test
	public void favouritesListInGroupThenTemplateOrderAndShareTheirText() {
		Group later = group("Later", 1);
		Group first = group("First", 0);
		favorite(template(later, "b1", "text b1", 0));
		favorite(template(first, "a2", "text a2", 1));
		favorite(template(first, "a1", "text a1", 0));
		// Groups and templates are created out of index order (Later before First, a2 before a1),
		// so the expected a1, a2, b1 shows that rows follow group index and then template index,
		// not creation order.
		template(first, "plain", "not a favourite", 2);

		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app()));
		// Creates one widget of this provider and keeps its id; the factory below is asked for
		// that same id.
		int id = widgets.createWidgets(FavoritesWidgetProvider.class, R.layout.widget_list_favorites, 1)[0];
		View widget = widgets.getViewFor(id);
		assertEquals(View.GONE, widget.findViewById(R.id.tEmptyList).getVisibility());
		assertEquals(View.VISIBLE, widget.findViewById(R.id.lFavorites).getVisibility());

		RemoteViewsService.RemoteViewsFactory factory = Robolectric.setupService(FavoritesWidgetService.class)
				.onGetViewFactory(new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
		// The host calls onCreate before asking for rows, and getCount is only checked after it.
		factory.onCreate();
		assertEquals(3, factory.getCount());
		String[] names = {"a1", "a2", "b1"};
		for (int i = 0; i < names.length; i++) {
			View row = factory.getViewAt(i).apply(app(), null);
			assertEquals(names[i], text(row, R.id.tName));
			assertEquals("text " + names[i], text(row, R.id.tText));
		}
		// The host's list marks each row as a collection child, which is what applies fill-in intents.
		RemoteViews firstRow = factory.getViewAt(0);
		firstRow.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
		View row = firstRow.apply(app(), null);
		// The fill-in tag id isn't public, so it is looked up by name among the platform's ids.
		int fillInTag = Resources.getSystem().getIdentifier("fillInIntent", "id", "android");
		RemoteViews.RemoteResponse response = (RemoteViews.RemoteResponse) row.findViewById(R.id.vFavorite).getTag(fillInTag);
		// The intent's EXTRA_TEXT is the template's text, not its name.
		assertEquals("text a1", response.getLaunchOptions(row).first.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void emptyStateRefreshAndOpenAppButtons() {
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app()));
		int id = widgets.createWidgets(FavoritesWidgetProvider.class, R.layout.widget_list_favorites, 1)[0];
		View widget = widgets.getViewFor(id);
		// With no favourites yet, only the empty-state text shows.
		assertEquals(View.VISIBLE, widget.findViewById(R.id.tEmptyList).getVisibility());
		assertEquals(View.GONE, widget.findViewById(R.id.lFavorites).getVisibility());

		favorite(template(group("Home", 0), "Hi", "Hello", 0));
		// The favourite was added after the widget was drawn, so the list only shows it once the
		// refresh button has been clicked and the looper has run.
		widget.findViewById(R.id.vRefreshList).performClick();
		idle();
		// The widget view is read again so that the checks see the refreshed layout.
		widget = widgets.getViewFor(id);
		assertEquals(View.GONE, widget.findViewById(R.id.tEmptyList).getVisibility());
		assertEquals(View.VISIBLE, widget.findViewById(R.id.lFavorites).getVisibility());

		widget.findViewById(R.id.vOpenApp).performClick();
		idle();
		assertEquals(ListGroupsActivity.class.getName(), nextStarted().getComponent().getClassName());
	}
}
