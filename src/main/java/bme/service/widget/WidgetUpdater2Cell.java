/*
 * Configures the two-cell actual income and outcome widget on top of WidgetUpdater with its own
 * provider class, settings name, layout and a default font size of 12. Layout visibility and the
 * button font size are not overridden, so they come from WidgetUpdater. The new-transaction button
 * uses the same plus glyph rendering as the one-cell variant.
 */
package bme.service.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.RemoteViews;

import biz.velrilix.budgetlib.R;

import bme.ui.view.BZAppColors;

/**
 * Widget implementation for actual income and outcome 2 cells.
 */
public class WidgetUpdater2Cell extends WidgetUpdater {

    public WidgetUpdater2Cell(Context context) {
        super(context);
    }

    @Override
    protected Class<?> getWidgetClass() {
        return Actual2CellWidgetProvider.class;
    }

    @Override
    protected String getSettingsName() {
        return "WidgetActual2Cell";
    }

    @Override
    protected boolean getShowIncomeOutcomeIconsOnly() {
        return true;
    }

    /**
     * Here getButtonsFontSize() is the inherited value, so the glyph size is that value minus dp;
     * a transActionType of 0 falls back to the secondary text color.
     */
    @Override
    protected void prepareNewTransactionButton(
            Context context,
            RemoteViews remoteViews,
            int viewId,
            int transActionType,
            int dp) {

        // "\uf055" is the plus-circle glyph of the icon font
        Bitmap bitmap = getFontBitmap(
                context,
                "\uf055",
                transActionType == 0 ?
                        BZAppColors.SECONDARY_TEXT_COLOR :
                        transActionType,
                getButtonsFontSize() - dp);

        if (bitmap != null) {
            remoteViews.setImageViewBitmap(viewId, bitmap);
        } else {
            remoteViews.setImageViewResource(
                    viewId,
                    android.R.color.transparent);
        }

        // Applied whether or not the bitmap was drawn, so the touch background stays in place.
        remoteViews.setInt(
                viewId,
                "setBackgroundResource",
                BZAppColors.SELECTABLE_ITEM_BACKGROUND);
    }

    @Override
    protected int getDefaultFontSize() {
        return 12;
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.widget_w2cell_actual_in_out;
    }
}
