/*
 * Configures the one-cell actual income and outcome home-screen widget on top of WidgetUpdater by
 * supplying its provider class, settings name, layout resource and font sizes. Exactly one of the
 * balance or turnover layouts is shown, chosen by the provider's show-balance setting. The
 * new-transaction button is drawn as a plus glyph bitmap tinted from the transaction type value.
 */
package bme.service.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.RemoteViews;

import biz.velrilix.budgetlib.R;

import bme.ui.view.BZAppColors;

/**
 * Widget implementation for actual income and outcome 1 cell.
 */
public class WidgetUpdater1Cell extends WidgetUpdater {

    public WidgetUpdater1Cell(Context context) {
        super(context);
    }

    @Override
    protected Class<?> getWidgetClass() {
        return Actual1CellWidgetProvider.class;
    }

    @Override
    protected String getSettingsName() {
        return "WidgetActual1Cell";
    }

    @Override
    protected boolean getShowIncomeOutcomeIconsOnly() {
        return true;
    }

    /**
     * Balance and turnovers are mutually exclusive here; isLayoutVisible below encodes the same
     * choice, so a change to one rule must be made in the other too.
     */
    @Override
    protected void setLayoutsVisibility(RemoteViews views, WidgetSettingsProvider provider) {
        if (provider.getShowBalance()) {
            // show balance
            views.setViewVisibility(
                    R.id.layout_balance,
                    View.VISIBLE);
            views.setViewVisibility(
                    R.id.layout_turnovers,
                    View.GONE);
        } else {
            // show turnover
            views.setViewVisibility(
                    R.id.layout_balance,
                    View.GONE);
            views.setViewVisibility(
                    R.id.layout_turnovers,
                    View.VISIBLE);
        }
    }

    @Override
    protected boolean isLayoutVisible(
            int layoutId,
            WidgetSettingsProvider provider) {
        // Since && binds tighter than ||, this is true only for layout_balance while balance is
        // shown or for layout_turnovers while it is not; any other layout id gives false.
        return layoutId == R.id.layout_balance && provider.getShowBalance()
                || layoutId == R.id.layout_turnovers && !provider.getShowBalance();
    }

    /**
     * A transActionType of 0 selects the secondary text color, and any other value is used
     * directly as the glyph color. The glyph size is the button font size minus dp: with 18 and dp
     * 4 it is drawn at 14.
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

        // When no bitmap could be made, the image is set to transparent so the view shows nothing
        // rather than keeping an earlier image.
        if (bitmap != null) {
            remoteViews.setImageViewBitmap(viewId, bitmap);
        } else {
            remoteViews.setImageViewResource(
                    viewId,
                    android.R.color.transparent);
        }

        // Set after both branches, so the button keeps its touch background even when no glyph was
        // drawn.
        remoteViews.setInt(
                viewId,
                "setBackgroundResource",
                BZAppColors.SELECTABLE_ITEM_BACKGROUND);
    }

    /**
     * Base size for the plus glyph before prepareNewTransactionButton subtracts dp.
     */
    @Override
    protected int getButtonsFontSize() {
        return 18;
    }

    @Override
    protected int getDefaultFontSize() {
        return 10;
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.widget_w1cell_actual_in_out;
    }
}
