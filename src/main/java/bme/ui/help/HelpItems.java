package bme.ui.help;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import bme.ui.view.BZAppColors;

import java.util.ArrayList;

/**
 * Help for the views of a screen: every visible view that has a content description gets a
 * numbered label drawn over it, and the list holds the number and description for each label.
 */
public class HelpItems extends ArrayList<HelpItems.HelpItem> {

    public static class HelpItem {
        private final int mNumber;
        private final CharSequence mDescription;
        private final View mView;
        private final Drawable mLabel;

        HelpItem(int number, CharSequence description, View view, Drawable label) {
            mNumber = number;
            mDescription = description;
            mView = view;
            mLabel = label;
        }

        public int getNumber() {
            return mNumber;
        }

        public CharSequence getDescription() {
            return mDescription;
        }
    }

    /**
     * Labels the described views inside target, numbered in layout order starting at 1.
     */
    public void createLabels(ViewGroup target) {
        addLabels(target);
    }

    private void addLabels(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child.getVisibility() != View.VISIBLE) {
                continue;
            }
            CharSequence description = child.getContentDescription();
            if (description != null && description.length() > 0) {
                int number = size() + 1;
                Drawable label = new LabelDrawable(String.valueOf(number), child.getResources().getDisplayMetrics().density);
                label.setBounds(0, 0, child.getWidth(), child.getHeight());
                child.getOverlay().add(label);
                add(new HelpItem(number, description, child, label));
            } else if (child instanceof ViewGroup) {
                addLabels((ViewGroup) child);
            }
        }
    }

    /**
     * Removes the labels from their views; the list itself is kept.
     */
    public void hideLabels() {
        for (HelpItem item : this) {
            item.mView.getOverlay().remove(item.mLabel);
        }
    }

    @Override
    public void clear() {
        hideLabels();
        super.clear();
    }

    /**
     * Round badge with the label number in the top left corner of the view.
     */
    private static class LabelDrawable extends Drawable {
        private final String mText;
        private final float mRadius;
        private final Paint mCirclePaint;
        private final Paint mTextPaint;

        LabelDrawable(String text, float density) {
            mText = text;
            mRadius = 10 * density;
            mCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            mCirclePaint.setColor(BZAppColors.LINK_ACTIVE_COLOR != 0 ? BZAppColors.LINK_ACTIVE_COLOR : 0xFF33B5E5);
            mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            mTextPaint.setColor(0xFFFFFFFF);
            mTextPaint.setTextAlign(Paint.Align.CENTER);
            mTextPaint.setTextSize(12 * density);
        }

        @Override
        public void draw(Canvas canvas) {
            float cx = getBounds().left + mRadius;
            float cy = getBounds().top + mRadius;
            canvas.drawCircle(cx, cy, mRadius, mCirclePaint);
            canvas.drawText(mText, cx, cy - (mTextPaint.descent() + mTextPaint.ascent()) / 2, mTextPaint);
        }

        @Override
        public void setAlpha(int alpha) {
            mCirclePaint.setAlpha(alpha);
            mTextPaint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            mCirclePaint.setColorFilter(colorFilter);
            mTextPaint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
