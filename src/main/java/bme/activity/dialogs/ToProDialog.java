/*
 * Shows an upgrade prompt and logs a "To Pro dialog" UI event to Google Analytics each time it
 * opens. The buy button opens the manual's versions page, and OK only dismisses the dialog.
 */
package bme.activity.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import biz.velrilix.budgetlib.R;

import bme.ui.menu.MenuHelp;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

public class ToProDialog
{
	public static void show(Context context)
	{
		trackEvent(context, "UI", "To Pro dialog", "", null);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.dialog_topro_title);
		builder.setMessage(R.string.dialog_topro_message);
		builder.setPositiveButton(R.string.dialog_topro_buy, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				// The anonymous listener captures the effectively final context parameter.
				MenuHelp.showManualVersions(context);
			}
		});
		builder.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	/**
	 * The value may be null, as it is in the call from show, where the label is also empty.
	 */
	private static void trackEvent(Context context, String category, String action, String label, Long value)
	{
		MapBuilder mapBuilder = MapBuilder.createEvent(category, action, label, value);
		EasyTracker easyTracker = EasyTracker.getInstance(context);
		easyTracker.send(mapBuilder.build());
	}
}
