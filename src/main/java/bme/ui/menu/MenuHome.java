/*
 * Adds an always-visible home action to an options menu and, when it is chosen, returns to
 * BudgetActivity. The intent flags reuse an existing BudgetActivity in the task and close the
 * activities above it, instead of stacking a new copy.
 */
package bme.ui.menu;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;

import biz.velrilix.budgetlib.BudgetActivity;
import biz.velrilix.budgetlib.R;

import bme.utils.android.BZTheme;

public class MenuHome {
	
	public static void onCreateOptionsMenu(Context context, Menu menu, int startOrder, boolean isMenu) {
		final MenuItem menuItem = menu.add(0, R.string.menu_home, startOrder, R.string.menu_home);
		
		MenuItemCompat.setShowAsAction(menuItem, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
		
		BZTheme.setIcon(menuItem, context, R.attr.ic_action_home, R.drawable.ic_action_home);
	}
	
	/**
	 * Returns true only for the home id, so the caller can pass other items on to further
	 * handlers.
	 */
	public static boolean onOptionsItemSelected(Context context, MenuItem item) {
		boolean onOptionsItemSelected = false;
		
		final int id = item.getItemId();
		if (id == R.string.menu_home) {
			onOptionsItemSelected = true;
			
			final Intent budgetIntent = new Intent(context, BudgetActivity.class);
			budgetIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			context.startActivity(budgetIntent);
		}

		return onOptionsItemSelected;
	}
}
