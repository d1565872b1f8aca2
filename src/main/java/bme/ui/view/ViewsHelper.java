/*
 * Static helpers that drive a floating action button and fill list-item views.
 * setActionButtonHideBehaviour attaches a scroll listener to a ListView or RecyclerView. That
 * listener records whether the button is shown or hidden in the button's tag and calls
 * setVisibility. setVisibility reads the animation preference and picks a move, scale or alpha
 * animation, falling back to a legacy alpha animation before API 14. The remaining methods look up
 * a child by id in an item view and set its text, color, alpha and visibility, hiding it with GONE
 * or an empty string when a value is zero, empty or equal to a reference value. Some of these
 * methods compare doubles against the ZERO tolerance and others compare exactly against 0.
 */
package bme.ui.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import bme.ui.preferences.BZAppPreferences;

import java.text.DecimalFormat;

/**
 * Holds no state of its own; the only per-button state lives in the action button's tag, and the
 * ListView listener keeps its own counters.
 */
public class ViewsHelper {
    /**
     * Animation types accepted by setVisibility(View, int, boolean); on API 14 and above any other
     * value makes that method do nothing.
     */
    public static final int ANIMATION_MOVE_DOWN = 1;
    public static final int ANIMATION_SCALE = 2;
    public static final int ANIMATION_ALPHA = 3;

    private static final float ACTION_BUTTON_VISIBLE = 1f;
    private static final float ACTION_BUTTON_HIDDEN = 0f;

    /**
     * Stored as an Integer in the action button's tag. A null tag is treated as visible: hiding
     * runs when the tag is null or VISIBLE, and showing runs only when it is HIDDEN, so the
     * button's first state change is always a hide.
     */
    private static final int STATE_ACTION_BUTTON_VISIBLE = 1;
    private static final int STATE_ACTION_BUTTON_HIDDEN = 2;

    /**
     * Tolerance for treating a double as zero in the sign-aware methods: with it, 0.000004 counts
     * as zero while 0.00002 does not.
     */
    public static double ZERO = 0.00001;

    /**
     * Durations in milliseconds for the fade, move-down and scale animations respectively.
     */
    private static final int DURATION = 400;
    private static final int MOVE_DURATION = 600;
    private static final int SCALE_DURATION = 200;

    /**
     * Maps the stored preference string to an animation type. "2" gives scale and "3" gives alpha,
     * while null, "1" or any other string leaves the default move-down. For example "3" yields
     * ANIMATION_ALPHA, so the button fades over DURATION.
     */
    private static void setVisibility(Context context, View view, boolean visibility) {
        int actionButtonAnimation = ANIMATION_MOVE_DOWN;
        String preference = BZAppPreferences.getActionButtonAnimation(context);
        if (preference != null && !preference.equals("1")) {
            if (preference.equals("2")) {
                actionButtonAnimation = ANIMATION_SCALE;
            }
            else if (preference.equals("3")) {
                actionButtonAnimation = ANIMATION_ALPHA;
            }
        }
        setVisibility(view, actionButtonAnimation, visibility);
    }

    public static void setVisibility(View view, int animationType, boolean visibility) {
        // Before API 14 the ViewPropertyAnimator paths are not used, and a fill-after view
        // animation fades the button instead. It only changes how the view is drawn, so the
        // enabled state is left as it is and animationType is ignored.
        if (Build.VERSION.SDK_INT < 14) {
            // use an alpha animation
            float from = 1f;
            float to = 0f;
            if (visibility) {
                from = 0f;
                to = 1f;
            }

            Animation animation = getAlphaAnimation(view, from, to, DURATION);
            view.startAnimation(animation);
        }
        else {
            // Move-down does not change the enabled state; hiding relies on moving the button
            // below its parent's bottom edge.
            if (animationType == ANIMATION_MOVE_DOWN) {
                if (visibility) {
                    setMoveAnimation(view, 1, MOVE_DURATION);
                }
                else {
                    setMoveAnimation(view, 0, MOVE_DURATION);
                }
            }
            else if (animationType == ANIMATION_SCALE) {
                if (visibility) {
                    setScaleAnimation(view, 1, SCALE_DURATION);
                    // Enabling or disabling happens at once, not when the animation ends. A
                    // shrinking or fading button stops taking clicks immediately, and a returning
                    // one takes them while it is still growing or fading in.
                    view.setEnabled(true);
                }
                else {
                    setScaleAnimation(view, 0, SCALE_DURATION);
                    view.setEnabled(false);
                }
            }
            else if (animationType == ANIMATION_ALPHA) {
                if (visibility) {
                    setAlphaAnimation(view, 1, DURATION);
                    view.setEnabled(true);
                }
                else {
                    setAlphaAnimation(view, 0, DURATION);
                    view.setEnabled(false);
                }
            }
        }
    }

