/*
 * Adds a service submenu whose items compact the database, rebuild its indexes or list table
 * statistics. The two database commands first ask for confirmation in a dialog. When the user
 * confirms, a progress dialog owned by the RetainActivity is started and the SQL runs on a
 * SQLCommandThread. The statistics item opens a flat directory listing instead.
 */
package bme.ui.menu;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;

import biz.velrilix.budgetlib.R;

import bme.activity.activities.RetainActivity;
import bme.activity.dialogs.ProgressDialogHandler;
import bme.database.sqlstatistics.TableStatistics;
import bme.service.database.SQLCommandThread;

public class MenuService
{
	/**
	 * In compact mode the submenu header gets only the with-text flag, so it is not forced onto
	 * the action bar. Otherwise it is always shown.
	 */
	public static void onCreateOptionsMenu(Context context, Menu menu, int order, boolean compact)
	{
		SubMenu submenu = menu.addSubMenu(0, 0, order, R.string.menu_service);
		if (compact)
		{
			MenuItemCompat.setShowAsAction(submenu.getItem(), MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);		
			MenuHelper.setSubmenuIcon(context, submenu);			
		}	
		else 
		{
			MenuItemCompat.setShowAsAction(submenu.getItem(), MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
		}

		// The orders 10, 10 and 15 place reindex after the other two items. Items that share order
		// 10 keep the order in which they are added.
		MenuItemCompat.setShowAsAction(submenu.add(0, R.string.menu_service_statistics, 10,  R.string.menu_service_statistics), MenuItemCompat.SHOW_AS_ACTION_IF_ROOM | MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
		MenuItemCompat.setShowAsAction(submenu.add(0, R.string.menu_service_shrink_database, 10, R.string.menu_service_shrink_database), MenuItemCompat.SHOW_AS_ACTION_IF_ROOM | MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
		MenuItemCompat.setShowAsAction(submenu.add(0, R.string.menu_service_reindex_database, 15, R.string.menu_service_reindex_database), MenuItemCompat.SHOW_AS_ACTION_IF_ROOM | MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
	}
	
	public static boolean onOptionsItemSelected(final RetainActivity activity, MenuItem item)
	{
		boolean result = true;
		int itemId = item.getItemId();
		if (itemId == R.string.menu_service_shrink_database)
		{
			runServiceCommandUI(activity, itemId, "VACUUM");
		}
		else if (itemId == R.string.menu_service_reindex_database)
		{
			runServiceCommandUI(activity, itemId, "REINDEX");
		}	
		else if (itemId == R.string.menu_service_statistics)
		{
			MenuDirectories.openFlatDirectory(activity, TableStatistics.class);
		}	
		return result; 
	}

	/**
	 * The dialog's negative button does nothing. Only the positive button starts the work, so the
	 * SQL command never runs without confirmation.
	 */
	private static void runServiceCommandUI(final RetainActivity activity, final int titleId, final String sqlCommand)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.dialog_confirm);
		builder.setMessage(R.string.dialog_confirm_service);
		builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
		{
		   public void onClick(DialogInterface dialog, int which)
		   {
			   // The handler comes from the RetainActivity and is set up completely before the
			   // thread starts. It stays indeterminate because the command reports no progress,
			   // and its message is the menu item's title.
			   ProgressDialogHandler progressDialogHandler = activity.getProgressDialogHandler();  
			   progressDialogHandler.setActivity(activity);
			   progressDialogHandler.setDialogIndeterminate(true);				   
			   progressDialogHandler.setDialogMessage(activity.getString(titleId));
			   progressDialogHandler.startProgressDialog();	   
			   
			   new SQLCommandThread(activity, progressDialogHandler, sqlCommand).start();
		   }
		});
		builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which){/* do nothing */}
		});
		builder.create().show();
	}	

}
