package bme.service.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;

/**
 * Provider of the 2-cell actual income and outcome widget, updated by WidgetUpdater2Cell.
 */
public class Actual2CellWidgetProvider extends BZActualWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        beforeUpdate(context, appWidgetIds);

        // As in the base provider, the update runs on its own thread.
        WidgetUpdater2Cell widgetUpdaterRunnable = new WidgetUpdater2Cell(context);
        new Thread(widgetUpdaterRunnable).start();

        afterUpdate(context, appWidgetIds);
    }
}
