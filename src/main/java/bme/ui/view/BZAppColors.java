/*
 * Holds the app's theme-dependent colors, drawables and styles as static fields that other UI
 * classes read directly, along with helpers that derive colors. loadThemeColors fills the fields
 * from resources for the light or dark theme, so it must run before any reader uses them. Until it
 * does, every field is 0 except the three that have fixed initializers. Calling it again
 * overwrites the values in place. getLighterColor and getDarkerColor are pure functions of their
 * arguments, and getAccentColor resolves the accent attribute from a context's theme without
 * touching the fields.
 */
package bme.ui.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;

import bme.ui.menu.MenuView;
import bme.utils.android.BZTheme;

import eu.davidea.flipview.R;

/**
 * This class contains application-wide color definitions for the current theme
 */
public class BZAppColors
{
    // Public fields
    public static int THEME;
    /**
     * Drawable resource id taken from the context's theme attribute, set outside the theme
     * branches.
     */
    public static int SELECTABLE_ITEM_BACKGROUND_MATERIAL;
    /**
     * Drawable resource id chosen per theme branch from fixed holo drawables, unlike the
     * attribute-based value above.
     */
    public static int SELECTABLE_ITEM_BACKGROUND;
    /**
     * Per-theme factor: 1.0 for light and 0.4 for dark.
     */
    public static float DARK_FACTOR_FOR_DYNAMIC_COLORS;
    /**
     * Per-theme factor: 1.0 for light and 0.6 for dark.
     */
    public static float LIGHT_FACTOR_FOR_DYNAMIC_COLORS;
    public static int ITEM_MODIFIED_COLOR;
    public static int SECTION_CAPTION_COLOR;
    public static int LIST_ODD_ITEM_BACKGROUND_COLOR;
    public static int LIST_EVEN_ITEM_BACKGROUND_COLOR;
    public static int DROPDOWN_ODD_ITEM_BACKGROUND_COLOR;
    public static int DROPDOWN_EVEN_ITEM_BACKGROUND_COLOR;
    public static int SECTION_BACKGROUND_COLOR;
    public static int WIDGET_SETTINGS_COLOR;
    public static int WINDOW_BACKGROUND_COLOR;
    public static int BOTTOM_SHEET_BACKGROUND_COLOR;
    public static int POPUP_WINDOW_BACKGROUND_COLOR;
    /**
     * Holds a platform frame drawable id, not a style resource, chosen per theme.
     */
    public static int POPUP_WINDOW_STYLE;
    public static int POPUP_WINDOW_STYLE_API_10;

    public static int SECONDARY_TEXT_COLOR;
    public static int PRIMARY_TEXT_COLOR;
    public static int SECONDARY_PLAN_TEXT_COLOR;
    public static int PRIMARY_PLAN_TEXT_COLOR;
    public static int FOREIGN_TEXT_COLOR;
    /**
     * Fixed at class load and never reassigned by loadThemeColors, so it is the same in both
     * themes and is already valid before any theme is loaded.
     */
    public static int NEGATIVE_AMOUNT_COLOR = Color.rgb(0xCC, 0x33, 0x00);
    public static int POSITIVE_AMOUNT_COLOR;

    public static int INCOME_TEXT_COLOR;
    public static int OUTCOME_TEXT_COLOR;
    public static int ELIMINABLE_TEXT_COLOR;
    public static int ELIMINABLE_ICON_COLOR;
    public static int POSITIVE_TOTAL_TEXT_COLOR;
    public static int NEGATIVE_TOTAL_TEXT_COLOR;

    public static int LINK_ACTIVE_COLOR;
    /**
     * This and the next warning color are constant across themes and are not touched when a theme
     * loads.
     */
    public static int LINK_WARNING_DELETE_NO_ACTION = Color.rgb(0xFF, 0x44, 0x44);
    public static int LINK_WARNING_DELETE_CASCADE = Color.rgb(0xFF, 0x87, 0x00);
    public static int WEEKEND_CALENDAR_COLOR;

