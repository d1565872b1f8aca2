/*
 * Lets the user pick the app's display language from a submenu, stores the choice in private
 * shared preferences, and applies it by changing the locale in the Resources configuration.
 * setLocale(Context) reapplies a stored choice. Selecting an item either clears the choice
 * ("system") or, after a confirmation dialog, saves a new one; refreshActvity then recreates the
 * activity so its views reload under the new locale. The static mLocale field holds the last
 * parsed locale.
 */
package bme.ui.menu;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;

import biz.velrilix.budgetlib.R;

import bme.ui.help.HelpContacts;

import java.util.Locale;

public class MenuLocale{
	/**
	 * Offset between menu item ids and AVAILABLE_LOCALES indexes: item id = MENU_SHIFT + index, so
	 * "system" is id 10 and "ru" is id 12.
	 */
	private static final int MENU_SHIFT = 10;
	/**
	 * Entries are language codes, or a language and country joined by a hyphen. Index 0 must stay
	 * "system", since onOptionsItemSelected treats index 0 as clearing the stored choice.
	 */
	public static String[] AVAILABLE_LOCALES = {"system", "en", "ru", "fr", "es", "hu", "pt-br"};
	private static String PREFERENCES_NAME = "language";
	private static String PREFERENCES_LANG = "language";
	
	private static Locale mLocale;
	
	private static String getLanguage(Context context){
		final SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		// An empty string means no language has been chosen; both setLocale(Context) and
		// removeLocale test for it.
		return sharedPreferences.getString(PREFERENCES_LANG, "");
	}
	
	private static void saveLanguage(Context context, String language){
		final SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(PREFERENCES_LANG, language);
        // commit writes synchronously, so the choice is stored before the caller restarts the
        // activity.
        editor.commit();
	}
	
	private static void removeLanguage(Context context){
		final SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove(PREFERENCES_LANG);
        editor.commit();
	}
	
	/**
	 * Applies the stored language without saving it again. Returns false when nothing is stored or
	 * when the stored code already matches the current language.
	 */
	public static boolean setLocale(Context context){
		boolean setLocale = false;
		final String currentLanguage = getLanguage(context);
		
		if(!currentLanguage.isEmpty()){
			setLocale = setLocale(context, currentLanguage, false);
		}
		
		return setLocale;
    }
	
	private static Locale getLocale(String localeStr){
		// Splits on the hyphen: "pt-br" gives Locale("pt", "br"), while "en", or any string with
		// more than one hyphen, is used whole as the language.
		String[] localeParts = localeStr.split("-");

        String language = localeStr;
        String country = null;
        
        if(localeParts.length == 2){
            language = localeParts[0];
            country = localeParts[1];
        }

        if(country != null) {
            mLocale = new Locale(language, country);
            
        } else {
            mLocale = new Locale(language);
        }

        return mLocale;
	}
	
	/**
	 * Clears the preference and restores the system locale in the current configuration. Returning
	 * true makes the handler restart the activity.
	 */
	public static boolean removeLocale(Context context){
		boolean removeLocale = false;
		
		// если ранее устанавливался язык
		final String currentLanguage = getLanguage(context);
		if(!currentLanguage.isEmpty()){
			removeLanguage(context);
			final Resources resources = context.getResources();
			final Configuration configuration = resources.getConfiguration();
			// Puts the locale of the system Resources back in place of the one the app had set.
			configuration.locale = Resources.getSystem().getConfiguration().locale;
			resources.updateConfiguration(configuration, resources.getDisplayMetrics());
			removeLocale = true;
		}

		return removeLocale;
    }
	
