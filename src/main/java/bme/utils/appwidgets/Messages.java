package bme.utils.appwidgets;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import bme.activity.activities.BaseViewsActivity;
import bme.database.adapters.DatabaseHelper;
import bme.service.widget.Actual1CellWidgetProvider;
import bme.service.widget.Actual2CellWidgetProvider;
import bme.service.widget.WidgetProvider;

/**
 * Broadcasts that tell the home-screen widgets and the open report and list screens that the data
 * has changed.
 */
public class Messages {
    private static final Class<?>[] WIDGET_PROVIDERS = {
            WidgetProvider.class,
            Actual1CellWidgetProvider.class,
            Actual2CellWidgetProvider.class
    };

    /**
     * Asks every provider that has widgets on the home screen to update them.
     */
    public static void sendWidgetsUpdate(Context context) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        if (appWidgetManager == null) {
            return;
        }
        for (Class<?> provider : WIDGET_PROVIDERS) {
            ComponentName componentName = new ComponentName(context, provider);
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(componentName);
            if (appWidgetIds != null && appWidgetIds.length > 0) {
                Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                intent.setComponent(componentName);
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
                context.sendBroadcast(intent);
            }
        }
    }

    public static void sendWidgetsUpdate(DatabaseHelper databaseHelper) {
        sendWidgetsUpdate(databaseHelper.getContext());
    }

    /**
     * Open report and list screens reload their pages (BaseViewsActivity and BaseReportActivity
     * listen for this action).
     */
    public static void sendReportsRefresh(Context context) {
        Intent intent = new Intent(BaseViewsActivity.INTENT_REFRESH);
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    public static void sendReportsRefresh(DatabaseHelper databaseHelper) {
        sendReportsRefresh(databaseHelper.getContext());
    }
}
