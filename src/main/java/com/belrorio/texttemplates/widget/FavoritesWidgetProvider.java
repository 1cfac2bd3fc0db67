/*
 * Drives the favorites home-screen widget: each update rebuilds every instance's RemoteViews,
 * binds the list to FavoritesWidgetService, shows an empty-state label instead of the list when
 * there are no favorites, and wires the open-app and refresh buttons back to this receiver as
 * broadcasts. onReceive routes those broadcasts, and updateWidgets gathers all instance ids and
 * reruns onUpdate, which ends by telling the host the list data changed so the factory reloads.
 */
package com.belrorio.texttemplates.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.RemoteViews;

import com.belrorio.texttemplates.ListGroupsActivity;
import com.belrorio.texttemplates.R;
import com.belrorio.texttemplates.dao.TemplateDAO;
import com.belrorio.texttemplates.model.Template;
import com.belrorio.texttemplates.util.Globals;

import java.util.List;

public class FavoritesWidgetProvider extends AppWidgetProvider {

    private TemplateDAO mTemplateDao;
    private List<Template> mListTemplates;

    @Override
    public void onReceive(Context context, Intent intent) {
        // The superclass first handles the standard widget broadcasts, such as updates that lead
        // to onUpdate; the custom actions below come on top of those.
        super.onReceive(context, intent);

        String intentAction = intent.getAction();
        if (intentAction != null) {
            if (intentAction.equals("com.belrorio.texttemplates.OPEN_APP")) {
                Globals.startGenericActivity(context, null, Intent.FLAG_ACTIVITY_NEW_TASK, ListGroupsActivity.class);
            } else if (intentAction.equals("com.belrorio.texttemplates.REFRESH_LIST")) {
                updateWidgets(context);
            }
        } else {
            // A broadcast with no action also refreshes every instance.
            updateWidgets(context);
        }
    }

    /**
     * Finds every placed instance of this widget and rebuilds them through onUpdate; any exception
     * is swallowed, so a failed refresh leaves the widgets as they were.
     */
    public void updateWidgets(Context context) {
        try {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, FavoritesWidgetProvider.class));

            onUpdate(context, appWidgetManager, appWidgetIds);
        } catch (Exception e) {
            // Do nothing
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        if (!Globals.isValidValue(appWidgetIds)) {
            return;
        }

        // The favorites are read here only to choose between the list and the empty label; the
        // rows themselves come from the factory.
        mTemplateDao = new TemplateDAO(context);
        mListTemplates = mTemplateDao.getFavorites();

        for (int i = 0; i < appWidgetIds.length; i++) {

            // Intent for the service that fills the favorites list
            Intent svcIntent = new Intent(context, FavoritesWidgetService.class);
            // Add the app widget ID to the intent extras.
            svcIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[i]);
            // Encoding the extras into the data URI makes each instance's intent differ under
            // Intent equality, which ignores extras, so the host keeps a separate adapter per
            // widget id.
            svcIntent.setData(Uri.parse(svcIntent.toUri(Intent.URI_INTENT_SCHEME)));
            RemoteViews widget = new RemoteViews(context.getPackageName(), R.layout.widget_list_favorites);

            widget.setRemoteAdapter(R.id.lFavorites, svcIntent);

            // Row taps share text: the factory's fill-in intent adds EXTRA_TEXT to this
            // ACTION_SEND template.
            Intent templateIntent = new Intent(Intent.ACTION_SEND);
            templateIntent.setType("text/plain");
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                    templateIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            widget.setPendingIntentTemplate(R.id.lFavorites, pendingIntent);

            boolean isEmpty = (mListTemplates == null) || (mListTemplates != null && mListTemplates.isEmpty());
            widget.setViewVisibility(R.id.tEmptyList, isEmpty ? View.VISIBLE : View.GONE);
            widget.setViewVisibility(R.id.lFavorites,  isEmpty ? View.GONE : View.VISIBLE);

            widget.setOnClickPendingIntent(R.id.vOpenApp, getPendingSelfIntent(context, "com.belrorio.texttemplates.OPEN_APP"));
            widget.setOnClickPendingIntent(R.id.vRefreshList, getPendingSelfIntent(context, "com.belrorio.texttemplates.REFRESH_LIST"));

            appWidgetManager.updateAppWidget(appWidgetIds[i], widget);
            // Makes the host call onDataSetChanged on the factory so the rows match the freshly
            // loaded list.
            appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds[i], R.id.lFavorites);
        }

        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    /**
     * Both buttons use request code 0, but their different actions keep the two PendingIntents
     * distinct; FLAG_UPDATE_CURRENT reuses an existing match.
     */
    protected PendingIntent getPendingSelfIntent(Context context, String action) {
        Intent intent = new Intent(context, FavoritesWidgetProvider.class);
        intent.setAction(action);
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