    public static int BACKGROUND_BAR_COLOR_INCOME;
    public static int BACKGROUND_BAR_COLOR_OUTCOME;
    public static int BACKGROUND_BAR_COLOR_ELIMINABLE;
    public static int BACKGROUND_BAR_COLOR_OUTCOME_DEVIATION_POSITIVE;
    public static int BACKGROUND_BAR_COLOR_OUTCOME_DEVIATION_NEGATIVE;
    public static int BACKGROUND_BAR_COLOR_INCOME_DEVIATION_NEGATIVE;
    public static int BACKGROUND_BAR_COLOR_INCOME_DEVIATION_POSITIVE;

    /**
     * Alpha channel value from 0 to 255: 255 in the light theme and 64 in the dark theme.
     */
    public static int BACKGROUND_BAR_ALPHA;
    /**
     * Opacity as a fraction from 0 to 1, not a 0 to 255 alpha.
     */
    public static float ELIMINABLE_TEXT_OPACITY;

    public static int CALCULATOR_OPERATOR_COLOR;
    public static int CALCULATOR_ERASE;
    public static int CALCULATOR_OPERATOR_PLUSMINUS;

    public static int ACTION_BUTTON_COLOR;
    public static int DIALOG_ALERT_IMPORTANT_STYLE;
    public static int FLIPVIEW_BACKGROUND;

