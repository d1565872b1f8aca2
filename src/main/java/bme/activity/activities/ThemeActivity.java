/*
 * Applies the chosen theme and loads its colors before the superclass onCreate, so the theme is in
 * place before the activity creates its views. Also collapses an expanded bottom sheet found by
 * id, returning true only when it actually collapsed one.
 */
package bme.activity.activities;

import android.os.Bundle;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.LinearLayout;

import biz.velrilix.budgetlib.R;

import bme.ui.menu.MenuView;
import bme.ui.view.BZAppColors;

public class ThemeActivity extends PermissionableActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must precede super.onCreate; the theme returned is the one whose colors are then loaded.
        int theme = MenuView.setTheme(this);
        BZAppColors.loadThemeColors(this, theme);

        super.onCreate(savedInstanceState);
    }

    /**
     * Looks up the sheet in the activity's layout; false when no such view exists.
     */
    public boolean hideBottomSheet(AppCompatActivity activity) {
        LinearLayout bottomSheet = (LinearLayout) activity.findViewById(R.id.layout_bottom_sheet);
        return hideBottomSheet(bottomSheet);
    }

    /**
     * Looks up the sheet under the given view; a null view gives false.
     */
    public boolean hideBottomSheet(View view) {
        if (view != null) {
            LinearLayout bottomSheet = (LinearLayout) view.findViewById(R.id.layout_bottom_sheet);
            return hideBottomSheet(bottomSheet);
        }

        return false;
    }

    private boolean hideBottomSheet(LinearLayout bottomSheet) {
        if (bottomSheet != null) {
            BottomSheetBehavior bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);
            // Only an expanded sheet is collapsed; a sheet in any other state is left alone and
            // false is returned.
            if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                return true;
            }
            return false;
        }
        return false;
    }
}
