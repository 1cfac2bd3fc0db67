/*
 * Hands the widget's list host a FavoritesViewsFactory built from the application context and the
 * request intent.
 */
package com.belrorio.texttemplates.widget;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class FavoritesWidgetService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new FavoritesViewsFactory(this.getApplicationContext(), intent);
    }
}
