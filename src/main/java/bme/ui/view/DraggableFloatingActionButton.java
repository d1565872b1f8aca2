package bme.ui.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.design.widget.FloatingActionButton;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * FloatingActionButton that can be dragged around its parent after a long click
 */
public class DraggableFloatingActionButton extends FloatingActionButton implements View.OnTouchListener, View.OnLongClickListener
{

    /**
     * dX and dY are taken at ACTION_DOWN and kept for the whole gesture, so the button holds the
     * same offset from the finger while it moves.
     */
    private float dX; //x offset between view and finger
    private float dY; //y offset between view and finger
    private float downRawX; //initial x of finger
    private float downRawY; //initial y of finger
    private boolean mDraggableMode;
    /**
     * Compared against raw screen coordinates, so the unit is pixels. A release within 10 px on
     * both axes counts as a click.
     */
    private static final float CLICK_DRAG_TOLERANCE = 10;

    public DraggableFloatingActionButton(Context context)
    {
        super(context);
        init();
    }

    public DraggableFloatingActionButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public DraggableFloatingActionButton(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init()
    {
        // Attach touch and Long Click listener
        this.setOnTouchListener(this);
        this.setOnLongClickListener(this);

        mDraggableMode = false;
    }

    @Override
    public boolean onLongClick(View view)
    {

        // Returning true consumes the long press. Dragging starts with the next ACTION_MOVE of the
        // same gesture, using the offsets already recorded at ACTION_DOWN.
        mDraggableMode = true;
        return true;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event)
    {
        boolean retVal = false;

        // Below API 14 the listener returns false and the button handles touches as usual. The
        // drag code relies on View.getX/getY and animate().
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH )
        {
            retVal = onTouchV11(view, event);
        }

        return retVal;
    }

    @TargetApi(14)
    public boolean onTouchV11(View view, MotionEvent event)
    {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN)
        {
            // Offsets are recorded even outside draggable mode, since the long press switches that
            // mode on only after this event.
            downRawX = event.getRawX();
            downRawY = event.getRawY();
            dX = view.getX() - downRawX;
            dY = view.getY() - downRawY;
            if (mDraggableMode) // capture the gesture only in draggable mode
            {
                return true;
            }
            else
            {
                // Returning false leaves the press to the button's own handling, which is what
                // detects the long click.
                return false;
            }
        }
        else if (action == MotionEvent.ACTION_MOVE && mDraggableMode)
        {
            int viewWidth = view.getWidth();
            int viewHeight = view.getHeight();

            View viewParent = (View) view.getParent();
            int parentWidth = viewParent.getWidth();
            int parentHeight = viewParent.getHeight();

            // Raw finger position plus the offset from ACTION_DOWN gives the new position in the
            // parent's coordinates.
            float newX = event.getRawX() + dX;
            newX = Math.max(0, newX); // Don't allow the FAB past the left hand side of the parent
            // If the parent is narrower than the view, this min wins and newX goes negative.
            newX = Math.min(parentWidth - viewWidth, newX); // Don't allow the FAB past the right hand side of the parent

            float newY = event.getRawY() + dY;
            newY = Math.max(0, newY); // Don't allow the FAB past the top of the parent
            newY = Math.min(parentHeight - viewHeight, newY); // Don't allow the FAB past the bottom of the parent

            // Duration 0 moves the view at once instead of animating it.
            view.animate()
                    .x(newX)
                    .y(newY)
                    .setDuration(0)
                    .start();

            return true;
        }
        else if (action == MotionEvent.ACTION_UP)
        {
            final float upRawX = event.getRawX();
            final float upRawY = event.getRawY();

            final float dx = upRawX - downRawX;
            final float dy = upRawY - downRawY;

            // ACTION_UP arrives here whether or not dragging was on. The mode is reset so the next
            // gesture starts as a normal press.
            if (!mDraggableMode) // a normal press is released by the button's own handling
                return super.onTouchEvent(event);
            mDraggableMode = false;

            // A long press released without moving also counts as a click. The click is issued
            // here, and the button's own release handling is not called.
            if (Math.abs(dx) < CLICK_DRAG_TOLERANCE && Math.abs(dy) < CLICK_DRAG_TOLERANCE) //a click
                return performClick();
            else // a drag
                return true;

        }
        else // Do not intercept touch event, let the view handle the event as normal
        {
            // Passes the event to this button's own handler, not to the view argument. Moves
            // outside draggable mode and ACTION_CANCEL end up here.
            if (action == MotionEvent.ACTION_CANCEL)
                mDraggableMode = false;
            return super.onTouchEvent(event);
        }
    }

}
