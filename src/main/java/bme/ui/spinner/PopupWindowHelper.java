package bme.ui.spinner;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import bme.ui.view.BZAppColors;

/**
 * Common setup for the drop-down popups of the spinners: background from the theme colors, size
 * rules and showing.
 */
public class PopupWindowHelper {

    /**
     * Share of the screen a size-limited popup may take.
     */
    private static final float MAX_WIDTH_FACTOR = 0.9f;
    private static final float MAX_HEIGHT_FACTOR = 0.66f;

    public static PopupWindow instaniatePopupWindow(Context context) {
        PopupWindow popupWindow = new PopupWindow(context);
        setBackground(context, popupWindow);
        // A touch outside closes the popup.
        popupWindow.setOutsideTouchable(true);
        return popupWindow;
    }

    /**
     * The theme's popup frame, or its plain popup color when the theme colors are not loaded.
     */
    public static void setBackground(Context context, PopupWindow popupWindow) {
        Drawable background = null;
        if (BZAppColors.POPUP_WINDOW_STYLE != 0) {
            background = ContextCompat.getDrawable(context, BZAppColors.POPUP_WINDOW_STYLE);
        }
        if (background == null) {
            background = new ColorDrawable(BZAppColors.POPUP_WINDOW_BACKGROUND_COLOR);
        }
        popupWindow.setBackgroundDrawable(background);
    }

    /**
     * The popup takes the size of its content.
     */
    public static void preparePopupLayout(PopupWindow popupWindow) {
        popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * The popup takes the width of its content and the measured height of the content, at most the
     * screen height.
     */
    public static void preparePopupHeight(PopupWindow popupWindow, View contentView) {
        popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        if (contentView == null) {
            popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            return;
        }
        contentView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        DisplayMetrics metrics = contentView.getResources().getDisplayMetrics();
        int height = contentView.getMeasuredHeight();
        if (height <= 0) {
            popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        } else {
            popupWindow.setHeight(Math.min(height, metrics.heightPixels));
        }
    }

    /**
     * Limits the popup to 90% of the screen width and two thirds of its height; smaller content
     * wraps.
     */
    public static void setMaximumSize(Context context, PopupWindow popupWindow, View view) {
        if (view == null) {
            preparePopupLayout(popupWindow);
            return;
        }
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int maxWidth = (int) (metrics.widthPixels * MAX_WIDTH_FACTOR);
        int maxHeight = (int) (metrics.heightPixels * MAX_HEIGHT_FACTOR);
        view.measure(View.MeasureSpec.makeMeasureSpec(maxWidth, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.UNSPECIFIED);
        popupWindow.setWidth(view.getMeasuredWidth() > maxWidth ? maxWidth : ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setHeight(view.getMeasuredHeight() > maxHeight ? maxHeight : ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Limits only the width, to 90% of the screen; the height follows the content.
     */
    public static void setMaximumWidth(Context context, PopupWindow popupWindow, View view) {
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        if (view == null) {
            popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            return;
        }
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int maxWidth = (int) (metrics.widthPixels * MAX_WIDTH_FACTOR);
        view.measure(View.MeasureSpec.makeMeasureSpec(maxWidth, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.UNSPECIFIED);
        popupWindow.setWidth(view.getMeasuredWidth() > maxWidth ? maxWidth : ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public static void showAsDropDown(PopupWindow popupWindow, View anchor, int xoff, int yoff) {
        popupWindow.showAsDropDown(anchor, xoff, yoff);
    }

    public static void showAtLocation(PopupWindow popupWindow, View parent, int x, int y, int gravity) {
        popupWindow.showAtLocation(parent, gravity, x, y);
    }
}
