/*
 * Updates app widgets by running a WidgetUpdater on a new thread, and writes log events before and
 * after when the "log_details_appwidget" log section is on.
 */
package bme.service.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;

import biz.velrilix.budgetlib.R;

import bme.database.sqlobjects.Event;
import bme.database.sqlobjects.Events;

import java.util.Arrays;

public class BZActualWidgetProvider extends AppWidgetProvider {

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
	  
	  beforeUpdate(context, appWidgetIds);    
	    		
	  WidgetUpdater widgetUpdaterRunnable = new WidgetUpdater(context);
	  // The update runs on its own thread, so the event from afterUpdate can be written before the
	  // update finishes.
	  new Thread(widgetUpdaterRunnable).start();
	  
	  afterUpdate(context, appWidgetIds);
  }
  
  /**
   * Protected so subclasses can replace the logging; the event text lists the widget ids.
   */
  protected void beforeUpdate(Context context, int[] appWidgetIds){
	  if (Events.getLogSection(context, "log_details_appwidget") == true){
		  Event.write(context, 
				  String.format(context.getString(R.string.events_widget_starting_service), Arrays.toString(appWidgetIds)),
				  Event.EVENT_APPWIDGET);
	  }
  }
  
  protected void afterUpdate(Context context, int[] appWidgetIds){
	  if (Events.getLogSection(context, "log_details_appwidget") == true){
		  Event.write(context, 
				  String.format(context.getString(R.string.events_widget_started_service), Arrays.toString(appWidgetIds)),
				  Event.EVENT_APPWIDGET);
	  }
  }
  	
}
