package bme.activity.dialogs;

import android.content.Context;

/**
 * Worker thread that reports its progress to a ProgressDialogHandler. Subclasses do their work in
 * run() and post messages through getHandler().
 */
public abstract class ProgressThread extends Thread {
    private Context mContext;
    private ProgressDialogHandler mHandler;

    public ProgressThread(Context context, ProgressDialogHandler handler) {
        mContext = context;
        mHandler = handler;
    }

    public Context getContext() {
        return mContext;
    }

    public ProgressDialogHandler getHandler() {
        return mHandler;
    }

    @Override
    public abstract void run();
}