    /**
     * Animates the absolute y position. Direction 0 targets the view's layout top plus the
     * parent's bottom, pushing it off below the parent. Any other direction targets the layout
     * top, which means zero translation and restores the laid-out place. Example: with top 500 and
     * parent bottom 1200, y animates to 1700 on hide and back to 500 on show. getParent is cast to
     * View without a check, so the parent must be a View.
     */
    @TargetApi(14)
    private static void setMoveAnimation(View view, int direction, long duration) {
        int viewHeight = 0;
        if (direction == 0){
            viewHeight = ((View)(view.getParent())).getBottom();
        }
        ViewPropertyAnimator animation = view.animate();
        animation.setDuration(duration);
        animation.y(view.getTop() + viewHeight);
        animation.start();
    }

    /**
     * Scales both axes to the given factor; callers pass only 0, which collapses the view to a
     * point around its pivot, or 1, which is full size.
     */
    @TargetApi(14)
    private static void setScaleAnimation(View view, int scale, long duration) {
        ViewPropertyAnimator animation = view.animate();
        animation.setDuration(duration);
        animation.scaleX(scale);
        animation.scaleY(scale);
        animation.start();
    }

    /**
     * Fades to the given alpha; callers pass only 0 or 1, and the view stays laid out and drawn
     * even at 0.
     */
    @TargetApi(14)
    private static void setAlphaAnimation(View view, int alpha, long duration) {
        ViewPropertyAnimator animation = view.animate();
        animation.setDuration(duration);
        animation.alpha(alpha);
        animation.start();
    }

    /**
     * Builds a view animation from one alpha to another; the caller starts it. Fill-after keeps
     * the final alpha once it ends; without it the view would snap back to full opacity.
     */
    private static Animation getAlphaAnimation(View view, float from, float to, long duration) {
        Animation alphaAnimation = new AlphaAnimation(from, to);
        alphaAnimation.setDuration(duration);
        alphaAnimation.setFillAfter(true);
        return alphaAnimation;
    }

    /**
     * View.setAlpha exists from API 11. Below that, a 50 ms fill-after animation from 0 to the
     * target imitates it, so alpha 0.5 on API 10 fades in from transparent to half opacity rather
     * than being set instantly.
     */
    public static void setViewAlpha(View view, float alpha) {
        if (Build.VERSION.SDK_INT < 11) {
            Animation animation = new AlphaAnimation(0f, alpha);
            animation.setDuration(50);
            animation.setFillAfter(true);
            view.startAnimation(animation);
        }
        else {
            view.setAlpha(alpha);
        }
    }

    /**
     * Tints the button background with one color for every state, since ColorStateList.valueOf
     * makes no distinction for pressed, disabled or other states.
     */
    public static void setActionButtonColor(FloatingActionButton actionButton) {
        actionButton.setBackgroundTintList(ColorStateList.valueOf(BZAppColors.ACTION_BUTTON_COLOR));
    }

    /**
     * Reports whether the list can scroll further toward its start, using ViewCompat from API 14
     * and the first-child position check before that.
     */
    @SuppressWarnings("deprecation")
    private static boolean canScrollUp(ListView listView) {
        if(Build.VERSION.SDK_INT < 14) {
            return !ViewsHelper.isListviewAtTop(listView);
        }
        else {
            return ViewCompat.canScrollVertically(listView, -1);
        }
    }