    /**
     * Load the colors for given theme to public fields
     * @param context Current context
     * @param theme One of the supported themes defined in {@link MenuView} Menu
     */
    public static void loadThemeColors(Context context, int theme)
    {
        // Colors are read either with Resources.getColor or with ContextCompat.getColor, and both
        // return a packed ARGB int ready to assign.
        final Resources resources = context.getResources();

        // THEME is recorded before the branch, so an argument matching neither theme is still
        // stored even though the color fields then keep their previous values.
        THEME = theme;
        // Resolved before the branch, so it follows the context's own theme attributes rather than
        // the theme argument.
        SELECTABLE_ITEM_BACKGROUND_MATERIAL = BZTheme.getResourceId(context, R.attr.selectableItemBackground, R.drawable.abc_item_background_holo_light);

        // Only THEME_LIGHT and THEME_DARK are handled. Any other value leaves all fields below
        // unchanged, either at 0 or at whatever an earlier call set.
        if (theme == MenuView.THEME_LIGHT)
        {
            SELECTABLE_ITEM_BACKGROUND = R.drawable.abc_item_background_holo_light;
            // Both factors are 1.0 in the light theme. The dark theme uses 0.6 and 0.4.
            LIGHT_FACTOR_FOR_DYNAMIC_COLORS = 1.0F;
            DARK_FACTOR_FOR_DYNAMIC_COLORS = 1.0F;
            // Odd and even rows get separate colors so alternating list and dropdown rows can be
            // shaded differently.
            LIST_ODD_ITEM_BACKGROUND_COLOR = resources.getColor(biz.velrilix.budgetlib.R.color.color_list_item_background_odd);
            LIST_EVEN_ITEM_BACKGROUND_COLOR = resources.getColor(biz.velrilix.budgetlib.R.color.color_list_item_background_even);
            DROPDOWN_ODD_ITEM_BACKGROUND_COLOR = resources.getColor(biz.velrilix.budgetlib.R.color.color_dropdown_item_background_odd);
            DROPDOWN_EVEN_ITEM_BACKGROUND_COLOR = resources.getColor(biz.velrilix.budgetlib.R.color.color_dropdown_item_background_even);
            SECTION_BACKGROUND_COLOR = resources.getColor(biz.velrilix.budgetlib.R.color.color_section_background_light);
            PRIMARY_TEXT_COLOR = resources.getColor(biz.velrilix.budgetlib.R.color.primary_text_color);
            SECONDARY_TEXT_COLOR = resources.getColor(biz.velrilix.budgetlib.R.color.secondary_text_color);
            PRIMARY_PLAN_TEXT_COLOR = ContextCompat.getColor(context, biz.velrilix.budgetlib.R.color.primary_plan_text_color);
            SECONDARY_PLAN_TEXT_COLOR = ContextCompat.getColor(context, biz.velrilix.budgetlib.R.color.secondary_plan_text_color);
            FOREIGN_TEXT_COLOR = ContextCompat.getColor(context, biz.velrilix.budgetlib.R.color.foreign_text_color);
            // Several fields below alias values assigned earlier in this branch, so
            // PRIMARY_TEXT_COLOR and SECONDARY_TEXT_COLOR must be loaded first. Moving these lines
            // above them would copy the previous theme's colors.
            POSITIVE_AMOUNT_COLOR = PRIMARY_TEXT_COLOR;
            INCOME_TEXT_COLOR = resources.getColor(biz.velrilix.budgetlib.R.color.color_amount_income);
            OUTCOME_TEXT_COLOR = resources.getColor(biz.velrilix.budgetlib.R.color.color_amount_outcome);
            // The eliminable icon color copies the eliminable text color, which in turn copies the
            // secondary text color, so all three match.
            ELIMINABLE_TEXT_COLOR = SECONDARY_TEXT_COLOR;
            ELIMINABLE_ICON_COLOR = ELIMINABLE_TEXT_COLOR;
            POSITIVE_TOTAL_TEXT_COLOR = SECONDARY_TEXT_COLOR;
            // Negative totals use the fixed NEGATIVE_AMOUNT_COLOR, which is the same in both
            // themes.
            NEGATIVE_TOTAL_TEXT_COLOR = NEGATIVE_AMOUNT_COLOR;
            LINK_ACTIVE_COLOR = resources.getColor(biz.velrilix.budgetlib.R.color.color_link_active);
            // A fully opaque alpha for the light theme. The dark branch uses 64, about 25 percent
            // (64/255).
            BACKGROUND_BAR_ALPHA = 255; //opaque
            BACKGROUND_BAR_COLOR_INCOME = resources.getColor(biz.velrilix.budgetlib.R.color.color_bar_background_income);
            BACKGROUND_BAR_COLOR_OUTCOME = resources.getColor(biz.velrilix.budgetlib.R.color.color_bar_background_outcome);
            BACKGROUND_BAR_COLOR_ELIMINABLE = resources.getColor(biz.velrilix.budgetlib.R.color.color_bar_background_eliminable);
            // Deviation bars reuse the two base bar colors: each negative deviation gets the
            // outcome color and each positive deviation gets the income color, whether the bar is
            // for income or outcome.
            BACKGROUND_BAR_COLOR_OUTCOME_DEVIATION_NEGATIVE = resources.getColor(biz.velrilix.budgetlib.R.color.color_bar_background_outcome);
            BACKGROUND_BAR_COLOR_OUTCOME_DEVIATION_POSITIVE = resources.getColor(biz.velrilix.budgetlib.R.color.color_bar_background_income);
            BACKGROUND_BAR_COLOR_INCOME_DEVIATION_NEGATIVE = resources.getColor(biz.velrilix.budgetlib.R.color.color_bar_background_outcome);
            BACKGROUND_BAR_COLOR_INCOME_DEVIATION_POSITIVE = resources.getColor(biz.velrilix.budgetlib.R.color.color_bar_background_income);
            // Item-modified and widget-settings colors share the same light accent color resource.
            ITEM_MODIFIED_COLOR = ContextCompat.getColor(context, R.color.accent_material_light);
            SECTION_CAPTION_COLOR = resources.getColor(biz.velrilix.budgetlib.R.color.color_subheader_text);
            WIDGET_SETTINGS_COLOR = ContextCompat.getColor(context, R.color.accent_material_light);
            WINDOW_BACKGROUND_COLOR = ContextCompat.getColor(context, biz.velrilix.budgetlib.R.color.window_background_color);
            BOTTOM_SHEET_BACKGROUND_COLOR = ContextCompat.getColor(context, biz.velrilix.budgetlib.R.color.bottom_sheet_background_color);
            POPUP_WINDOW_BACKGROUND_COLOR = ContextCompat.getColor(context, biz.velrilix.budgetlib.R.color.popup_window_background_color);
            WEEKEND_CALENDAR_COLOR = resources.getColor(biz.velrilix.budgetlib.R.color.color_calendar_weekend);
            CALCULATOR_OPERATOR_COLOR = resources.getColor(biz.velrilix.budgetlib.R.color.color_calculator_operator);
            CALCULATOR_ERASE = resources.getColor(biz.velrilix.budgetlib.R.color.color_calculator_erase);
            CALCULATOR_OPERATOR_PLUSMINUS = resources.getColor(biz.velrilix.budgetlib.R.color.color_calculator_plusminus);
            // Frame drawables come from the platform. The _API_10 field holds an alternative alert
            // frame.
            POPUP_WINDOW_STYLE = android.R.drawable.dialog_holo_light_frame;
            POPUP_WINDOW_STYLE_API_10 = android.R.drawable.alert_light_frame;
            ACTION_BUTTON_COLOR = ContextCompat.getColor(context, biz.velrilix.budgetlib.R.color.action_button_color);
            // Light theme opacity of 0.675. The dark theme uses 0.75.
            ELIMINABLE_TEXT_OPACITY = 0.675f;
            DIALOG_ALERT_IMPORTANT_STYLE = biz.velrilix.budgetlib.R.style.AlertDialogImportant_Light;
            // The flip view background uses the same color resource in both themes.
            FLIPVIEW_BACKGROUND = resources.getColor(biz.velrilix.budgetlib.R.color.color_flipview_default_background);
        }
        else if (theme == MenuView.THEME_DARK)
        {
            // The dark branch assigns every field the light branch assigns, using dark variants of
            // the resources, so switching themes overwrites each of these values.
            SELECTABLE_ITEM_BACKGROUND = R.drawable.abc_item_background_holo_dark;
            LIGHT_FACTOR_FOR_DYNAMIC_COLORS = 0.6F;
            DARK_FACTOR_FOR_DYNAMIC_COLORS = 0.4F;
            LIST_ODD_ITEM_BACKGROUND_COLOR = resources.getColor(biz.velrilix.budgetlib.R.color.color_list_item_background_odd_dark);
            LIST_EVEN_ITEM_BACKGROUND_COLOR = resources.getColor(biz.velrilix.budgetlib.R.color.color_list_item_background_even_dark);
            DROPDOWN_ODD_ITEM_BACKGROUND_COLOR = resources.getColor(biz.velrilix.budgetlib.R.color.color_dropdown_item_background_odd_dark);
            DROPDOWN_EVEN_ITEM_BACKGROUND_COLOR = resources.getColor(biz.velrilix.budgetlib.R.color.color_dropdown_item_background_even_dark);
            SECTION_BACKGROUND_COLOR = resources.getColor(biz.velrilix.budgetlib.R.color.color_section_background_dark);
            PRIMARY_TEXT_COLOR = resources.getColor(biz.velrilix.budgetlib.R.color.primary_text_color_dark);
            SECONDARY_TEXT_COLOR = resources.getColor(biz.velrilix.budgetlib.R.color.secondary_text_color_dark);

            PRIMARY_PLAN_TEXT_COLOR = ContextCompat.getColor(context, biz.velrilix.budgetlib.R.color.primary_plan_text_color_dark);
            SECONDARY_PLAN_TEXT_COLOR = ContextCompat.getColor(context, biz.velrilix.budgetlib.R.color.secondary_plan_text_color_dark);
            FOREIGN_TEXT_COLOR = ContextCompat.getColor(context, biz.velrilix.budgetlib.R.color.foreign_text_color_dark);

            // Same dependency as in the light branch: the aliases below must follow the text-color
            // assignments above them.
            POSITIVE_AMOUNT_COLOR = PRIMARY_TEXT_COLOR;
            INCOME_TEXT_COLOR = resources.getColor(biz.velrilix.budgetlib.R.color.color_amount_income_dark);
            OUTCOME_TEXT_COLOR = resources.getColor(biz.velrilix.budgetlib.R.color.color_amount_outcome_dark);
            ELIMINABLE_TEXT_COLOR = SECONDARY_TEXT_COLOR;
            ELIMINABLE_ICON_COLOR = ELIMINABLE_TEXT_COLOR;
            POSITIVE_TOTAL_TEXT_COLOR = SECONDARY_TEXT_COLOR;
            NEGATIVE_TOTAL_TEXT_COLOR = NEGATIVE_AMOUNT_COLOR;
            LINK_ACTIVE_COLOR = resources.getColor(biz.velrilix.budgetlib.R.color.color_link_active_dark);
            // Low alpha makes the dark theme's bars semi-transparent, so only about a quarter of
            // the bar color shows.
            BACKGROUND_BAR_ALPHA = 64; //semi-transparent
            BACKGROUND_BAR_COLOR_INCOME = resources.getColor(biz.velrilix.budgetlib.R.color.color_bar_background_income_dark);
            BACKGROUND_BAR_COLOR_OUTCOME = resources.getColor(biz.velrilix.budgetlib.R.color.color_bar_background_outcome_dark);
            BACKGROUND_BAR_COLOR_ELIMINABLE = resources.getColor(biz.velrilix.budgetlib.R.color.color_bar_background_eliminable_dark);
            // Same deviation mapping as the light theme, using the dark bar colors.
            BACKGROUND_BAR_COLOR_OUTCOME_DEVIATION_NEGATIVE = resources.getColor(biz.velrilix.budgetlib.R.color.color_bar_background_outcome_dark);
            BACKGROUND_BAR_COLOR_OUTCOME_DEVIATION_POSITIVE = resources.getColor(biz.velrilix.budgetlib.R.color.color_bar_background_income_dark);
            BACKGROUND_BAR_COLOR_INCOME_DEVIATION_NEGATIVE = resources.getColor(biz.velrilix.budgetlib.R.color.color_bar_background_outcome_dark);
            BACKGROUND_BAR_COLOR_INCOME_DEVIATION_POSITIVE = resources.getColor(biz.velrilix.budgetlib.R.color.color_bar_background_income_dark);
            ITEM_MODIFIED_COLOR = ContextCompat.getColor(context, R.color.accent_material_dark);
            SECTION_CAPTION_COLOR = resources.getColor(biz.velrilix.budgetlib.R.color.color_subheader_text_dark);
            WIDGET_SETTINGS_COLOR = ContextCompat.getColor(context, R.color.accent_material_dark);
            WINDOW_BACKGROUND_COLOR = ContextCompat.getColor(context, biz.velrilix.budgetlib.R.color.window_background_color_dark);
            BOTTOM_SHEET_BACKGROUND_COLOR = ContextCompat.getColor(context, biz.velrilix.budgetlib.R.color.bottom_sheet_background_color_dark);
            POPUP_WINDOW_BACKGROUND_COLOR = ContextCompat.getColor(context, biz.velrilix.budgetlib.R.color.popup_window_background_color_dark);
            WEEKEND_CALENDAR_COLOR = resources.getColor(biz.velrilix.budgetlib.R.color.color_calendar_weekend_dark);
            CALCULATOR_OPERATOR_COLOR = resources.getColor(biz.velrilix.budgetlib.R.color.color_calculator_operator_dark);
            CALCULATOR_ERASE = resources.getColor(biz.velrilix.budgetlib.R.color.color_calculator_erase_dark);
            CALCULATOR_OPERATOR_PLUSMINUS = resources.getColor(biz.velrilix.budgetlib.R.color.color_calculator_plusminus_dark);
            POPUP_WINDOW_STYLE = android.R.drawable.dialog_holo_dark_frame;
            POPUP_WINDOW_STYLE_API_10 = android.R.drawable.alert_dark_frame;
            ACTION_BUTTON_COLOR = ContextCompat.getColor(context, biz.velrilix.budgetlib.R.color.action_button_color_dark);
            // Dark theme opacity of 0.75, slightly less faded than the light theme's 0.675.
            ELIMINABLE_TEXT_OPACITY = 0.75f;
            DIALOG_ALERT_IMPORTANT_STYLE = biz.velrilix.budgetlib.R.style.AlertDialogImportant;
            FLIPVIEW_BACKGROUND = resources.getColor(biz.velrilix.budgetlib.R.color.color_flipview_default_background);
        }
    }

