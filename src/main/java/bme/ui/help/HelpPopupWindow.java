/*
 * Shows a modal list popup of help entries anchored to a view group. Each show rebuilds the help
 * labels for the given group, and closing the popup hides them again.
 */
package bme.ui.help;

import android.content.Context;
import android.support.v7.widget.ListPopupWindow;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

public class HelpPopupWindow
{
	private Context mContext;
	private ListPopupWindow mPopupWindow;
	HelpItems mHelpItems;

    public HelpPopupWindow(Context context)
    {
    	mContext = context;
    	mPopupWindow = new ListPopupWindow(mContext);
    	mHelpItems = new HelpItems();
    }

    private void showPopup(ViewGroup targetView)
    {
        HelpAdapter adapter = new HelpAdapter(mContext, mHelpItems);
        mPopupWindow.setAnchorView(targetView);
        mPopupWindow.setModal(true);
        mPopupWindow.setAdapter(adapter);
        mPopupWindow.show();
        // The listener is attached after show(), but it still runs on the later dismissal, which
        // removes the labels created in show(ViewGroup).
        mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener()
		{
			@Override
			public void onDismiss()
			{
				mHelpItems.hideLabels();
			}
		});
    }
    
    public void show(ViewGroup targetView)
    {
		if (targetView != null)
		{
			// Items are cleared first so that labels from an earlier show do not pile up with the
			// new ones.
			mHelpItems.clear();
			mHelpItems.createLabels(targetView);
			showPopup(targetView);
		}
    }
    
    /**
     * The coordinate arguments are ignored, and targetView must be a ViewGroup or the cast throws
     * ClassCastException.
     */
    public void show(View targetView, int xMin, int yMin, int yMax)
    {
    	show((ViewGroup) targetView);
    }
}