    /**
     * An empty list counts as at the top; otherwise the first attached child's top edge must sit
     * exactly at 0.
     */
    private static boolean isListviewAtTop(ListView listView) {
        if(listView.getChildCount() == 0) return true;
        return listView.getChildAt(0).getTop() == 0;
    }

    /**
     * Only ListView and RecyclerView, including subclasses, get a listener; any other view or a
     * null argument changes nothing. The ListView path uses setOnScrollListener and so replaces
     * any listener already set, while the RecyclerView path adds one alongside the others. Both
     * listeners cast the button's tag, so it must be null or an Integer.
     */
    public static void setActionButtonHideBehaviour(final Context context,
                                                    View listView,
                                                    final FloatingActionButton actionButton) {
        if (listView != null && actionButton != null) {
            if (ListView.class.isAssignableFrom(listView.getClass())) {
                ((ListView)listView).setOnScrollListener(new AbsListView.OnScrollListener() {

                    // mSteps counts consecutive upward changes of the first visible position since
                    // the last downward change. mLastFirstVisibleItem holds the position seen on
                    // the previous callback and starts at 0.
                    private int mSteps;
                    private int mLastFirstVisibleItem;

                    @Override
                    public void onScrollStateChanged(AbsListView view, int scrollState) {

                    }

                    @Override
                    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                        // Reaching the top always shows the button and resets the step count, even
                        // when the show-on-scroll-up preference is off.
                        if (firstVisibleItem == 0) {
                            mSteps = 0;
                            if(actionButton.getTag() != null &&
                                    (Integer)actionButton.getTag() == STATE_ACTION_BUTTON_HIDDEN) {
                                actionButton.setTag(STATE_ACTION_BUTTON_VISIBLE);
                                ViewsHelper.setVisibility(context, actionButton, true);
                            }
                        }
                        else if (mLastFirstVisibleItem > firstVisibleItem) {
                            // Upward scrolling shows the button only when the preference allows it
                            // and the move is deliberate: two upward changes in a row, or one jump
                            // of more than one row. Example: moving from 10 to 9 gives one step
                            // and a jump of 1, so nothing happens; moving on from 9 to 8 gives two
                            // steps and shows it. Moving from 10 to 7 is a jump of 3 and shows it
                            // at once.
                            if (BZAppPreferences.getActionButtonShowOnScrollingUp(context)) {
                                mSteps++;
                                if (mSteps > 1 || mLastFirstVisibleItem - firstVisibleItem > 1) {
                                    if(actionButton.getTag() != null &&
                                            (Integer)actionButton.getTag() == STATE_ACTION_BUTTON_HIDDEN) {
                                        actionButton.setTag(STATE_ACTION_BUTTON_VISIBLE);
                                        ViewsHelper.setVisibility(context, actionButton, true);
                                    }
                                }
                            }
                        }
                        else if (mLastFirstVisibleItem < firstVisibleItem) {
                            // Any downward change resets the count and hides the button. Because
                            // the last position starts at 0, the first callback after attaching
                            // also counts as downward whenever its first position is above 0.
                            mSteps = 0;
                            if(actionButton.getTag() == null ||
                                    (Integer)actionButton.getTag() == STATE_ACTION_BUTTON_VISIBLE) {
                                actionButton.setTag(STATE_ACTION_BUTTON_HIDDEN);
                                ViewsHelper.setVisibility(context, actionButton, false);
                            }
                        }

                        // Recorded on every callback. Callbacks where the position did not change
                        // leave the button state alone.
                        mLastFirstVisibleItem = firstVisibleItem;
                    }

                });
            }
            else if (RecyclerView.class.isAssignableFrom(listView.getClass())) {
                ((RecyclerView)listView).addOnScrollListener(new RecyclerView.OnScrollListener() {

                    @Override
                    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                        super.onScrolled(recyclerView, dx, dy);

                        // Decided by dy alone, with no step counting and no preference check. A dy
                        // of 0, such as in a callback after a layout pass, falls into the show
                        // branch.
                        if (dy > 0) {
                            // scrolling down, have the button disappear
                            if(actionButton.getTag() == null ||
                                    (Integer)actionButton.getTag() == STATE_ACTION_BUTTON_VISIBLE) {
                                actionButton.setTag(STATE_ACTION_BUTTON_HIDDEN);
                                ViewsHelper.setVisibility(context, actionButton, false);
                            }
                        }
                        else {
                            if(actionButton.getTag() != null &&
                                    (Integer)actionButton.getTag() == STATE_ACTION_BUTTON_HIDDEN) {
                                actionButton.setTag(STATE_ACTION_BUTTON_VISIBLE);
                                ViewsHelper.setVisibility(context, actionButton, true);
                            }
                        }
                    }

                });
            }
        }
    }

    /**
     * Makes the button visible after a 25 ms delay posted to the button itself, then fades it in
     * from transparent over 50 ms; fill-after keeps the final alpha.
     */
    public static void setActionButtonAppearanceBehaviour(final FloatingActionButton actionButton) {

        actionButton.postDelayed(new Runnable() {
            @Override
            public void run() {
                actionButton.setVisibility(View.VISIBLE);
                Animation animation = getAlphaAnimation(actionButton, 0f, 1f, 50);
                actionButton.startAnimation(animation);
            }
        }, 25);
    }

    /**
     * Draws the view into a new ARGB_8888 bitmap of its current size, at four bytes per pixel, so
     * 100 by 50 takes 20000 bytes. The view must already be laid out, because a zero width or
     * height makes Bitmap.createBitmap throw IllegalArgumentException.
     */
    public static Bitmap convertToBitmap(View view) {
        int viewWidth = view.getWidth();
        int viewHeight = view.getHeight();
        Bitmap bitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
        return bitmap;
    }

    /**
     * A missing id is ignored. When the view is shown, its text color is set to iconColor after
     * setIconText runs.
     */
    public static void setIconTextOrGone(View itemView,
                                                     int viewId,
                                                     String text,
                                                     int icon,
                                                     String textColor,
                                                     int iconColor) {

        IconTextView viewText = (IconTextView)itemView.findViewById(viewId);
        if (viewText != null) {
            if (textColor != null && !textColor.isEmpty()) {
                viewText.setIconText(text, icon, 0, textColor);
                viewText.setTextColor(iconColor);
                viewText.setVisibility(View.VISIBLE);
            }
            else {
                viewText.setVisibility(View.GONE);
            }
        }
    }

    /**
     * GONE removes the view from layout so it takes no space; a missing id is ignored.
     */
    public static void setGone(View itemView,
                               int viewId) {
        View viewText = (View)itemView.findViewById(viewId);
        if (viewText != null) {
            viewText.setVisibility(View.GONE);
        }
    }

    /**
     * INVISIBLE hides the view but, unlike setGone, keeps its space in the layout.
     */
    public static void setInvisible(View itemView,
                               int viewId) {
        View viewText = (View)itemView.findViewById(viewId);
        if (viewText != null) {
            viewText.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Null or empty text hides the view with GONE. Otherwise the text and color are set and the
     * view is made VISIBLE again, so a view hidden by an earlier call on the same item is
     * restored.
     */
    public static void setTextOrGone(View itemView,
                                     int viewId,
                                     String text,
                                     int textColor) {
        TextView viewText = (TextView)itemView.findViewById(viewId);
        if (viewText != null) {
            if (text != null && !text.isEmpty()) {
                viewText.setText(text);
                viewText.setTextColor(textColor);
                viewText.setVisibility(View.VISIBLE);
            }
            else {
                viewText.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Uses the same show-or-gone rule as the plain text version, with the text and icon font
     * handed to the icon view's setIconText.
     */
    public static void setTextOrGone(View itemView,
                                     int viewId,
                                     String text,
                                     int textColor,
                                     String iconFont) {
        IconTextView viewText = (IconTextView)itemView.findViewById(viewId);
        if (viewText != null) {
            if (text != null && !text.isEmpty()) {
                viewText.setIconText(iconFont, textColor, -1, text);
                viewText.setTextColor(textColor);
                viewText.setVisibility(View.VISIBLE);
            }
            else {
                viewText.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shows the formatted value only when its magnitude exceeds ZERO, coloring it by sign.
     * Example: -0.5 gets negativeColor, 0.00002 gets positiveColor, and 0.000004 hides the view.
     */
    public static void setTextOrGone(View itemView,
                                     int viewId,
                                     double value,
                                     DecimalFormat format,
                                     int negativeColor,
                                     int positiveColor) {
        TextView viewText = (TextView)itemView.findViewById(viewId);
        if (viewText != null) {
            if (Math.abs(value) > ZERO) {
                viewText.setText(format.format(value));
                if (value < -ZERO) {
                    viewText.setTextColor(negativeColor);
                }
                else {
                    viewText.setTextColor(positiveColor);
                }
                viewText.setVisibility(View.VISIBLE);
            }
            else {
                viewText.setVisibility(View.GONE);
            }
        }
    }

    public static void setTextOrGone(View itemView,
                                     int viewId,
                                     double value,
                                     double minZero,
                                     DecimalFormat format,
                                     int color) {

        TextView viewText = (TextView)itemView.findViewById(viewId);
        if (viewText != null) {
            if (value != 0 && minZero != 0) {
                viewText.setText(format.format(value));
                // A color of 0 leaves the view's current text color unchanged.
                if (color != 0) {
                    viewText.setTextColor(color);
                }
                viewText.setVisibility(View.VISIBLE);
            }
            else {
                viewText.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Compares exactly with 0, not with ZERO. A value of 1e-9 is shown, which a format with few
     * decimals renders as zero, while 0.0 and -0.0 both hide the view. A color of 0 keeps the
     * current color.
     */
    public static void setTextOrGone(View itemView,
                                     int viewId,
                                     double value,
                                     DecimalFormat format,
                                     int color) {

        TextView viewText = (TextView)itemView.findViewById(viewId);
        if (viewText != null) {
            if (value != 0) {
                viewText.setText(format.format(value));
                if (color != 0) {
                    viewText.setTextColor(color);
                }
                viewText.setVisibility(View.VISIBLE);
            }
            else {
                viewText.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Delegates with alpha -1, which setText treats as leaving the alpha alone.
     */
    public static boolean setTwoColumnsLayoutOrGone(View view,
                                                    int layoutId,
                                                    int textId,
                                                    double firstValue,
                                                    int firstColor,
                                                    int secondId,
                                                    double secondValue,
                                                    int secondColor,
                                                    DecimalFormat format) {
        return setTwoColumnsLayoutOrGone(view,
                layoutId,
                textId,
                firstValue,
                firstColor,
                secondId,
                secondValue,
                secondColor,
                -1f,
                format);
    }

    /**
     * When either value is non-zero, shows the layout and fills both columns, so a zero column
     * still shows its formatted zero; when both are zero, hides the layout. Returns true only when
     * the layout was shown. A missing layout returns false and leaves both texts untouched.
     */
    public static boolean setTwoColumnsLayoutOrGone(View view,
                                                    int layoutId,
                                                    int textId,
                                                    double firstValue,
                                                    int firstColor,
                                                    int secondId,
                                                    double secondValue,
                                                    int secondColor,
                                                    float alpha,
                                                    DecimalFormat format) {

        boolean showLayout = false;
        View layout = view.findViewById(layoutId);
        if (layout != null) {
            if (firstValue != 0 || secondValue != 0) {
                layout.setVisibility(View.VISIBLE);
                ViewsHelper.setText(view, textId, firstValue, format, firstColor, alpha);
                ViewsHelper.setText(view, secondId, secondValue, format, secondColor, alpha);
                showLayout = true;
            }
            else {
                layout.setVisibility(View.GONE);
            }
        }
        return showLayout;
    }

    /**
     * Clears the text instead of hiding the view, so the view keeps its place and space. The color
     * changes only for a non-zero value given with a non-zero color.
     */
    public static void setTextOrHide(View itemView,
                                     int viewId,
                                     double value,
                                     DecimalFormat format,
                                     int color) {

        TextView viewText = (TextView)itemView.findViewById(viewId);
        if (viewText != null) {
            if (value != 0) {
                viewText.setText(format.format(value));
                if (color != 0) {
                    viewText.setTextColor(color);
                }
            }
            else {
                viewText.setText("");
            }
        }
    }

    /**
     * Sign-aware form of setTextOrHide using the ZERO tolerance; values within ZERO of zero give
     * empty text.
     */
    public static void setTextOrHide(View itemView,
                                     int viewId,
                                     double value,
                                     DecimalFormat format,
                                     int negativeColor,
                                     int positiveColor) {

        TextView viewText = (TextView)itemView.findViewById(viewId);
        if (viewText != null) {
            if (Math.abs(value) > ZERO) {
                viewText.setText(format.format(value));
                if (value < -ZERO) {
                    viewText.setTextColor(negativeColor);
                }
                else {
                    viewText.setTextColor(positiveColor);
                }
            }
            else {
                viewText.setText("");
            }
        }
    }

    /**
     * Delegates with alpha -1 so no alpha is applied.
     */
    public static void setText(View itemView, int viewId, double value, DecimalFormat format, int color) {
        setText(itemView, viewId, value, format, color, -1f);
    }

    /**
     * Always makes the view visible and shows the formatted value, even zero. Alpha is applied
     * only when a non-zero color is also given and alpha is 0 or more; a color of 0 skips both.
     */
    public static void setText(View itemView,
                               int viewId,
                               double value,
                               DecimalFormat format,
                               int color,
                               float alpha) {
        TextView viewText = (TextView)itemView.findViewById(viewId);
        if (viewText != null) {
            viewText.setVisibility(View.VISIBLE);
            viewText.setText(format.format(value));
            if (color != 0) {
                viewText.setTextColor(color);

                if (alpha >= 0f) {
                    setViewAlpha(viewText, alpha);
                }
            }
        }
    }

    /**
     * Never hides the view. Values from -ZERO upward get positiveColor, so -0.000001 is drawn in
     * the positive color.
     */
    public static void setText(View itemView, int viewId, double value,
                               DecimalFormat format, int negativeColor, int positiveColor) {
        TextView viewText = (TextView)itemView.findViewById(viewId);
        if (viewText != null) {
            viewText.setText(format.format(value));
            if (value < -ZERO) {
                viewText.setTextColor(negativeColor);
            } else {
                viewText.setTextColor(positiveColor);
            }
        }
    }

    /**
     * Hides the view when the two values are exactly equal; otherwise shows value1 colored by its
     * sign. Example: 5.0 against 5.0 hides it, while 5.0 against 4.99 shows 5.0 in positiveColor.
     */
    public static void setTextOrGoneIfEqual(View itemView, int viewId, double value1,
                                     double value2, DecimalFormat format, int negativeColor, int positiveColor) {
        TextView viewText = (TextView)itemView.findViewById(viewId);
        if (viewText != null) {
            if (value1 != value2) {
                viewText.setVisibility(View.VISIBLE);
                viewText.setText(format.format(value1));
                if (value1 < -ZERO) {
                    viewText.setTextColor(negativeColor);
                }
                else {
                    viewText.setTextColor(positiveColor);
                }
            }
            else {
                viewText.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Applies the same rule but toggles the containing layout rather than the text view, whose own
     * visibility is not touched. Nothing changes unless both views are found.
     */
    public static void setTextOrGoneLayoutIfEqual(View itemView, int layoutId, int viewId, double value1,
                                            double value2, DecimalFormat format, int negativeColor, int positiveColor) {
        View layout = itemView.findViewById(layoutId);
        TextView viewText = (TextView)itemView.findViewById(viewId);
        if (viewText != null && layout != null) {
            if (value1 != value2) {
                layout.setVisibility(View.VISIBLE);
                viewText.setText(format.format(value1));
                if (value1 < -ZERO) {
                    viewText.setTextColor(negativeColor);
                }
                else {
                    viewText.setTextColor(positiveColor);
                }
            }
            else {
                layout.setVisibility(View.GONE);
            }
        }
    }
}
