package bme.ui.TintCompat;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

/**
 * TypedArray wrapper that also hands out the TintManager for the resources it reads.
 */
public class TintTypedArray {
    private final TypedArray mWrapped;
    private TintManager mTintManager;

    private TintTypedArray(TypedArray array) {
        mWrapped = array;
    }

    public static TintTypedArray obtainStyledAttributes(Context context, AttributeSet set, int[] attrs,
                                                        int defStyleAttr, int defStyleRes) {
        return new TintTypedArray(context.obtainStyledAttributes(set, attrs, defStyleAttr, defStyleRes));
    }

    public boolean hasValue(int index) {
        return mWrapped.hasValue(index);
    }

    public int getResourceId(int index, int defValue) {
        return mWrapped.getResourceId(index, defValue);
    }

    public TintManager getTintManager() {
        if (mTintManager == null) {
            mTintManager = new TintManager();
        }
        return mTintManager;
    }

    public void recycle() {
        mWrapped.recycle();
    }
}
