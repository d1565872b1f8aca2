/*
 * Stand-in for MPAndroidChart's Chart (com.github.mikephil.charting.charts.Chart), which no reachable
 * registry serves. A plain View that keeps its data and settings, lets the subclass draw the data,
 * draws the legend, and turns a tap into a highlight reported to the OnChartValueSelectedListener
 * (a tap on the highlighted value, or on nothing, clears it). No animation engine: animateY only
 * redraws.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LegendEntry;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.github.mikephil.charting.listener.ChartTouchListener;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public abstract class Chart<T extends ChartData<? extends IDataSet<? extends Entry>>> extends View {

    /**
     * Told when a touch on the chart starts (disableScroll) and ends (enableScroll), with the
     * chart's parent, so the parent can stop taking the gesture meanwhile.
     */
    public interface ChartScrollListener {
        void disableScroll(ViewParent parent);

        void enableScroll(ViewParent parent);
    }

    // Set from the data loader's thread, read when drawing.
    protected volatile T mData;
    private volatile Highlight[] mIndicesToHighlight;

    protected final ViewPortHandler mViewPortHandler = new ViewPortHandler();
    protected final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final DecimalFormat mDefaultFormat = new DecimalFormat("#,##0.##");

    private final Legend mLegend = new Legend();
    private Description mDescription = new Description();
    private String mNoDataText = "No chart data available.";

    private OnChartValueSelectedListener mSelectionListener;
    private OnChartGestureListener mGestureListener;
    private ChartScrollListener mScrollListener;
    private GestureDetector mGestureDetector;
    private ChartTouchListener.ChartGesture mLastGesture = ChartTouchListener.ChartGesture.NONE;

    public Chart(Context context) {
        super(context);
        init();
    }

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public Chart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setWillNotDraw(false);
        mGestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                mLastGesture = ChartTouchListener.ChartGesture.SINGLE_TAP;
                selectAt(e.getX(), e.getY());
                if (mGestureListener != null)
                    mGestureListener.onChartSingleTapped(e);
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                mLastGesture = ChartTouchListener.ChartGesture.DOUBLE_TAP;
                if (mGestureListener != null)
                    mGestureListener.onChartDoubleTapped(e);
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                mLastGesture = ChartTouchListener.ChartGesture.LONG_PRESS;
                if (mGestureListener != null)
                    mGestureListener.onChartLongPressed(e);
                performLongClick();
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                mLastGesture = ChartTouchListener.ChartGesture.FLING;
                if (mGestureListener != null)
                    mGestureListener.onChartFling(e1, e2, velocityX, velocityY);
                return true;
            }
        });
    }

    public void setData(T data) {
        mIndicesToHighlight = null;
        if (data != null)
            data.notifyDataChanged();
        mData = data;
        postInvalidate();
    }

    public T getData() {
        return mData;
    }

    public void notifyDataSetChanged() {
        T data = mData;
        if (data != null)
            data.notifyDataChanged();
        postInvalidate();
    }

    public void setNoDataText(String text) {
        mNoDataText = text;
        postInvalidate();
    }

    public void setDescription(Description description) {
        mDescription = description;
    }

    public Legend getLegend() {
        return mLegend;
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        mSelectionListener = listener;
    }

    public void setOnChartGestureListener(OnChartGestureListener listener) {
        mGestureListener = listener;
    }

    public void setChartScrollListener(ChartScrollListener listener) {
        mScrollListener = listener;
    }

    /** No animation in the stand-in: the chart is redrawn at once. */
    public void animateY(int durationMillis, Easing.EasingOption easing) {
        postInvalidate();
    }

    /** Replaces the highlighted values; null clears them. Listeners are not told. */
    public void highlightValues(Highlight[] highs) {
        mIndicesToHighlight = highs;
        postInvalidate();
    }

    /** The value under a point of the view, or null when there is none. */
    public abstract Highlight getHighlightByTouchPoint(float x, float y);

    public Entry getEntryForHighlight(Highlight highlight) {
        T data = mData;
        if (highlight == null || data == null)
            return null;
        return data.getEntryForHighlight(highlight);
    }

    /** Draws the data inside the given area. */
    protected abstract void drawData(Canvas canvas, T data, RectF area);

    protected Highlight getHighlighted() {
        Highlight[] highs = mIndicesToHighlight;
        return highs == null || highs.length == 0 ? null : highs[0];
    }

    protected float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    protected String formatValue(IDataSet<?> set, float value, Entry entry, int dataSetIndex) {
        IValueFormatter formatter = set.getValueFormatter();
        if (formatter != null)
            return formatter.getFormattedValue(value, entry, dataSetIndex, mViewPortHandler);
        return mDefaultFormat.format(value);
    }

    protected String formatDefault(float value) {
        return mDefaultFormat.format(value);
    }

    private void selectAt(float x, float y) {
        if (mData == null)
            return;
        Highlight h = getHighlightByTouchPoint(x, y);
        Highlight current = getHighlighted();
        if (h == null || (current != null && h.getX() == current.getX()
                && h.getDataSetIndex() == current.getDataSetIndex()
                && h.getStackIndex() == current.getStackIndex()
                && h.getDataIndex() == current.getDataIndex())) {
            highlightValues(null);
            if (mSelectionListener != null)
                mSelectionListener.onNothingSelected();
        } else {
            highlightValues(new Highlight[] { h });
            if (mSelectionListener != null)
                mSelectionListener.onValueSelected(getEntryForHighlight(h), h);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        ViewParent parent = getParent();
        if (action == MotionEvent.ACTION_DOWN) {
            mLastGesture = ChartTouchListener.ChartGesture.NONE;
            if (mScrollListener != null && parent != null)
                mScrollListener.disableScroll(parent);
            if (mGestureListener != null)
                mGestureListener.onChartGestureStart(event, mLastGesture);
        }
        mGestureDetector.onTouchEvent(event);
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            if (mScrollListener != null && parent != null)
                mScrollListener.enableScroll(parent);
            if (mGestureListener != null)
                mGestureListener.onChartGestureEnd(event, mLastGesture);
        }
        return true;
    }

    /** The area left for the data: the view less its padding and the legend. */
    protected RectF getDrawArea(T data) {
        RectF area = new RectF(getPaddingLeft(), getPaddingTop(),
                getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
        if (mLegend.isEnabled())
            area.bottom -= layoutLegend(data, area, null);
        mViewPortHandler.getContentRect().set(area);
        return area;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        T data = mData;
        if (data == null || data.getEntryCount() == 0) {
            if (mNoDataText != null) {
                mTextPaint.setColor(Color.GRAY);
                mTextPaint.setTextSize(dp(12));
                mTextPaint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(mNoDataText, getWidth() / 2f, getHeight() / 2f, mTextPaint);
            }
            return;
        }
        RectF area = getDrawArea(data);
        drawData(canvas, data, area);
        if (mLegend.isEnabled())
            layoutLegend(data, area, canvas);
    }

    private List<LegendEntry> getLegendEntries(T data) {
        List<LegendEntry> custom = mLegend.getCustom();
        if (custom != null)
            return custom;
        List<LegendEntry> result = new ArrayList<LegendEntry>();
        for (IDataSet<? extends Entry> set : data.getDataSets()) {
            if (set.getLabel() != null && !set.getLabel().isEmpty())
                result.add(new LegendEntry(set.getLabel(), Legend.LegendForm.SQUARE, Float.NaN, Float.NaN, null, set.getColor(0)));
        }
        return result;
    }

    /**
     * Lays the legend out in rows under the area (one row unless word wrap is on) and returns its
     * height; draws it when a canvas is given.
     */
    private float layoutLegend(T data, RectF area, Canvas canvas) {
        List<LegendEntry> entries = getLegendEntries(data);
        if (entries.isEmpty())
            return 0;
        mTextPaint.setTextSize(dp(mLegend.getTextSize()));
        mTextPaint.setTextAlign(Paint.Align.LEFT);
        mTextPaint.setColor(mLegend.getTextColor());
        float form = dp(8);
        float gap = dp(4);
        float space = dp(10);
        float lineHeight = Math.max(form, mTextPaint.getFontSpacing()) + gap;
        float x = area.left;
        float top = area.bottom + gap;
        int rows = 1;
        for (LegendEntry entry : entries) {
            String label = entry.label == null ? "" : entry.label;
            float width = form + gap + mTextPaint.measureText(label);
            if (x > area.left && x + width > area.right && mLegend.isWordWrapEnabled()) {
                x = area.left;
                top += lineHeight;
                rows++;
            }
            if (canvas != null) {
                mPaint.setStyle(Paint.Style.FILL);
                mPaint.setColor(entry.formColor);
                float cy = top + lineHeight / 2f - gap / 2f;
                canvas.drawRect(x, cy - form / 2f, x + form, cy + form / 2f, mPaint);
                canvas.drawText(label, x + form + gap, cy - (mTextPaint.ascent() + mTextPaint.descent()) / 2f, mTextPaint);
            }
            x += width + space;
        }
        return rows * lineHeight + gap;
    }
}
