/*
 * Builds the help submenu of an options menu and carries out the chosen help action. The actions
 * are an in-app help popup anchored to a view, manual or question pages opened in a browser, the
 * getting-started or what's-new popup, or an email to the developer. Menu item ids are string
 * resource ids, so onCreateOptionsMenu and onOptionsItemSelected must use the same constants for a
 * selection to be recognised. onOptionsItemSelected finds the popup anchor either from a given
 * view id or from the topmost visible row or pager view of the current screen.
 */
package bme.ui.menu;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import biz.velrilix.budgetlib.R;

import bme.activity.activities.BaseReportActivity;
import bme.activity.activities.RetainActivity;
import bme.activity.viewsbase.ExportablePagerView;
import bme.activity.viewslist.ExpandablePagerView;
import bme.activity.viewsreportbase.ReportPagerView;
import bme.ui.changes.ChangesPopupWindow;
import bme.ui.help.HelpContacts;
import bme.ui.help.HelpPopupWindow;

public class MenuHelp {

	/**
	 * Adds the submenu at startOrder with child items ordered 10 to 60. The parent item always
	 * stays in the overflow, while its children may show as actions. The in-app help item, at
	 * order 30, is added only when isMenu is true, so without it this menu never offers the help
	 * popup.
	 */
	public static void onCreateOptionsMenu(Context context, Menu menu, int startOrder, boolean isMenu) {
		SubMenu subMenu = menu.addSubMenu(0, 0, startOrder, R.string.context_menu_group_help);
		
		MenuItemCompat.setShowAsAction(subMenu.getItem(), MenuItemCompat.SHOW_AS_ACTION_NEVER);
		MenuHelper.setSubmenuIcon(context, subMenu);

		MenuItemCompat.setShowAsAction(subMenu.add(0, R.string.context_menu_getting_started, 10, R.string.context_menu_getting_started), MenuItemCompat.SHOW_AS_ACTION_IF_ROOM | MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
		MenuItemCompat.setShowAsAction(subMenu.add(0, R.string.context_menu_whats_new, 20, R.string.context_menu_whats_new), MenuItemCompat.SHOW_AS_ACTION_IF_ROOM | MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
		
		if(isMenu){
			MenuItemCompat.setShowAsAction(subMenu.add(0, R.string.context_menu_help, 30, R.string.context_menu_help), MenuItemCompat.SHOW_AS_ACTION_IF_ROOM | MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
		}
		MenuItemCompat.setShowAsAction(subMenu.add(0, R.string.context_menu_manual, 40, R.string.context_menu_manual), MenuItemCompat.SHOW_AS_ACTION_IF_ROOM | MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
		MenuItemCompat.setShowAsAction(subMenu.add(0, R.string.context_menu_support, 50, R.string.context_menu_support), MenuItemCompat.SHOW_AS_ACTION_IF_ROOM | MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
		MenuItemCompat.setShowAsAction(subMenu.add(0, R.string.menu_contacts_developers_question, 60, R.string.menu_contacts_developers_question), MenuItemCompat.SHOW_AS_ACTION_IF_ROOM | MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
	}
	
	/**
	 * Picks the popup anchor by activity type: report activities ask their current pager view, and
	 * list activities use the list's first on-screen child. Any other activity, or a pager view of
	 * neither checked type, leaves the result null.
	 */
	private static ViewGroup getFirstVisibleView(final Activity activity){
		ViewGroup firstVisibleView = null;
		
		final boolean isReportActivity = BaseReportActivity.class.isAssignableFrom(activity.getClass());
		if(isReportActivity){
			final BaseReportActivity baseReport = (BaseReportActivity) activity;
			final ExportablePagerView currentView = baseReport.getCurrentView();
			if(ReportPagerView.class.isAssignableFrom(currentView.getClass())){
				firstVisibleView = currentView.getFirstVisibleView();
				
			} else if(ExpandablePagerView.class.isAssignableFrom(currentView.getClass())){
				
				firstVisibleView = currentView.getFirstVisibleView();
			}
			
		} else if(ListActivity.class.isAssignableFrom(activity.getClass())){
			ListActivity listActivity = (ListActivity)activity;
			// получим верхнюю видимую строку
	    	final ListView listView = listActivity.getListView();
	    	// getChildAt(0) is the topmost row currently on screen, not the adapter's first item;
	    	// it is null when no rows are shown, and the cast expects rows to be ViewGroup
	    	// layouts.
	    	final View topView = listView.getChildAt(0);
	    	
	    	firstVisibleView = (ViewGroup) topView;
		}
		
		
		return firstVisibleView;
	}
	
	/**
	 * Returns true only for one of the six help ids; any other id falls through with false, so the
	 * caller can pass the item on to another handler.
	 */
	public static boolean onOptionsItemSelected(Activity activity, int rootViewId, MenuItem item){
		boolean onOptionsItemSelected = false;
		
		final int id = item.getItemId();
		
		if(id == R.string.context_menu_help){
			final ViewGroup firstVisibleView;
			// A positive rootViewId names the anchor view directly; zero or a negative value falls
			// back to the first visible row or pager view of the activity.
			if(rootViewId > 0){
				firstVisibleView = (ViewGroup) activity.findViewById(rootViewId);
				
			} else {
				firstVisibleView = getFirstVisibleView(activity);
			}
			
			new HelpPopupWindow(activity).show(firstVisibleView);
			onOptionsItemSelected = true;
			
		} else if(id == R.string.context_menu_manual){
			showManual(activity);
			onOptionsItemSelected = true;
			
		} else if(id == R.string.context_menu_support){
			showSuport(activity);
			onOptionsItemSelected = true;
			
		} else if(id == R.string.context_menu_getting_started){
			showGettingStarted(activity);
			onOptionsItemSelected = true;
			
		} else if(id == R.string.context_menu_whats_new){
			showLastChanges(activity);
			onOptionsItemSelected = true;
			
		} else if(id == R.string.menu_contacts_developers_question){
			createEmailToDeveloper(activity, id);
			onOptionsItemSelected = true;
			
		}
		
		return onOptionsItemSelected;
	}
	
	/**
	 * Opens the URL held in a string resource with an ACTION_VIEW intent; showManual and
	 * showSuport do the same with other resources. startActivity throws if no app on the device
	 * can handle the link.
	 */
	public static void showManualVersions(final Context activity) {
		final Resources resources = activity.getResources();
		final String urlToLoad = resources.getString(R.string.helplink_manual_versions);
		final Intent intentToLoad = new Intent(Intent.ACTION_VIEW, Uri.parse(urlToLoad));
		activity.startActivity(intentToLoad);
	}
	
	private static void showManual(final Context activity) {
		final Resources resources = activity.getResources();
		final String urlToLoad = resources.getString(R.string.helplink_manual);
		final Intent intentToLoad = new Intent(Intent.ACTION_VIEW, Uri.parse(urlToLoad));
		activity.startActivity(intentToLoad);
	}
	
	private static void showSuport(final Context activity) {
		final Resources resources = activity.getResources();
		final String urlToLoad = resources.getString(R.string.helplink_qa);
		final Intent intentToLoad = new Intent(Intent.ACTION_VIEW, Uri.parse(urlToLoad));
		activity.startActivity(intentToLoad);
	}
	
	private static void showGettingStarted(final Activity activity) {
		// Both popups share one window class; only the flag passed to showPopup differs, true here
		// and false in showLastChanges.
		final ChangesPopupWindow changesPopupWindow = new ChangesPopupWindow(activity);
		changesPopupWindow.showPopup(true);
	}

	private static void showLastChanges(final Activity activity) {
		final ChangesPopupWindow changesPopupWindow = new ChangesPopupWindow(activity);
		changesPopupWindow.showPopup(false);
	}
	
	/**
	 * Opens a chooser titled with the string resource passed as title, addressed to the developer
	 * contact. The subject is the package name, a space and the version name, for example
	 * "com.example.app 2.3". If the package lookup fails, the stack trace is printed and the
	 * version part stays empty, leaving the package name with a trailing space.
	 */
	private static void createEmailToDeveloper(Context context, int title) {
		final Intent intent = new Intent(Intent.ACTION_SEND);
		
		String version = "";
		try {
			final PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			version = packageInfo.versionName;
			
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
        intent.setType("plain/text");
	    intent.putExtra(Intent.EXTRA_EMAIL, new String[] { HelpContacts.DEVELOPER_EMAIL });
		intent.putExtra(Intent.EXTRA_SUBJECT, context.getPackageName()+" "+version);
		
		final Intent intentChooser = Intent.createChooser(intent, context.getText(title));
		context.startActivity(intentChooser);
    }
	
	/**
	 * Works like the two-argument form but also fills the message body with emailtext.
	 */
	public static void createEmailToDeveloper(Context context, int title, String emailtext) {
		final Intent intent = new Intent(Intent.ACTION_SEND);
		
		String version = "";
		try {
			final PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			version = packageInfo.versionName;
			
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
        intent.setType("plain/text");
	    intent.putExtra(Intent.EXTRA_EMAIL, new String[] { HelpContacts.DEVELOPER_EMAIL });
		intent.putExtra(Intent.EXTRA_SUBJECT, context.getPackageName()+" "+version);
		intent.putExtra(Intent.EXTRA_TEXT, emailtext);
		
		final Intent intentChooser = Intent.createChooser(intent, context.getText(title));
		context.startActivity(intentChooser);
    }
	
	// setup help button
	public static void setupButton(final Context context, final View view, final int buttonId) {
		// A click handler is registered only when the button exists in view. It acts only if the
		// context is a RetainActivity and the id is R.id.buttonHelp, in which case it opens the
		// online manual; any other id does nothing.
		final Button button = (Button) view.findViewById(buttonId);
		if(button != null){
			button.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(RetainActivity.class.isAssignableFrom(context.getClass())){
						if(buttonId == R.id.buttonHelp){
							showManual(context);
						}
					}
				}
			});
		}
	}
}
