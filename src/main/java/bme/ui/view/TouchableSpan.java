package bme.ui.view;

import android.text.Spannable;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;

/**
 * Clickable span that also receives the raw touch events, through TouchLinkMovementMethod.
 */
public abstract class TouchableSpan extends ClickableSpan {

    /**
     * Returns true when the touch was fully handled; the click is then not reported.
     *
     * @param position text offset under the touch
     */
    public abstract boolean onTouch(View view, Spannable span, MotionEvent event, int position);
}
