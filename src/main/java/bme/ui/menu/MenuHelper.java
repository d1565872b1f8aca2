/*
 * On API levels below 21, replaces a submenu item's icon with a glyph drawn from a bundled font
 * asset and placed before its title. On newer levels the item is left unchanged.
 */
package bme.ui.menu;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.MenuItem;
import android.view.SubMenu;

import bme.ui.view.BZAppColors;
import bme.ui.view.BZTypefaceSpan;
import bme.utils.android.BZAssetManager;

public class MenuHelper {
	public static void setSubmenuIcon(Context context, SubMenu subMenu){
		if(Build.VERSION.SDK_INT < 21){
			final MenuItem item = subMenu.getItem();
			if(item != null){
				final Typeface typeface = BZAssetManager.createTypeface(context, "fonts/fontawesome-webfont.ttf");

		    	final String navigationRightIcon = "\uf105";

		    	final String title = item.getTitle().toString();
		    	// The glyph is followed by two spaces and the title, so "Help" becomes the glyph
		    	// then "  Help"; an empty title gets the glyph alone.
		    	final String newTitle = !title.isEmpty() ? navigationRightIcon+"  "+title : navigationRightIcon;
		    	final int start = 0;
		    	final int end = navigationRightIcon.length();
		    	
				Spannable spannable = new SpannableString(newTitle);
			    // Both spans cover only the glyph's chars [0, end), so the title text keeps its
			    // normal font and color.
			    spannable.setSpan(new BZTypefaceSpan(typeface), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			    spannable.setSpan(new ForegroundColorSpan(BZAppColors.PRIMARY_TEXT_COLOR), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			    
			    item.setTitle(spannable);
			    item.setIcon(null);
			}
		}
	}

}
