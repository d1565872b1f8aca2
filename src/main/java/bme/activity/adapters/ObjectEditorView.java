/*
 * Builds the editing form for one BZObject as a pager page. setObject wraps the object in a
 * BZObjectAdapter, and when the page content is set up, the layout gets one row per field from
 * that adapter. Fields follow either the adapter's own order or the order of the preferences given
 * to setFieldPreferences. Preferences marked visible go into the main list and the rest into a
 * collapsible bottom sheet, which is hidden when it would show nothing. The scroll area takes
 * focus on touch, and an optional pinch listener is fed the page's touch events. setObject and
 * setFieldPreferences must run before the content is set up, since both are read only then.
 */
package bme.activity.adapters;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import biz.velrilix.budgetlib.R;

import bme.activity.viewsbase.PagerView;
import bme.database.adapters.BZEditableAdapter;
import bme.database.adapters.BZObjectAdapter;
import bme.database.filter.BZFilters;
import bme.database.sqlbase.BZFieldPreference;
import bme.database.sqlbase.BZFieldPreferences;
import bme.database.sqlbase.BZObject;
import bme.ui.view.BZAppColors;
import bme.utils.android.BZTheme;

import java.util.Map;

public class ObjectEditorView extends PagerView {

    /**
     * Supplies the caption, row views and enabled and visible state of each field; it is null
     * until setObject, and building the view then binds no fields at all.
     */
    private BZObjectAdapter mAdapter;
    /**
     * Root of the most recently built content, returned by getView; createView and createTestView
     * both overwrite it.
     */
    private View mView;
    /**
     * Read only when the pager content is set up; null or an empty set means the adapter's own
     * field order is used.
     */
    private BZFieldPreferences mFieldPreferences;
    /**
     * Handed to the adapter each time the view is built, so it takes effect only if set before
     * that.
     */
    private BZEditableAdapter.NestedObjectViewOnFocusListener mNestedObjectViewOnFocusListener;
    /**
     * Recreated both in setObject and in createView; only the detector made in createView is fed
     * touch events.
     */
    private ScaleGestureDetector mScaleDetector;
    private ScaleGestureDetector.OnScaleGestureListener mOnScaleGestureListener;

