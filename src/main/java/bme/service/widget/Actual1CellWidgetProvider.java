package bme.service.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;

/**
 * Provider of the 1-cell actual income and outcome widget, updated by WidgetUpdater1Cell.
 */
public class Actual1CellWidgetProvider extends BZActualWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        beforeUpdate(context, appWidgetIds);

        // As in the base provider, the update runs on its own thread.
        WidgetUpdater1Cell widgetUpdaterRunnable = new WidgetUpdater1Cell(context);
        new Thread(widgetUpdaterRunnable).start();

        afterUpdate(context, appWidgetIds);
    }
}
