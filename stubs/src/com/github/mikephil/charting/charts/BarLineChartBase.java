/*
 * Stand-in for MPAndroidChart's BarLineChartBase (com.github.mikephil.charting.charts): a chart with
 * an x axis, a left and a right y axis (labels, grid, limit lines of the left axis) that draws the
 * bar data and line data its subclass hands over. A tap highlights the bar column (and the stacked
 * part) or the line point under it. Nothing scrolls or zooms.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.highlight.Range;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

public abstract class BarLineChartBase<T extends ChartData<? extends IDataSet<? extends Entry>>> extends Chart<T> {
    private static final int Y_LABEL_INTERVALS = 5;

    private final XAxis mXAxis = new XAxis();
    private final YAxis mAxisLeft = new YAxis();
    private final YAxis mAxisRight = new YAxis();
    private boolean mAutoScaleMinMaxEnabled;
    private boolean mHighlightPerDragEnabled = true;
    /** When set, the x range ends half a bar width beyond the outer bars instead of half a unit. */
    protected boolean mFitBars;

    // The frame of the last layout: the content rect and the value range it shows.
    private final RectF mContent = new RectF();
    private float mMinX;
    private float mMaxX;
    private float mMinY;
    private float mMaxY;

    public BarLineChartBase(Context context) {
        super(context);
    }

    public BarLineChartBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BarLineChartBase(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    public void setAutoScaleMinMaxEnabled(boolean enabled) {
        mAutoScaleMinMaxEnabled = enabled;
    }

    public void setHighlightPerDragEnabled(boolean enabled) {
        mHighlightPerDragEnabled = enabled;
    }

    /** The bar part of the data, or null. */
    protected BarData getBarData() {
        return null;
    }

    /** The line part of the data, or null. */
    protected LineData getLineData() {
        return null;
    }

    private float px(float x) {
        return mContent.left + (x - mMinX) / (mMaxX - mMinX) * mContent.width();
    }

    private float py(float y) {
        return mContent.bottom - (y - mMinY) / (mMaxY - mMinY) * mContent.height();
    }

    private String axisLabel(AxisBase axis, float value) {
        if (axis.getValueFormatter() != null)
            return axis.getValueFormatter().getFormattedValue(value, axis);
        return formatDefault(value);
    }

    private float yLabelsWidth(YAxis axis) {
        if (!axis.isEnabled())
            return 0;
        mTextPaint.setTextSize(dp(axis.getTextSize()));
        float width = 0;
        for (int i = 0; i <= Y_LABEL_INTERVALS; i++)
            width = Math.max(width, mTextPaint.measureText(axisLabel(axis, yTick(i))));
        return width + dp(6);
    }

    private float yTick(int i) {
        return mMinY + (mMaxY - mMinY) * i / Y_LABEL_INTERVALS;
    }

    /** Works out the value range and the content rect for the current data. */
    private void computeFrame(T data) {
        RectF area = getDrawArea(data);
        BarData bars = getBarData();
        boolean hasBars = bars != null && bars.getEntryCount() > 0;

        float minX = data.getXMin();
        float maxX = data.getXMax();
        float minY = data.getYMin();
        float maxY = data.getYMax();
        if (hasBars) {
            float pad = mFitBars ? bars.getBarWidth() / 2f : 0.5f;
            minX -= pad;
            maxX += pad;
            minY = Math.min(minY, 0);
            maxY = Math.max(maxY, 0);
        }
        if (maxX - minX <= 0) {
            minX -= 0.5f;
            maxX += 0.5f;
        }
        for (LimitLine line : mAxisLeft.getLimitLines()) {
            minY = Math.min(minY, line.getLimit());
            maxY = Math.max(maxY, line.getLimit());
        }
        if (maxY - minY <= 0) {
            minY -= 1;
            maxY += 1;
        }
        float span = maxY - minY;
        maxY += span * 0.1f;
        if (minY < 0 || !hasBars)
            minY -= span * 0.1f;
        mMinX = minX;
        mMaxX = maxX;
        mMinY = minY;
        mMaxY = maxY;

        mContent.set(area);
        mContent.left += yLabelsWidth(mAxisLeft);
        mContent.right -= yLabelsWidth(mAxisRight);
        if (mXAxis.isEnabled()) {
            mTextPaint.setTextSize(dp(mXAxis.getTextSize()));
            float height = mTextPaint.getFontSpacing() + dp(4);
            if (mXAxis.getPosition() == XAxis.XAxisPosition.TOP)
                mContent.top += height;
            else
                mContent.bottom -= height;
        }
        mContent.top += dp(4);
        mViewPortHandler.getContentRect().set(mContent);
    }

    @Override
    protected void drawData(Canvas canvas, T data, RectF area) {
        computeFrame(data);
        if (mContent.width() <= 0 || mContent.height() <= 0)
            return;
        drawAxes(canvas);
        BarData bars = getBarData();
        if (bars != null)
            drawBars(canvas, bars);
        LineData lines = getLineData();
        if (lines != null)
            drawLines(canvas, lines);
        drawLimitLines(canvas);
    }

    private void drawAxes(Canvas canvas) {
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(dp(0.5f));
        mPaint.setColor(Color.argb(60, 128, 128, 128));
        for (int i = 0; i <= Y_LABEL_INTERVALS; i++) {
            float y = py(yTick(i));
            canvas.drawLine(mContent.left, y, mContent.right, y, mPaint);
        }
        if (mMinY < 0 && mMaxY > 0) {
            mPaint.setColor(Color.argb(140, 128, 128, 128));
            canvas.drawLine(mContent.left, py(0), mContent.right, py(0), mPaint);
        }

        for (int side = 0; side < 2; side++) {
            YAxis axis = side == 0 ? mAxisLeft : mAxisRight;
            if (!axis.isEnabled())
                continue;
            mTextPaint.setTextSize(dp(axis.getTextSize()));
            mTextPaint.setColor(axis.getTextColor());
            mTextPaint.setTextAlign(side == 0 ? Paint.Align.RIGHT : Paint.Align.LEFT);
            float x = side == 0 ? mContent.left - dp(3) : mContent.right + dp(3);
            for (int i = 0; i <= Y_LABEL_INTERVALS; i++) {
                float value = yTick(i);
                canvas.drawText(axisLabel(axis, value), x, py(value) - (mTextPaint.ascent() + mTextPaint.descent()) / 2f, mTextPaint);
            }
        }

        if (!mXAxis.isEnabled())
            return;
        mTextPaint.setTextSize(dp(mXAxis.getTextSize()));
        mTextPaint.setColor(mXAxis.getTextColor());
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        float step = mXAxis.getGranularity() > 0 ? mXAxis.getGranularity() : 1f;
        float first = (float) Math.ceil(mMinX / step) * step;
        int count = (int) Math.min(10000, Math.floor((mMaxX - first) / step) + 1);
        if (count <= 0)
            return;
        String[] labels = new String[count];
        float widest = 0;
        for (int i = 0; i < count; i++) {
            labels[i] = axisLabel(mXAxis, first + i * step);
            widest = Math.max(widest, mTextPaint.measureText(labels[i]));
        }
        int every = Math.max(1, (int) Math.ceil(count * (widest + dp(6)) / mContent.width()));
        float y = mXAxis.getPosition() == XAxis.XAxisPosition.TOP
                ? mContent.top - dp(6) - mTextPaint.descent()
                : mContent.bottom + dp(2) - mTextPaint.ascent();
        for (int i = 0; i < count; i += every)
            canvas.drawText(labels[i], px(first + i * step), y, mTextPaint);
    }

    private boolean isHighlighted(int dataIndex, int dataSetIndex, Entry e, int stackIndex) {
        Highlight h = getHighlighted();
        return h != null && h.getDataIndex() == dataIndex && h.getDataSetIndex() == dataSetIndex
                && h.getX() == e.getX() && h.getStackIndex() == stackIndex;
    }

    private void drawValue(Canvas canvas, IDataSet<?> set, String text, float x, float y) {
        if (text == null || text.isEmpty())
            return;
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setTextSize(dp(set.getValueTextSize()));
        mTextPaint.setColor(set.getValueTextColor());
        canvas.drawText(text, x, y, mTextPaint);
    }

    private void drawBars(Canvas canvas, BarData bars) {
        float halfWidth = bars.getBarWidth() / 2f;
        Paint shade = new Paint();
        shade.setColor(Color.argb(90, 0, 0, 0));
        for (int si = 0; si < bars.getDataSetCount(); si++) {
            IBarDataSet set = bars.getDataSetByIndex(si);
            for (int i = 0; i < set.getEntryCount(); i++) {
                BarEntry e = set.getEntryForIndex(i);
                float left = px(e.getX() - halfWidth);
                float right = px(e.getX() + halfWidth);
                float cx = (left + right) / 2f;
                Range[] ranges = e.getRanges();
                mPaint.setStyle(Paint.Style.FILL);
                if (ranges == null) {
                    float top = py(Math.max(0, e.getY()));
                    float bottom = py(Math.min(0, e.getY()));
                    mPaint.setColor(set.getColor(i));
                    canvas.drawRect(left, top, right, bottom, mPaint);
                    if (isHighlighted(0, si, e, -1))
                        canvas.drawRect(left, top, right, bottom, shade);
                    if (set.isDrawValuesEnabled()) {
                        String text = formatValue(set, e.getY(), e, si);
                        mTextPaint.setTextSize(dp(set.getValueTextSize()));
                        float y = e.getY() >= 0 ? top - dp(3) : bottom + dp(3) - mTextPaint.ascent();
                        drawValue(canvas, set, text, cx, y);
                    }
                } else {
                    float[] vals = e.getYVals();
                    for (int k = 0; k < ranges.length; k++) {
                        float top = py(ranges[k].to);
                        float bottom = py(ranges[k].from);
                        mPaint.setColor(set.getColor(k));
                        canvas.drawRect(left, top, right, bottom, mPaint);
                        if (isHighlighted(0, si, e, k))
                            canvas.drawRect(left, top, right, bottom, shade);
                        if (set.isDrawValuesEnabled()) {
                            e.beforeFormatFalue(vals[k], k);
                            String text = formatValue(set, vals[k], e, si);
                            mTextPaint.setTextSize(dp(set.getValueTextSize()));
                            if (bottom - top >= mTextPaint.getFontSpacing())
                                drawValue(canvas, set, text, cx, (top + bottom) / 2f - (mTextPaint.ascent() + mTextPaint.descent()) / 2f);
                        }
                    }
                }
            }
        }
    }

    private void drawLines(Canvas canvas, LineData lines) {
        for (int si = 0; si < lines.getDataSetCount(); si++) {
            ILineDataSet set = lines.getDataSetByIndex(si);
            int count = set.getEntryCount();
            if (count == 0)
                continue;
            Path path = new Path();
            float prevX = 0;
            float prevY = 0;
            for (int i = 0; i < count; i++) {
                Entry e = set.getEntryForIndex(i);
                float x = px(e.getX());
                float y = py(e.getY());
                if (i == 0)
                    path.moveTo(x, y);
                else if (set.getMode() == LineDataSet.Mode.CUBIC_BEZIER) {
                    float mid = (prevX + x) / 2f;
                    path.cubicTo(mid, prevY, mid, y, x, y);
                } else
                    path.lineTo(x, y);
                prevX = x;
                prevY = y;
            }
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(dp(1.5f));
            mPaint.setColor(set.getColor(0));
            canvas.drawPath(path, mPaint);

            mPaint.setStyle(Paint.Style.FILL);
            for (int i = 0; i < count; i++) {
                Entry e = set.getEntryForIndex(i);
                float x = px(e.getX());
                float y = py(e.getY());
                canvas.drawCircle(x, y, isHighlighted(1, si, e, -1) ? dp(5) : dp(3), mPaint);
                if (set.isDrawValuesEnabled())
                    drawValue(canvas, set, formatValue(set, e.getY(), e, si), x, y - dp(6));
            }
        }
    }

    private void drawLimitLines(Canvas canvas) {
        for (LimitLine line : mAxisLeft.getLimitLines()) {
            if (!line.isEnabled())
                continue;
            float y = py(line.getLimit());
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(dp(line.getLineWidth()));
            mPaint.setColor(line.getLineColor());
            canvas.drawLine(mContent.left, y, mContent.right, y, mPaint);
            if (line.getLabel() != null && !line.getLabel().isEmpty()) {
                mTextPaint.setTextAlign(Paint.Align.RIGHT);
                mTextPaint.setTextSize(dp(line.getTextSize()));
                mTextPaint.setColor(line.getTextColor());
                canvas.drawText(line.getLabel(), mContent.right - dp(2), y - dp(2), mTextPaint);
            }
        }
    }

    @Override
    public Highlight getHighlightByTouchPoint(float x, float y) {
        T data = mData;
        if (data == null || !data.isHighlightEnabled())
            return null;
        computeFrame(data);
        if (mContent.width() <= 0 || mContent.height() <= 0)
            return null;

        BarData bars = getBarData();
        if (bars != null && bars.isHighlightEnabled()) {
            Highlight column = null;
            float halfWidth = bars.getBarWidth() / 2f;
            for (int si = 0; si < bars.getDataSetCount(); si++) {
                IBarDataSet set = bars.getDataSetByIndex(si);
                for (int i = 0; i < set.getEntryCount(); i++) {
                    BarEntry e = set.getEntryForIndex(i);
                    if (x < px(e.getX() - halfWidth) || x > px(e.getX() + halfWidth))
                        continue;
                    Range[] ranges = e.getRanges();
                    int stack = -1;
                    boolean inside;
                    if (ranges == null) {
                        inside = y >= py(Math.max(0, e.getY())) && y <= py(Math.min(0, e.getY()));
                    } else {
                        float nearest = Float.MAX_VALUE;
                        inside = false;
                        for (int k = 0; k < ranges.length; k++) {
                            float top = py(ranges[k].to);
                            float bottom = py(ranges[k].from);
                            float distance = y < top ? top - y : (y > bottom ? y - bottom : 0);
                            if (distance < nearest) {
                                nearest = distance;
                                stack = k;
                                inside = distance == 0;
                            }
                        }
                    }
                    Highlight h = new Highlight(e.getX(), e.getY(), si, stack, 0);
                    if (inside)
                        return h;
                    if (column == null)
                        column = h;
                }
            }
            if (column != null)
                return column;
        }

        LineData lines = getLineData();
        if (lines != null && lines.isHighlightEnabled()) {
            Highlight nearest = null;
            float best = dp(24);
            for (int si = 0; si < lines.getDataSetCount(); si++) {
                ILineDataSet set = lines.getDataSetByIndex(si);
                for (int i = 0; i < set.getEntryCount(); i++) {
                    Entry e = set.getEntryForIndex(i);
                    float distance = (float) Math.hypot(px(e.getX()) - x, py(e.getY()) - y);
                    if (distance <= best) {
                        best = distance;
                        nearest = new Highlight(e.getX(), e.getY(), si, -1, 1);
                    }
                }
            }
            return nearest;
        }
        return null;
    }
}