    // TODO Test method
    public View createTestView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        // Each colour channel is a random value from 0 to 99, so every call gives a different dark
        // background behind white text.
        mView =  new TextView(container.getContext());
        ((TextView)mView).setText("Looking at page ");
        ((TextView)mView).setTextColor(Color.WHITE);
        ((TextView)mView).setBackgroundColor(Color.rgb(
                (int)(Math.random() * 100),
                (int)(Math.random() * 100),
                (int)(Math.random() * 100)));
        ((TextView)mView).setTextSize(22);
        return mView;
    }

    public ObjectEditorView(Context context) {
        super(context);
    }

    @Override
    protected int getContentResource(Context context) {
        // The same layout id that the public createView inflates, so both paths fill an identical
        // view tree.
        return R.layout.objecteditor_linear_bottomsheet;
    }

    @Override
    protected void setupContentView(View mContentView) {
        // Hands the layout that the base class inflated straight to the private builder, so no
        // second layout is inflated here and no saved state is passed.
        createView(
                (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE),
                mContentView, null, mFieldPreferences);
    }

    /**
     * Inflates a fresh editor layout without attaching it to the given parent, fills it and
     * returns it, so the caller must attach it; the result also becomes mView.
     */
    public View createView(LayoutInflater layoutInflater,
                               ViewGroup view, Bundle savedInstanceState, BZFieldPreferences preferences) {

        View newView = layoutInflater.inflate(R.layout.objecteditor_linear_bottomsheet, view, false /*attachToRoot*/);
        createView(layoutInflater,newView, savedInstanceState, preferences);
        return newView;
    }

    /**
     * Disables the view and, recursively, every descendant, so the inner inputs of a read-only
     * field can't be edited even though its row stays visible.
     */
    private void disableChildViews(View view) {

        view.setEnabled(false);
        if (view instanceof ViewGroup){
            ViewGroup viewGroup = (ViewGroup) view;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                disableChildViews(viewGroup.getChildAt(i));
            }
        }
    }

    /**
     * Adds a field's optional section view and its editor row to either the main list or the
     * bottom-sheet list. The caption argument is always replaced by the adapter's caption, and a
     * null caption from the adapter skips the field entirely. Hidden rows are still added, with
     * visibility GONE, not left out.
     */
    private void bindView(LayoutInflater layoutInflater, LinearLayout fieldsLayout, ViewGroup bottomSheetFieldsLayout,
                            String fieldName, String fieldCaption, boolean layoutEnabled, boolean inHeader) {

        View view;
        View subView;

        fieldCaption = mAdapter.getFieldCaption(fieldName);
        if (fieldCaption==null) {
            return;
        }

        // Fields outside the header go to the bottom sheet; without one they stay hidden
        ViewGroup parentLayout = fieldsLayout;
        if (!inHeader) {
            if (bottomSheetFieldsLayout == null) {
                layoutEnabled = false;
            } else {
                parentLayout = bottomSheetFieldsLayout;
            }
        }

        // The section view is added first so it sits above the field row in the same parent.
        subView = mAdapter.getSectionView(layoutInflater, fieldName, null /*useCaption*/, parentLayout);
        if (subView != null) {
            if (!layoutEnabled) {
                subView.setVisibility(View.GONE);
            }
            parentLayout.addView(subView);
        }

        view = mAdapter.getView(layoutInflater, fieldName, fieldCaption, null, parentLayout);
        if (view != null) {
            if (!layoutEnabled) {
                view.setVisibility(View.GONE);
            } else if (!getLayoutEnabled(fieldName)) {
                disableChildViews(view);
            }
            parentLayout.addView(view);
        }
    }

    private boolean getLayoutEnabled(String  fieldName) {

        return mAdapter.getFieldEnabled(fieldName);
    }

    /**
     * Lets the adapter override the default visibility; the default comes from a preference, or is
     * true in the automatic layout.
     */
    private boolean getLayoutVisibility(String  fieldName, boolean visibleDefault) {
        return mAdapter.getFieldVisibility(fieldName, visibleDefault);
    }

    /**
     * Wires up the bottom sheet found in the layout. It starts collapsed, the arrow button and the
     * header row both toggle it between collapsed and expanded, and the state callback switches
     * the arrow icon to match. Returns the sheet container, or null when the layout has none.
     */
    private LinearLayout setupBottomSheetView(View view) {

            // Set imageButtons
            final ImageButton imageButton = (ImageButton) view.findViewById(R.id.bottom_sheet_captiom);
            if (imageButton != null) {
                BZTheme.setImage(imageButton, getContext(), R.attr.ic_action_arrow_upward, R.drawable.ic_action_arrow_upward);
            }
            final LinearLayout bottomSheetButton = (LinearLayout) view.findViewById(R.id.layout_bottom_sheet);
            if (bottomSheetButton != null) {
                bottomSheetButton.setBackgroundColor(BZAppColors.BOTTOM_SHEET_BACKGROUND_COLOR);
                bottomSheetButton.setClickable(true);

                final BottomSheetBehavior<LinearLayout> bottomSheetBehavior = BottomSheetBehavior.from(bottomSheetButton);
                // Starting collapsed matches the upward arrow that was set just above.
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                bottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                    @Override
                    public void onStateChanged(@NonNull View bottomSheet, int newState) {
                        // Only the fully expanded and fully collapsed states change the icon; the
                        // dragging, settling and hidden states leave it as it was.
                        switch (newState) {
                            case BottomSheetBehavior.STATE_EXPANDED: {
                                if (imageButton != null){
                                    BZTheme.setImage(imageButton, getContext(), R.attr.ic_action_arrow_downward, R.drawable.ic_action_arrow_downward);
                                }
                            }
                            break;
                            case BottomSheetBehavior.STATE_COLLAPSED: {
                                if (imageButton != null){
                                    BZTheme.setImage(imageButton, getContext(), R.attr.ic_action_arrow_upward, R.drawable.ic_action_arrow_upward);
                                }
                        }
                        break;}
                    }

                    @Override
                    public void onSlide(@NonNull View bottomSheet, float slideOffset) {
                    }
                });

                imageButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // A tap while the sheet is dragging or settling does nothing, because
                        // neither branch matches.
                        if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                        }else if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_COLLAPSED) {
                            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                        }
                    }
                });

                ((LinearLayout) view.findViewById(R.id.layout_bottom_sheet_header)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The same toggle as the arrow button, so tapping anywhere on the header
                        // row also opens or closes the sheet.
                        if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                        }else if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_COLLAPSED) {
                            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                        }
                    }
                });
            }

        return bottomSheetButton;
    }

    /**
     * Fills an inflated editor layout and makes it mView. With no adapter, only the bottom sheet
     * and the touch handling are set up. Otherwise every field is bound, the adapter gets the
     * focus listener and is told the views exist, and the bottom sheet is then hidden or followed
     * by a footer, depending on how many fields it shows.
     */
    private View createView(LayoutInflater layoutInflater, View view, Bundle savedInstanceState, BZFieldPreferences preferences) {

        int countBottomSheetFields = 0;
        LinearLayout fieldsLayout;

        // Runs before the adapter check, so the sheet's toggling is wired even when no fields are
        // bound.
        final LinearLayout bottomSheetButton = setupBottomSheetView(view);

        mView = view;
        if (mAdapter != null) {

            // Setup views
            ViewGroup bottomSheetFieldsLayout = (ViewGroup) mView.findViewById(R.id.layout_bottom_sheet_scrollView);
            fieldsLayout = (LinearLayout) mView.findViewById(R.id.linearLayout);

            // Without preferences, every adapter field goes into the main list in the adapter's
            // map order, and the bottom sheet gets nothing.
            if (preferences == null || preferences.getCount() ==0) {
                // Auto fields
                for (Map.Entry<String, String> entry : mAdapter.getFields().entrySet()) {
                    boolean visibleDefault = true;
                    visibleDefault = getLayoutVisibility(entry.getKey(), visibleDefault);
                    // inHeader is true here, so bindView never uses the bottom-sheet argument
                    // passed in this branch.
                    bindView(layoutInflater, fieldsLayout, bottomSheetButton, entry.getKey(), entry.getValue(), visibleDefault, true);
                }
            } else {
                // Ordered fields
                for (int i = 0; i < preferences.getCount(); i++) {
                    // Each preference names one field in order; its visible flag chooses header or
                    // bottom sheet, while the adapter can still hide the field.
                    BZFieldPreference preference = preferences.getPreference(i);
                    String fieldName = preference.getKey();
                    boolean layoutEnabled = getLayoutVisibility(fieldName, preference.getVisible());
                    // A preference naming a field the adapter cannot edit is skipped, so such
                    // entries add no row.
                    if (!mAdapter.getEditableFieldExists(fieldName)) {
                        continue;
                    }
                    String fieldCaption = mAdapter.getFieldCaption(fieldName);

                    bindView(layoutInflater, fieldsLayout, bottomSheetFieldsLayout, fieldName, fieldCaption, layoutEnabled, preference.getVisible());
                    // Counts the sheet fields that the adapter reports visible; for example, three
                    // preferences with visible false, one of which the adapter reports hidden,
                    // give a count of two.
                    if (!preference.getVisible() && layoutEnabled) {
                        countBottomSheetFields++;
                    }
                }
            }

            // Both calls come after every row has been added, so the adapter sees the finished set
            // of views.
            mAdapter.setNestedObjectViewOnFocusListener(mNestedObjectViewOnFocusListener);
            mAdapter.afterViewCreate();

            // Hide empty bottomSheetButton
            if (bottomSheetButton != null) {
                // The count only grows in the ordered branch, so the automatic layout always hides
                // the sheet.
                if (countBottomSheetFields == 0) {
                    bottomSheetButton.setVisibility(View.GONE);
                } else {
                    // When the sheet shows fields, an empty footer is appended to the main list;
                    // it is inflated against that list for its layout parameters and then added
                    // explicitly.
                    View footerView = layoutInflater.inflate(R.layout.objecteditor_footer_empty, fieldsLayout, false /*attachToRoot*/);
                    if (footerView != null) {
                        fieldsLayout.addView(footerView);
                    }
                }
            }
        }

        // Set onTouch
        final ScrollView scrollView = ((ScrollView) mView.findViewById(R.id.scrollView));
        // Lets the ScrollView take focus ahead of its children, and the touch listener below
        // requests it, so touching the scroll area pulls focus off whichever field held it;
        // returning false leaves scrolling to the ScrollView.
        scrollView.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
        scrollView.setFocusable(true);
        scrollView.setFocusableInTouchMode(true);
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                view.requestFocusFromTouch();
                return false;
            }
        });
        // The detector is rebuilt here with the current listener. The listener
        // is only checked while the view is built, so one set later is not attached.
        if (mOnScaleGestureListener != null) {
            mScaleDetector = new ScaleGestureDetector(getContext(), mOnScaleGestureListener);
            mView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    // Returning false lets the scale detector only observe, so other touch
                    // handling still runs.
                    mScaleDetector.onTouchEvent(motionEvent);
                    return false;
                }
            });
        }
        return mView;
    }

    public void setObject(Context context, BZObject object, String dateTimeFieldName, BZFilters dateTimeFilters,
                           PagerAdapter pageAdapter) {
        // The same pager adapter goes both to the constructor and to setMasterAdapter.
        mAdapter = new BZObjectAdapter(context, object, dateTimeFieldName, dateTimeFilters, pageAdapter);
        mAdapter.setMasterAdapter(pageAdapter);
        // The detector keeps whichever listener is current at this call; building the view
        // replaces it with one holding the listener current then.
        mScaleDetector = new ScaleGestureDetector(context, mOnScaleGestureListener);
    }

    public void setOnScaleGestureListener(ScaleGestureDetector.OnScaleGestureListener onScaleGestureListener) {
        mOnScaleGestureListener = onScaleGestureListener;
    }

    public BZObjectAdapter getAdapter() {
        return mAdapter;
    }

    public View getView() {
        return mView;
    }

    /**
     * Reads through mAdapter, so setObject must have run first.
     */
    public PagerAdapter getPageAdapter() {
        return mAdapter.getMasterAdapter();
    }

    public void setPageAdapter(PagerAdapter pageAdapter) {
        // Reads through mAdapter, so setObject must have run first; setMasterAdapter below does
        // the same thing but does nothing before then.
        mAdapter.setMasterAdapter(pageAdapter);
    }

    public void setNestedObjectViewOnFocusListener(BZEditableAdapter.NestedObjectViewOnFocusListener listener) {
        // Read only when the view is built, so a listener set later reaches the adapter only at
        // the next build.
        mNestedObjectViewOnFocusListener = listener;
    }

    @Override
    public void setContext(Context context) {
        // Before setObject there is no adapter, and the context is dropped.
        if (mAdapter != null) {
            mAdapter.setContext(context);
        }
    }

    public void setFieldPreferences(BZFieldPreferences value) {
        // Takes effect the next time the content is set up.
        mFieldPreferences = value;
    }

    public void setMasterAdapter(PagerAdapter pagerAdapter) {
        if (mAdapter != null) {
            mAdapter.setMasterAdapter(pagerAdapter);
        }
    }

}
