/*
 * Stores a light or dark theme choice in private SharedPreferences, applies it to a Context and
 * offers a View submenu to switch between the two. Picking a theme saves it and then restarts the
 * current activity, so the new activity applies the stored theme when it calls setTheme.
 */
package bme.ui.menu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;

import biz.velrilix.budgetlib.R;

public class MenuView
{
    /**
     * Theme codes stored in preferences. With no stored value, getTheme returns THEME_LIGHT.
     */
    public static int THEME_LIGHT = 1;
    public static int THEME_DARK = 2;
    
    private static String PREFERENCES_NAME = "theme";
    private static String PREFERENCES_THEME = "theme";
    
    public static int getTheme(Context context)
    {
    	SharedPreferences settings = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    	return settings.getInt(PREFERENCES_THEME, THEME_LIGHT);
    }

    private static void saveTheme(Context context, int theme)
    {
    	SharedPreferences.Editor editor = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit();
    	editor.putInt(PREFERENCES_THEME, theme);
	    // commit writes synchronously, so the activity started right after this reads the new
	    // value.
	    editor.commit();
    }

    /**
     * Applies the stored theme and returns its code. Any value other than THEME_DARK, including
     * unknown codes, falls back to the light style. The call must happen before the activity
     * inflates its views, or they keep the old theme.
     */
    public static int setTheme(Context context)
    {
    	int theme = MenuView.getTheme(context);
    	
    	if (theme == THEME_DARK) context.setTheme(R.style.BudgetBlitzTheme);
    	else 	                 context.setTheme(R.style.BudgetBlitzTheme_Light);
    	
    	return theme;
    }

	/**
	 * Starts a new instance of the same activity class and finishes the current one. The new
	 * Intent carries no extras from the original.
	 */
	public static void refreshActvity(Activity activity)
	{
        Intent intent = new Intent(activity, activity.getClass());
        activity.startActivity(intent);
        activity.finish();		
	}

	public static void onCreateOptionsMenu(Context context, Menu menu, int order)
	{
		SubMenu submenu = menu.addSubMenu(0, 0, order, R.string.menu_group_view);
		// The View submenu is never placed on the action bar, so it stays in the overflow menu.
		MenuItemCompat.setShowAsAction(submenu.getItem(), MenuItemCompat.SHOW_AS_ACTION_NEVER);
		MenuHelper.setSubmenuIcon(context, submenu);
		
		MenuItemCompat.setShowAsAction(submenu.add(0, R.string.menu_group_view_light, 0, R.string.menu_group_view_light), MenuItemCompat.SHOW_AS_ACTION_IF_ROOM | MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
		MenuItemCompat.setShowAsAction(submenu.add(0, R.string.menu_group_view_dark, 0, R.string.menu_group_view_dark), MenuItemCompat.SHOW_AS_ACTION_IF_ROOM | MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
	}
	
	/**
	 * Returns false for items outside this submenu so the caller can pass them to other handlers.
	 */
	public static boolean onOptionsItemSelected(Activity activity, MenuItem item)
	{
		int itemId = item.getItemId();
		if (itemId == R.string.menu_group_view_light) 
		{
			saveTheme(activity, THEME_LIGHT);
			refreshActvity(activity);
		}
		else if (itemId == R.string.menu_group_view_dark) 
		{
			saveTheme(activity, THEME_DARK);
			refreshActvity(activity);
		}
		else return false;
		return true;
	}
}