	/**
	 * Applies lang only when the configuration's current language code differs from it, and
	 * returns true when it changed something; save also stores lang so setLocale(Context) can
	 * reapply it. Only the language code is compared, so "en" is skipped when English is active,
	 * while "pt-br" never equals "pt" and is applied every time.
	 */
	public static boolean setLocale(Context context, String lang, boolean save){
		boolean result = false;
		final Locale locale = getLocale(lang);
		
		final Resources resources = context.getResources();
		final DisplayMetrics displayMetrics = resources.getDisplayMetrics();
		final Configuration configuration = resources.getConfiguration();
		final String language = configuration.locale.getLanguage();
		
		if(!language.equals(lang)){
			configuration.locale = locale;
			resources.updateConfiguration(configuration, displayMetrics);
			if(save){
				saveLanguage(context, lang);
			}
			
			result = true;
		}
		
		return result;
    }
	
	public static void refreshActvity(Activity activity){
		// Starts a fresh instance of the same activity class and finishes this one, so layouts and
		// strings load again under the new configuration. The new intent carries no extras from
		// the old one.
		Intent intent = new Intent(activity, activity.getClass());
	    activity.startActivity(intent);
	    activity.finish();
	}
	
	public static void onCreateOptionsMenu(Context context, Menu menu, int startOrder) {
		SubMenu group = menu.addSubMenu(0, 0, startOrder, R.string.menu_group_language);
		
		MenuItemCompat.setShowAsAction(group.getItem(), MenuItemCompat.SHOW_AS_ACTION_NEVER);
		MenuHelper.setSubmenuIcon(context, group);
		
		// Each title uses the locale's name for itself: "ru" shows the language name in that
		// language, and "pt-br" adds the country name in brackets. "system" shows the current
		// default language code instead.
		for(int i = 0; i < AVAILABLE_LOCALES.length; i++){
			final String title;
			if(AVAILABLE_LOCALES[i].equals("system")){
				title = "System (" + Locale.getDefault().getLanguage() + ")";
				
			} else {
				final String availableLocale = AVAILABLE_LOCALES[i];
				final String[] localeParts = availableLocale.split("-");
				if(localeParts.length == 1){
					final Locale locale = new Locale(localeParts[0]);
			        title = locale.getDisplayLanguage(locale);
			        
				} else if(localeParts.length == 2){
					final Locale locale = new Locale(localeParts[0], localeParts[1]);
			        title = locale.getDisplayLanguage(locale) + " (" + locale.getDisplayCountry(locale) + ")" ;
			        
				} else {
					final Locale locale = new Locale(availableLocale);
			        title = locale.getDisplayLanguage(locale);
				}
			}
			
			MenuItem item = group.add(0, MENU_SHIFT + i, i, title );
			MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM | MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
	    }
		// Placed after every locale item by using AVAILABLE_LOCALES.length as its order.
		MenuItemCompat.setShowAsAction(group.add(0, R.string.menu_translate, AVAILABLE_LOCALES.length, R.string.menu_translate), MenuItemCompat.SHOW_AS_ACTION_IF_ROOM | MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
	}
	
	public static boolean onOptionsItemSelected(final Activity activity, MenuItem item){
		final int itemId = item.getItemId();
		// Locale items map back to their AVAILABLE_LOCALES index. An item that is not index 0, the
		// translate id, or an index from 1 to length-1 returns false so another handler can take
		// it.
		final int index = itemId - MENU_SHIFT;
		
		// The "system" entry clears the stored choice; the activity restarts only if a language
		// had been stored.
		if(index == 0){
			// remove locale
			if(removeLocale(activity)){
	    		refreshActvity(activity);
			}
			
		} else if(itemId == R.string.menu_translate){
			final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(HelpContacts.SITE_TRANSLATE));
		    activity.startActivity(intent);

		} else if(index > 0 && index < AVAILABLE_LOCALES.length){
			// show change language dialog
			final AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
			dialog.setTitle(R.string.dialog_confirm);
			dialog.setMessage(R.string.message_language_change);
			dialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
			    	// Saves the choice and restarts only if the locale actually changed; pressing
			    	// No just closes the dialog.
			    	if(setLocale(activity, AVAILABLE_LOCALES[index], true)){
			    		refreshActvity(activity);
			    	}
				}
			});
			dialog.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {				
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			AlertDialog ad = dialog.create();
			ad.show();
			
		} else {
			return false;
		}
		
		return true;
	}
}
