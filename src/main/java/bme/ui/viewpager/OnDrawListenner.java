package bme.ui.viewpager;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

/**
 * Draws extra content over a view; the view calls draw from its own onDraw.
 */
public abstract class OnDrawListenner {
    protected Context mContext;

    public OnDrawListenner(Context context) {
        mContext = context;
    }

    public abstract void draw(Canvas canvas, View view);
}
