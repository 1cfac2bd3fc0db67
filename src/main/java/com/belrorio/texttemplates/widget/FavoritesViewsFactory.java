/*
 * Builds the rows of the favorites list widget: when created it loads the favorite templates from
 * TemplateDAO, and the host then asks for the count and for one RemoteViews per position. Each row
 * shows the template's name and text, hiding either when empty, tints a circle indicator from the
 * template's color, and carries a fill-in intent holding the text to share. onDataSetChanged
 * reloads the list whenever the provider tells the host the data changed.
 */
package com.belrorio.texttemplates.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.belrorio.texttemplates.R;
import com.belrorio.texttemplates.dao.GroupDAO;
import com.belrorio.texttemplates.dao.TemplateDAO;
import com.belrorio.texttemplates.model.Template;
import com.belrorio.texttemplates.util.Globals;

import java.util.List;

public class FavoritesViewsFactory implements RemoteViewsService.RemoteViewsFactory {

    private Context context = null;
    private Resources res = null;
    /**
     * Taken from the launching intent; stays INVALID_APPWIDGET_ID when the extra is absent.
     */
    private int appWidgetId;
    private TemplateDAO mTemplateDao;
    private GroupDAO mGroupDao;
    private List<Template> mListFavorites;

    public FavoritesViewsFactory(Context context, Intent intent) {
        this.context = context;
        this.res = context.getResources();
        appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
    }

    @Override
    public void onCreate() {
        mTemplateDao = new TemplateDAO(context);
        mGroupDao = new GroupDAO(context);

        mListFavorites = mTemplateDao.getFavorites();
    }

    @Override
    public void onDestroy() {
        if (mListFavorites != null) {
            mListFavorites.clear();
        }
    }

    @Override
    public int getCount() {
        return mListFavorites.size();
    }

    @Override
    public RemoteViews getViewAt(int position) {
        RemoteViews row = new RemoteViews(context.getPackageName(), R.layout.widget_list_item_favorite);
        Template template =  mListFavorites.get(position);
        if (template != null) {
            row.setTextViewText(R.id.tName, template.getName());
            row.setViewVisibility(R.id.tName, Globals.isValidValue(template.getName()) ? View.VISIBLE : View.GONE);
            row.setTextViewText(R.id.tText, template.getText());
            row.setViewVisibility(R.id.tText, !Globals.isValidValue(template.getText()) ? View.GONE : View.VISIBLE);

            try {
                // The drawable is looked up by a name built from the color, e.g. color "red" gives
                // "red_500_circle_drawable"; any failure is only printed and the row keeps the
                // layout's own indicator background.
                row.setInt(R.id.vIndicator, "setBackgroundResource",
                        res.getIdentifier(template.getColor() + "_500_circle_drawable", "drawable", context.getPackageName()));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Only the extra text is set here; the host merges it into the ACTION_SEND template that
        // the provider attaches to the list.
        Intent fillInIntent = new Intent(Intent.ACTION_SEND);
        fillInIntent.setType("text/plain");
        fillInIntent.putExtra(Intent.EXTRA_TEXT, template.getText());
        row.setOnClickFillInIntent(R.id.vFavorite, fillInIntent);
        return row;
    }

    @Override
    public RemoteViews getLoadingView() {
        // Returning null lets the host show its default loading view.
        return null;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public void onDataSetChanged() {
        mListFavorites = mTemplateDao.getFavorites();
    }
}
