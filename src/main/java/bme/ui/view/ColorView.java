package bme.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Plain view that shows its background color; when square, its height follows its width.
 */
public class ColorView extends View {
    private boolean mIsSquare;

    public ColorView(Context context) {
        super(context);
    }

    public ColorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setIsSquare(boolean isSquare) {
        if (mIsSquare != isSquare) {
            mIsSquare = isSquare;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mIsSquare) {
            super.onMeasure(widthMeasureSpec, widthMeasureSpec);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
