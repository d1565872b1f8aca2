/*
 * Relative layout that paints a right-aligned rounded value bar and a left-edge marker strip
 * behind its children. Unlike the linear variant, both shapes are on by default. The bar always
 * keeps a minimum length, and it grows with the width ratio without any cap. Setters store state
 * only, and the single rectangle and paint are reconfigured in onDraw for each shape.
 */
package bme.ui.layout;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import bme.database.colors.ReadableColors;

public class BarsRelativeLayout extends RelativeLayout
{
	private RectF mBubbleRect;
	private RectF mBarRect;
	private boolean mBar;
	private boolean mBubble;
	private int mBarColor;
	private int mBarAlpha;
	private float mBubblePadding;
	private double mBarHeightRatio;
	private double mBarMaxWidthRatio;
	private double mBarMinWidthRatio;
	private Paint mBubblePaint;
	private double mWidthRatio;
	private boolean mSideMarker;
	private int mMarkerColor;
	private int mMarkerBarWidth;
	private int mMarkerBarPadding;
	
	public BarsRelativeLayout(Context context)
	{
		super(context);
		initialize(context);
	}

	public BarsRelativeLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initialize(context);
	}

	public BarsRelativeLayout(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		initialize(context);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public BarsRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
	{
		super(context, attrs, defStyleAttr, defStyleRes);
		initialize(context);
	}
	
    private void initialize(Context context)
    {
        setWillNotDraw(false);
        mBubble = false;
        mBar = true;
        // The marker is enabled here, and mMarkerColor defaults to 0; drawn with alpha forced to
        // 0xff, it shows black until setMarkerColor is called.
        mSideMarker = true;
        mBarColor = ReadableColors.getColor(0L);
        mBarAlpha = 0xff;
        
        mBubblePadding = 2;
        mBubblePaint = new Paint(0);
        mBubblePaint.setStyle(Paint.Style.FILL);
        mBubblePaint.setColor(mBarColor);
        mBubblePaint.setAlpha(mBarAlpha);
        mBarRect = new RectF();
        
        mMarkerBarPadding = 2;
        mMarkerBarWidth = 4;
        mBarHeightRatio = 0.9;
        mBarMaxWidthRatio = 0.4;
        mBarMinWidthRatio = 0.1;
        // With ratio 1 the bar spans 0.4 + 0.1, so half of the width.
        mWidthRatio = 1.0;
    }    

    private void setBubbleRect(int width, int height, int offset, int size)
    {
    	if (mBubbleRect == null)
    		mBubbleRect = new RectF();
        mBubbleRect.left = width - (height - mBubblePadding);
        mBubbleRect.top = mBubblePadding;
        mBubbleRect.right = width - mBubblePadding;
        mBubbleRect.bottom = height - mBubblePadding;
    }

    private void setValueBarRect(int width, int height)
    {
    	// For a width of 500 and a ratio of 0.5, the length is 0.4·0.5·500 + 500·0.1 = 150, so
    	// left is 350; a ratio of 0 still leaves 50 px.
    	float widthMax = (float)(mBarMaxWidthRatio * mWidthRatio * width + width * mBarMinWidthRatio);
    	float heightMax = (float)(mBarHeightRatio) * height;

        mBarRect.left = width - widthMax;
        mBarRect.top = (height - heightMax) / 2;
        // The right edge extends 15 px past the view, so the rounded corners show only at the left
        // end.
        mBarRect.right = width + 15;
        mBarRect.bottom = (height + heightMax) / 2;
    }
    
    private void setMarkerBarRect(int width, int height)
    {
        mBarRect.left = mMarkerBarPadding;
        mBarRect.top =  0;
        mBarRect.right = mMarkerBarPadding + mMarkerBarWidth;
        mBarRect.bottom = height;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        
        if (mBubble)
            canvas.drawOval(mBubbleRect, mBubblePaint);
        
        int width = getWidth();
        int height = getHeight();

        // The bar is painted before the marker, and both reuse mBarRect, so the marker always
        // overlays the bar.
        if (mBar)
        {
            mBubblePaint.setColor(mBarColor);
            mBubblePaint.setAlpha(mBarAlpha);
        	setValueBarRect(width, height);
            canvas.drawRoundRect(mBarRect, 10.f, 20.f, mBubblePaint);
        }

        if (mSideMarker)
        {
            mBubblePaint.setColor(mMarkerColor);
            mBubblePaint.setAlpha(0xff);
        	setMarkerBarRect(width, height);
            canvas.drawRect(mBarRect, mBubblePaint);
        }
    }

    public int getBarColor()
    {
        return mBarColor;
    }

    public void setBarColor(int AColor)
    {
        mBarColor = AColor;
        // Alpha is restored after setColor because setColor replaces it with the colour's own
        // alpha byte.
        mBubblePaint.setColor(mBarColor);
        mBubblePaint.setAlpha(mBarAlpha);
    }

    public void setMarkerColor(int AColor)
    {
    	mMarkerColor = AColor;
    }
    
    public void setBarMaxWidthRatio(double ARatio)
    {
    	mBarMaxWidthRatio = ARatio;
    }
	
    public void setBarWidthRatio(double AWidthRatio)
    {
        mWidthRatio = AWidthRatio;
    }

    public void setBarWidthRatio(double AValue, double AMaxValue)
    {
        // A zero maximum sets the ratio to 0, which still draws the minimum-length bar.
        if (AMaxValue != 0)
        	mWidthRatio = AValue / AMaxValue;
        else
        	mWidthRatio = 0;
    }

    public void setBarVisible(boolean ABar)
    {
    	mBar = ABar;
    }
    
    public void setSideMarker(boolean ASideMarker)
    {
   		mSideMarker = ASideMarker;
    }
    
    public void setBarAlpha(int AAlpha)
    {
    	mBarAlpha = AAlpha;
    }
}
