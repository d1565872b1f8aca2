/*
 * A color picker that shows a square icon tinted with the current color and, on click, a popup
 * grid of colors. The grid holds generated colors followed by any colors the listener adds in
 * onPrepareColorSet. Picking a color tints the icon and reports the color to the listener. The
 * popup and its adapter are built once and then reused unless the root context differs from the
 * view's context, so a listener set after the first popup does not change the colors shown.
 */
package bme.ui.spinner;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.PopupWindow;

import bme.ui.view.ColorView;

import eu.davidea.flipview.R;

import java.util.ArrayList;

public class ColorSpinner extends ColorViewSpinner {
    // ----------------------------------------------------------
    // INTERFACE
    // ----------------------------------------------------------
    public interface ColorSpinnerListener {
        /**
         * value is the ARGB color int that was picked.
         */
        void onItemSelected(View view, int value);

        /**
         * Called each time an adapter is created, after the generated colors, so any colors added
         * here come at the end.
         */
        void onPrepareColorSet(ColorsAdapter adapter);
    }

    // ----------------------------------------------------------
    // VARIABLES
    // ----------------------------------------------------------
    private String mDefaultIcon;

    /**
     * May be null; every call through it is checked.
     */
    private ColorSpinnerListener mColorSpinnerListenner;
    /**
     * Both are created in showPopup and reused on later clicks.
     */
    private ColorsAdapter mAdapter;
    private PopupWindow mPopupWindow;
    // ----------------------------------------------------------
    // CONSTRUCTOR
    // ----------------------------------------------------------
    public ColorSpinner(Context context, AttributeSet attrs) {
        // Falls back to the actionDropDownStyle attribute as the default style.
        super(context, attrs, R.attr.actionDropDownStyle);
        initializeDefaultIcon();
        initializeListeners();
    }

    public ColorSpinner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initializeDefaultIcon();
        initializeListeners();
    }

    private void initializeListeners() {
        this.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPopup(view, 0, 0);
            }
        });
    }

    private void initializeDefaultIcon() {
        // The icon text comes from a string resource; setBackgroundColor draws it in the chosen
        // color.
        this.mDefaultIcon = getRootContext().getString(biz.velrilix.budgetlib.R.string.fa_square);
    }

    @Override
    public void setBackgroundColor(int color) {
        // Overridden so that a "background color" tints the icon instead of painting the view's
        // background.
        setIcon(this.mDefaultIcon, color, 0);
    }

    /**
     * The flag lets a caller set the color in code and still choose whether the listener hears
     * about it.
     */
    public void setBackgroundColor(int color, boolean shouldIntiateListener){
        setBackgroundColor(color);
        if (shouldIntiateListener) {
            if (this.mColorSpinnerListenner != null) {
                this.mColorSpinnerListenner.onItemSelected(this, color);
            }
        }
    }

    private void showPopup(View anchor, int xOffset, int yOffset) {
        // The soft keyboard is hidden first so that it does not cover the drop-down.
        hideKeyboard(getRootContext(), anchor);

        // The popup is rebuilt when it is missing or when the root context no longer matches the
        // view's own context.
        if ((this.mPopupWindow == null) || (getRootContext() != getContext())) {
            this.mPopupWindow = PopupWindowHelper.instaniatePopupWindow(getRootContext());

            this.mAdapter = createColorsAdapter();
            LayoutInflater inflater = (LayoutInflater) getRootContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View contentView = inflater.inflate(biz.velrilix.budgetlib.R.layout.popup_gridview, null);

            // Captured so the listener is given the spinner itself, not the anonymous click
            // handler.
            final ColorSpinner curSpinner = this;
            GridView gridView = (GridView) contentView.findViewById(biz.velrilix.budgetlib.R.id.gridview);
            gridView.setAdapter(this.mAdapter);
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
                    // Items are boxed Integer colors from the adapter's list.
                    Integer value = (Integer)mAdapter.getItem(pos);
                    setBackgroundColor(value);
                    if (mColorSpinnerListenner != null) {
                        mColorSpinnerListenner.onItemSelected(curSpinner, value);
                    }
                }
            });

            mPopupWindow.setContentView(contentView);
        }

        // Set on every show, including reused windows, so the popup always takes focus.
        mPopupWindow.setFocusable(true);
        mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
            }
        });

        PopupWindowHelper.preparePopupLayout(this.mPopupWindow);
        PopupWindowHelper.showAsDropDown(this.mPopupWindow, anchor, xOffset, yOffset);
    }

    /**
     * The listener is consulted only here, at the moment an adapter is created.
     */
    public ColorsAdapter createColorsAdapter() {
        ColorsAdapter adapter = new ColorsAdapter();
        if (this.mColorSpinnerListenner != null) {
            this.mColorSpinnerListenner.onPrepareColorSet(adapter);
        }
        return adapter;
    }

    public ColorSpinnerListener getColorSpinnerListener() {
        return mColorSpinnerListenner;
    }

    public void setColorSpinnerListener(ColorSpinnerListener listener) {
        this.mColorSpinnerListenner = listener;
    }

    public class ColorsAdapter extends BaseAdapter {
        ArrayList<Integer>   mColors = new ArrayList<>();

        public ColorsAdapter() {
            generateColors();
        }

        /**
         * Adds one color per hue step below 360: a step of 6 gives 60 colors and a step of 12
         * gives 30. hsv[2] is the HSV value channel.
         */
        private void generateColors(int step, float saturation, float lightness) {
            float[] hsv = new float[3];
            for(int i = 0; i < 360; i+=step) {
                hsv[0] = i;
                hsv[1] = saturation;
                hsv[2] = lightness;
                this.mColors.add(Color.HSVToColor(hsv));
            }
        }

        private void generateColors(){
            // Three passes give 60 + 60 + 30 = 150 generated colors.
            generateColors(6, 0.4f, 0.7f);
            generateColors(6, 0.8f, 0.8f);
            generateColors(12, 0.8f, 0.5f);
        }

        /**
         * Appends every entry of an integer-array resource; meant to be called from
         * onPrepareColorSet.
         */
        public void addCategoryResource(int resId){
            for(int value : getResources().getIntArray(resId)) {
                this.mColors.add(value);
            }
        }

        @Override
        public int getCount() {
            return mColors.size();
        }

        @Override
        public Object getItem(int index) {
            return mColors.get(index);
        }

        @Override
        public long getItemId(int index) {
            // All ids are 0; the click handler looks colors up by position instead.
            return 0;
        }

        @Override
        public View getView(int index, View view, ViewGroup parent) {
            ColorView colorView;
            // A recycled ColorView is reused and only its color is changed.
            if (view == null) {
                colorView = new ColorView(getRootContext());
                colorView.setIsSquare(true);
                // The cell fills its grid slot, and setIsSquare keeps it square.
                colorView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,    // width
                        ViewGroup.LayoutParams.MATCH_PARENT));  // height
            } else {
                colorView = (ColorView)view;
            }

            colorView.setBackgroundColor(this.mColors.get(index));

            return colorView;
        }
    }
}
