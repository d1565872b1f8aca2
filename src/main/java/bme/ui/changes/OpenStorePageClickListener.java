/*
 * Click listener that opens the pro package's Google Play page through BZMarkets, using the
 * context held by the given ChangesPopupWindow.
 */
package bme.ui.changes;

import android.view.View;

import bme.ui.help.HelpContacts;
import bme.utils.android.BZMarkets;

class OpenStorePageClickListener implements View.OnClickListener
{

	final ChangesPopupWindow window;

	OpenStorePageClickListener(ChangesPopupWindow changesPopupWindow)
	{
		window = changesPopupWindow;
	}

	public void onClick(View view)
	{
			// The window's mContext is read at click time, not when the listener is built.
			BZMarkets.openUrlWithGooglePlay(window.mContext, "biz.velrilix.budgetpro", HelpContacts.GOOGLE_PLAY_PRO);
	}
}
