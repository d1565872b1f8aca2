/*
 * Linear layout that can paint a rounded value bar behind its children and a thin marker strip at
 * its left edge. The bar length comes from an explicit width ratio, or from value divided by
 * maximum when that ratio is 0, and is scaled by the maximum width ratio. Setters only store
 * state, so changes appear on the next draw pass. Both shapes reuse a single rectangle and paint,
 * and onDraw sets their colour and bounds right before each draw.
 */
package bme.ui.layout;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import bme.database.colors.ReadableColors;

public class BarsLinearLayout extends LinearLayout
{
	private RectF mBarRect;
	private boolean mLeftSide;
	private boolean mBar;
	private int mBarColor;
	private int mBarAlpha;
	private double mBarHeightRatio;
	private double mBarMaxWidthRatio;
	private Paint mBubblePaint;
	private double mValue;
	private double mMaxValue;
	private double mWidthRatio;
	private boolean mSideMarker;
	private int mMarkerColor;
	private int mMarkerBarWidth;
	private int mMarkerBarPadding;
	
	public BarsLinearLayout(Context context)
	{
		super(context);
		initialize(context);
	}

	public BarsLinearLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initialize(context);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public BarsLinearLayout(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		initialize(context);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public BarsLinearLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
	{
		super(context, attrs, defStyleAttr, defStyleRes);
		initialize(context);
	}
	
    private void initialize(Context context)
    {
        // Without this a LinearLayout with no background skips onDraw, and nothing would be
        // painted.
        setWillNotDraw(false);
        mBarColor = ReadableColors.getColor(0L);
        mBarAlpha = 0xff;
        mBubblePaint = new Paint(0);
        mBubblePaint.setStyle(Paint.Style.FILL);
        mBubblePaint.setColor(mBarColor);
        mBubblePaint.setAlpha(mBarAlpha);
        mBarRect = new RectF();
        
        mMarkerBarPadding = 2;
        mMarkerBarWidth = 4;
        mBarHeightRatio = 0.9;
        // Together with a ratio of 1 this makes a full bar cover 40% of the width. Both the bar
        // and the marker are off until setBar or setSideMarker enable them.
        mBarMaxWidthRatio = 0.4;
        mWidthRatio = 0.0;
        
        mSideMarker = false;
        mBar = false;
    }    

    private void setValueBarRect(int width, int height)
    {
    	double widthRatio;
    	// A ratio of 0 counts as unset, and mValue/mMaxValue is used instead.
    	if (mWidthRatio == 0.0)
    		widthRatio = getBarWidthRatio(mValue, mMaxValue);
    	else
    		widthRatio = mWidthRatio;
        
        // Overshoot is capped at a fixed 1.2 rather than kept at its size; a value of 300 against
        // a maximum of 200 gives 1.5, which becomes 1.2, or 48% of the width at the default
        // maximum ratio.
        if (widthRatio > 1.)
        	widthRatio = 1.2;
        
    	// For a width of 500, a ratio of 0.5 and the default maximum of 0.4, the bar is 100 px
    	// long.
    	float widthMax = (float)(mBarMaxWidthRatio * widthRatio) * width;
    	float heightMax = (float)(mBarHeightRatio) * height;

    	if (mLeftSide)
    	{
    		// The outer edge extends 15 px past the view edge, so only the inner end shows rounded
    		// corners.
    		mBarRect.left = -15;
    		mBarRect.right = widthMax;
    	}
    	else
    	{
            mBarRect.left = width - widthMax;
            mBarRect.right = width + 15;
    	}
        // This centres the bar vertically; a height of 100 with ratio 0.9 gives a top of 5 and a
        // bottom of 95.
        mBarRect.top = (height - heightMax) / 2;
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
        
        int width = getWidth();
        int height = getHeight();

        // The bar is drawn before the marker, so the marker paints over it; both rewrite mBarRect
        // and the paint colour in turn.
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
            // Alpha is forced to opaque, so the default marker colour of 0 draws black rather than
            // transparent.
            mBubblePaint.setAlpha(0xff);
        	setMarkerBarRect(width, height);
            canvas.drawRect(mBarRect, mBubblePaint);
        }
    }

    public int getBubbleColor()
    {
        return mBarColor;
    }

    /**
     * The alpha is applied again because Paint.setColor also replaces alpha with the colour's own
     * alpha byte.
     */
    public void setBarColor(int AColor)
    {
        mBarColor = AColor;
        mBubblePaint.setColor(mBarColor);
        mBubblePaint.setAlpha(mBarAlpha);
    }
    
    public void setBarMaxWidthRatio(double ARatio)
    {
    	mBarMaxWidthRatio = ARatio;
    }
	
    public void setBarValue(double AValue)
    {
    	mValue = AValue;
    }
    
    public void setBarMaxValue(double AValue)
    {
    	mMaxValue = AValue;
    }
    
    public void setBarWidthRatio(double AWidthRatio)
    {
    	mWidthRatio = AWidthRatio;
    }

    /**
     * A computed ratio of 0, from a zero value or a zero maximum, counts as unset, so onDraw falls
     * back to mValue and mMaxValue.
     */
    public void setBarWidthRatio(double AValue, double AMaxValue)
    {
    	mWidthRatio = getBarWidthRatio(AValue, AMaxValue);
    }

    public void setLeftSide(boolean ASide)
    {
    	mLeftSide = ASide;
    }
    
    public void setSideMarker(boolean ASideMarker)
    {
   		mSideMarker = ASideMarker;
    }

    public void setBar(boolean ABar)
    {
    	mBar = ABar;
    }
    
    public void setMarkerColor(int AColor)
    {
    	mMarkerColor = AColor;
    }
    
    public void setBarAlpha(int AAlpha)
    {
    	mBarAlpha = AAlpha;
    }
    
    /**
     * A zero maximum gives 0 instead of dividing by zero.
     */
    private double getBarWidthRatio(double AValue, double AMaxValue)
    {
    	double widthRatio;
    	if (AMaxValue != 0)
    		widthRatio = AValue / AMaxValue;
    	else
    		widthRatio = 0.;
    	
    	return widthRatio;
    }
}
