/*
 * Stand-in for MPAndroidChart's PieChart (com.github.mikephil.charting.charts.PieChart): draws one
 * slice per entry from the rotation angle on, with a hole holding the centre text, each slice's
 * label and value, and the highlighted slice pulled out. A tap on a slice highlights it; the
 * highlight's x is the slice index.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.highlight.Highlight;

public class PieChart extends Chart<PieData> {
    private static final float HOLE_RATIO = 0.5f;

    private CharSequence mCenterText = "";
    private float mCenterTextSize = 12f;
    private int mCenterTextColor = Color.BLACK;
    private int mEntryLabelColor = Color.WHITE;
    private float mEntryLabelTextSize = 13f;
    private int mHoleColor = Color.WHITE;
    private float mRotationAngle = 270f;

    public PieChart(Context context) {
        super(context);
    }

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PieChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setCenterText(CharSequence text) {
        mCenterText = text == null ? "" : text;
        postInvalidate();
    }

    /** Size in dp. */
    public void setCenterTextSize(float sizeDp) {
        mCenterTextSize = sizeDp;
        postInvalidate();
    }

    public void setCenterTextColor(int color) {
        mCenterTextColor = color;
        postInvalidate();
    }

    public void setEntryLabelColor(int color) {
        mEntryLabelColor = color;
        postInvalidate();
    }

    /** Size in dp. */
    public void setEntryLabelTextSize(float sizeDp) {
        mEntryLabelTextSize = sizeDp;
        postInvalidate();
    }

    public void setHoleColor(int color) {
        mHoleColor = color;
        postInvalidate();
    }

    /** Angle in degrees, clockwise from 3 o'clock, where the first slice starts. */
    public void setRotationAngle(float angle) {
        mRotationAngle = angle;
        postInvalidate();
    }

    private float radius(RectF area) {
        return Math.max(0, Math.min(area.width(), area.height()) / 2f - dp(10));
    }

    @Override
    public Highlight getHighlightByTouchPoint(float x, float y) {
        PieData data = mData;
        if (data == null)
            return null;
        RectF area = getDrawArea(data);
        float r = radius(area);
        float dx = x - area.centerX();
        float dy = y - area.centerY();
        double distance = Math.sqrt(dx * dx + dy * dy);
        if (distance > r || distance < r * HOLE_RATIO)
            return null;
        PieDataSet set = data.getDataSet();
        float sum = set.getYValueSum();
        if (sum <= 0)
            return null;
        double angle = Math.toDegrees(Math.atan2(dy, dx));
        double relative = ((angle - mRotationAngle) % 360 + 720) % 360;
        float start = 0;
        for (int i = 0; i < set.getEntryCount(); i++) {
            PieEntry e = set.getEntryForIndex(i);
            float sweep = Math.abs(e.getY()) / sum * 360f;
            if (relative >= start && relative < start + sweep)
                return new Highlight(i, e.getY(), 0, -1, 0);
            start += sweep;
        }
        return null;
    }

    @Override
    protected void drawData(Canvas canvas, PieData data, RectF area) {
        PieDataSet set = data.getDataSet();
        float cx = area.centerX();
        float cy = area.centerY();
        float r = radius(area);
        float sum = set.getYValueSum();
        Highlight highlight = getHighlighted();

        mPaint.setStyle(Paint.Style.FILL);
        float angle = mRotationAngle;
        if (sum > 0) {
            for (int i = 0; i < set.getEntryCount(); i++) {
                float sweep = Math.abs(set.getEntryForIndex(i).getY()) / sum * 360f;
                float shift = highlight != null && (int) highlight.getX() == i ? dp(8) : 0;
                double mid = Math.toRadians(angle + sweep / 2f);
                float ox = (float) Math.cos(mid) * shift;
                float oy = (float) Math.sin(mid) * shift;
                mPaint.setColor(set.getColor(i));
                canvas.drawArc(new RectF(cx - r + ox, cy - r + oy, cx + r + ox, cy + r + oy), angle, sweep, true, mPaint);
                angle += sweep;
            }
        }

        mPaint.setColor(mHoleColor);
        canvas.drawCircle(cx, cy, r * HOLE_RATIO, mPaint);

        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setColor(mCenterTextColor);
        mTextPaint.setTextSize(dp(mCenterTextSize));
        String[] lines = mCenterText.toString().split("\n");
        float lineHeight = mTextPaint.getFontSpacing();
        float y = cy - lineHeight * (lines.length - 1) / 2f - (mTextPaint.ascent() + mTextPaint.descent()) / 2f;
        for (String line : lines) {
            canvas.drawText(line, cx, y, mTextPaint);
            y += lineHeight;
        }

        if (sum <= 0)
            return;
        float labelRadius = r * (1 + HOLE_RATIO) / 2f;
        angle = mRotationAngle;
        for (int i = 0; i < set.getEntryCount(); i++) {
            PieEntry e = set.getEntryForIndex(i);
            float sweep = Math.abs(e.getY()) / sum * 360f;
            double mid = Math.toRadians(angle + sweep / 2f);
            angle += sweep;
            if (sweep < 12f)
                continue;
            float lx = cx + (float) Math.cos(mid) * labelRadius;
            float ly = cy + (float) Math.sin(mid) * labelRadius;
            if (e.getLabel() != null) {
                mTextPaint.setColor(mEntryLabelColor);
                mTextPaint.setTextSize(dp(mEntryLabelTextSize));
                canvas.drawText(e.getLabel(), lx, ly, mTextPaint);
            }
            if (set.isDrawValuesEnabled()) {
                mTextPaint.setColor(set.getValueTextColor());
                mTextPaint.setTextSize(dp(set.getValueTextSize()));
                canvas.drawText(formatValue(set, e.getY(), e, 0), lx, ly + mTextPaint.getFontSpacing(), mTextPaint);
            }
        }
    }
}
