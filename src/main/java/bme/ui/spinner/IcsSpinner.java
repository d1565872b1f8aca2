package bme.ui.spinner;

import android.content.Context;
import android.support.v7.widget.AppCompatSpinner;
import android.util.AttributeSet;

/**
 * Spinner used for object and condition fields in the editors.
 */
public class IcsSpinner extends AppCompatSpinner {

    public IcsSpinner(Context context) {
        super(context);
    }

    public IcsSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IcsSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
