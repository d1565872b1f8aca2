/*
 * An IconTextView styled as a spinner. When TintManager.SHOULD_BE_USED, the constructor reads the
 * background attribute, resolves it to a tint list and applies that tint to the background
 * drawable. hideKeyboard closes the soft keyboard for a given view's window.
 */
package bme.ui.spinner;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import bme.ui.TintCompat.TintInfo;
import bme.ui.TintCompat.TintManager;
import bme.ui.TintCompat.TintTypedArray;
import bme.ui.view.IconTextView;

import eu.davidea.flipview.R;

public class TextIconViewSpinner extends IconTextView {
  /**
   * Only index 0 (background) is read, through hasValue(0) and getResourceId(0, -1), so this order
   * must be kept.
   */
  private static final int[] TINT_ATTRS = {
      android.R.attr.background,
      android.R.attr.popupBackground
  };

  private TintManager mTintManager;

  private TintInfo mBackgroundTint;
  private TintInfo mInternalBackgroundTint;

  public TextIconViewSpinner(Context context, AttributeSet attrs) {
    this(context, attrs, R.attr.spinnerStyle);
  }

  public TextIconViewSpinner(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    if (TintManager.SHOULD_BE_USED) {
      final TintTypedArray a = TintTypedArray.obtainStyledAttributes(getContext(),
          attrs, TINT_ATTRS, defStyle, 0);
      if (a.hasValue(0)) {
        ColorStateList tint = a.getTintManager().getTintList(context, a.getResourceId(0, -1));
        if (tint != null) {
          setInternalBackgroundTint(tint);
        }
      }
      mTintManager = a.getTintManager();
      // Recycled only after the tint manager has been taken, since the array must not be read
      // after recycling.
      a.recycle();
    }
  }

  /**
   * An explicit background tint wins over the one from attributes; without a background drawable,
   * nothing is tinted.
   */
  private void applySupportBackgroundTint() {
    final Drawable background = getBackground();
    if (background != null) {
      if (mBackgroundTint != null) {
        TintManager.tintViewBackground(this, mBackgroundTint);
      } else if (mInternalBackgroundTint != null) {
        TintManager.tintViewBackground(this, mInternalBackgroundTint);
      }
    }
  }

  /**
   * A null list drops the internal tint; in both cases the result is applied at once.
   */
  private void setInternalBackgroundTint(ColorStateList tint) {
    if (tint != null) {
      if (mInternalBackgroundTint == null) {
        mInternalBackgroundTint = new TintInfo();
      }
      mInternalBackgroundTint.mTintList = tint;
      mInternalBackgroundTint.mHasTintList = true;
    } else {
      mInternalBackgroundTint = null;
    }

    applySupportBackgroundTint();
  }

  /**
   * Does nothing when no input method service is available.
   */
  protected void hideKeyboard(Context context, View view) {
    InputMethodManager inputMethod = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
    if ( inputMethod != null ) {
      inputMethod.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
  }
}
