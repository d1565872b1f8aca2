/*
 * Carries a per-activity object and a progress dialog handler across activity recreation by
 * storing them in the application object. Each instance is keyed by its class name plus a UUID
 * stored in the intent, so a recreated activity with the same intent finds its own data.
 * onSaveInstanceState stores the retained object under that key and a running progress handler in
 * one unkeyed slot; onCreate reads both back and clears them, and onStart clears them again.
 * Subclasses decide whether retaining applies and how the object is created, type-checked and
 * restored.
 */
package bme.activity.activities;

import android.content.Intent;
import android.os.Bundle;

import biz.velrilix.budgetlib.BZApplication;

import bme.activity.dialogs.ProgressDialogHandler;

import java.util.UUID;

public abstract class RetainActivity extends ThemeActivity {

    // ProgressDialog handler
    private ProgressDialogHandler mRetainHandler;
    /**
     * The object last created or restored; onSaveInstanceState saves it when getActualRetainObject
     * returns null.
     */
    private Object mRetainObject;

    /**
     * True from onStop until the next onStart; BaseViewsActivity uses it to defer refreshes.
     */
    private boolean mIsStopped;

    /**
     * Gives the key "<class name>#<uuid>", generating the UUID on first use and storing it in the
     * intent so later calls return the same key; without an intent the key is the class name
     * alone.
     */
    protected String getActvityUniqueTag() {
        Intent intent = getIntent();
        String result = getClass().getName();
        if (intent != null) {
            String uuid = intent.getStringExtra("activityUUID");
            if (uuid == null) {
                uuid = UUID.randomUUID().toString();
                intent.putExtra("activityUUID", uuid);
            }
            result = result.concat("#").concat(uuid);
        }
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /**
         * Should be restored before restoreDialogState() call
         */
        if (isRetainingSupported()) {
            // Runs inside onCreate, so createRetainObject is called before any code a subclass
            // places after super.onCreate, such as BaseViewsActivity's receiver registration.
            restoreRetainedState(savedInstanceState);
        }

        // The handler is read back after the retained object and only then rebound to this
        // activity.
        restoreDialogHandlerRetainedState(savedInstanceState);
        restoreDialogState();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save state data
        if (isRetainingSupported()) {
            // A subclass can supply a newer object here; otherwise the one held since onCreate is
            // saved.
            Object retainData = getActualRetainObject();
            if (retainData == null) {
                retainData = mRetainObject;
            }

            // The retained object is stored under this activity's key, while a handler whose
            // progress is still running goes to the single unkeyed slot shared by all activities.
            String uuid = getActvityUniqueTag();
            ((BZApplication)getApplication()).setRetainData(
                    uuid,
                    retainData
            );
        }

        // Save task handler for progress dialog
        if (mRetainHandler != null && mRetainHandler.getProgressRunning()) {
            ((BZApplication)getApplication()).setRetainData(mRetainHandler);
        }
    }

    @Override
    protected void onDestroy() {
        // beforeSaveInstance runs on every destroy, before the visible progress dialog is
        // dismissed and before the superclass tears the activity down.
        beforeSaveInstance();
        if (mRetainHandler != null) {
            mRetainHandler.dismissProgressDialog();
        }
        super.onDestroy();
    }

    public ProgressDialogHandler getHandler() {
        return mRetainHandler;
    }

    /**
     * Restore state for retained object.
     */
    @SuppressWarnings("unused")
    private void restoreRetainedState(Bundle savedInstanceState) {

        String uuid = getActvityUniqueTag();

        Object data = ((BZApplication)getApplication()).getRetainData(uuid);

        // Missing data or data of the wrong class leads to createRetainObject; matching data is
        // restored and kept, and the key is cleared afterwards so the data is used only once.
        if (data == null) {
            mRetainObject = createRetainObject();
        } else {
            if (getRetainObjectClass().isAssignableFrom(data.getClass())) {
                restoreRetainObject(data);
                mRetainObject = data;
            } else {
                mRetainObject = createRetainObject();
            }
        }

        // Clear retainData
        ((BZApplication)getApplication()).setRetainData(uuid, null);
    }

    /**
     * Get saved progress dialog handler to activity and clear it.
     */
    private void restoreDialogHandlerRetainedState(Bundle savedInstanceState) {
        // Restore task handler for progress dialog
        Object data = ((BZApplication)getApplication()).getRetainData();
        // Anything in the slot that is not a progress handler is discarded; the slot is cleared
        // whenever it held something.
        if (data != null) {
            if (ProgressDialogHandler.class.isAssignableFrom(data.getClass())) {
                mRetainHandler = (ProgressDialogHandler) data;
            } else {
                mRetainHandler = null;
            }
            ((BZApplication)getApplication()).setRetainData(null);
        }
    }

    private void restoreDialogState() {
        // Restore state.
        if (mRetainHandler != null) {
            // Points a retained handler at the new activity instance so its dialog updates reach
            // this activity.
            mRetainHandler.setActivity(this);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Starting without recreation clears whatever onSaveInstanceState stored, so stale data is
        // not picked up later.
        if (isRetainingSupported()) {
            String uuid = getActvityUniqueTag();
            ((BZApplication)getApplication()).setRetainData(uuid, null);
        }

        ((BZApplication) getApplication()).setRetainData(null);

        mIsStopped = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        mIsStopped = true;
    }

    /**
     * Creates the handler on first use; an existing one is first rebound to this activity.
     */
    public ProgressDialogHandler getProgressDialogHandler() {
        if (mRetainHandler == null) {
            mRetainHandler = new ProgressDialogHandler(this);
        } else {
            restoreDialogState();
        }
        return mRetainHandler;
    }

    public boolean getIsStopped() {
        return mIsStopped;
    }

    /**
     * Can be used to notify activity to refresh data when long-operation(for example, import from file)
     * is already finished or canceled
     */
    public void refreshOnDialogComplete(Object data) {
    }

    /**
     * Called from onDestroy so subclasses can store state on their retained object before the
     * activity goes away.
     */
    abstract protected void beforeSaveInstance();

    abstract protected Class<?> getRetainObjectClass();

    /**
     * Should return an object that should be saved after rotation
     *
     * @return Return data or null.
     */
    abstract protected Object createRetainObject();

    /**
     * Default null makes onSaveInstanceState fall back to mRetainObject.
     */
    protected Object getActualRetainObject() {
        return null;
    }

    abstract protected void restoreRetainObject(Object data);

    /**
     * If use createRetainObject or not.
     *
     * @return True for using createRetainObject or false for using Intent.
     */
    abstract protected boolean isRetainingSupported();

}
