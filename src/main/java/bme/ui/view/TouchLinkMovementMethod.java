package bme.ui.view;

import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * Link movement method that hands touches on a TouchableSpan to the span. A release that the span
 * does not consume is reported as a click.
 */
public class TouchLinkMovementMethod extends LinkMovementMethod {
    private static TouchLinkMovementMethod sInstance;

    public static MovementMethod getMovementMethodInstance() {
        if (sInstance == null) {
            sInstance = new TouchLinkMovementMethod();
        }
        return sInstance;
    }

    /**
     * Text offset under the touch, or -1 when the widget has no layout yet.
     */
    private int getOffset(TextView widget, MotionEvent event) {
        Layout layout = widget.getLayout();
        if (layout == null) {
            return -1;
        }
        int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
        int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
        int line = layout.getLineForVertical(y);
        return layout.getOffsetForHorizontal(line, x);
    }

    private TouchableSpan getSpan(TextView widget, Spannable buffer, MotionEvent event) {
        int offset = getOffset(widget, event);
        if (offset < 0) {
            return null;
        }
        TouchableSpan[] spans = buffer.getSpans(offset, offset, TouchableSpan.class);
        return spans.length > 0 ? spans[0] : null;
    }

    /**
     * True when the event falls on a TouchableSpan of the text.
     */
    public boolean isTagEvent(TextView widget, Spannable buffer, MotionEvent event) {
        return getSpan(widget, buffer, event) != null;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP) {
            TouchableSpan span = getSpan(widget, buffer, event);
            if (span != null) {
                boolean handled = span.onTouch(widget, buffer, event, getOffset(widget, event));
                if (action == MotionEvent.ACTION_UP && !handled) {
                    span.onClick(widget);
                }
                return true;
            }
        }
        return super.onTouchEvent(widget, buffer, event);
    }
}