    /**
     * Get the accent color
     * @param context Current context
     * @return Accent color
     */
    @SuppressWarnings("deprecation")
    public static int getAccentColor(Context context)
    {
        // A new TypedValue's data is 0, so no explicit style resource is passed and colorAccent is
        // resolved only against the context's theme.
        final TypedValue typedValue = new TypedValue();
        int [] attr = {R.attr.colorAccent};
        final TypedArray array = context.obtainStyledAttributes(typedValue.data, attr);
        // Returns 0, which is transparent black, when the theme doesn't define the attribute.
        int accentColor = array.getColor(0, 0);
        // The TypedArray must be recycled after the color is read, which is why the value is
        // copied into a local first.
        array.recycle();
        return accentColor;
    }

    /**
     * Simple method for getting slightly lighter color
     * @param color Source color
     * @param factor Factor between 0.0 and 1.0
     * @return Lighter color
     */
    public static int getLighterColor(int color, float factor)
    {
        // Alpha is kept unchanged, and only the RGB channels are moved toward white.
        final int alpha = Color.alpha(color);
        final int red = Color.red(color);
        final int green = Color.green(color);
        final int blue = Color.blue(color);

        // The /255 and *255 cancel, so each channel becomes c*(1-f) + 255*f, truncated by the int
        // cast. For example, c=100 and f=0.6 give 40+153, about 193. f=0 leaves the channel
        // unchanged and f=1 gives 255.
        final int lighterRed = (int)((red * (1 - factor) / 255.0F + factor) * 255.0F);
        final int lighterGreen = (int)((green * (1 - factor) / 255.0F + factor) * 255.0F);
        final int lighterBlue = (int)((blue * (1 - factor) / 255.0F + factor) * 255.0F);

        // A factor from 0.0 to 1.0 keeps every channel within 0 to 255.
        return Color.argb(alpha, lighterRed, lighterGreen, lighterBlue);
    }

    /**
     * Simple method for getting slightly darker color
     * @param color Source color
     * @param factor Factor between 0.0 and 1.0
     * @return Darker color
     */
    public static int getDarkerColor(int color, float factor)
    {
        // Here the factor is the fraction of each channel kept, whereas in getLighterColor it is
        // the fraction moved toward white.
        final int alpha = Color.alpha(color);
        final int red = Color.red(color);
        final int green = Color.green(color);
        final int blue = Color.blue(color);

        // Each channel is scaled and truncated, so 200 with f=0.4 gives 80. f=1 leaves the color
        // unchanged and f=0 gives black with the original alpha. The max with 0 keeps a negative
        // factor from producing negative channels.
        return Color.argb(alpha, Math.max((int)(red * factor), 0), Math.max((int)(green * factor), 0), Math.max((int)(blue * factor), 0));
    }
}
