/*
 * An autocomplete field that shows one named object, with its icon if it is an icon object, and
 * lists candidate objects from an adapter built on first need. The adapter is created the first
 * time the drop-down opens or a key is pressed. It loads the list named by the list class name,
 * and its parent filters come from the optional prepare-drop-down listener. Losing focus reports
 * id -1 through the item-click listener, and a long click opens ObjectEditorActivity for an object
 * with a positive id.
 */
package bme.ui.textview;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;

import biz.velrilix.budgetlib.ObjectEditorActivity;
import biz.velrilix.budgetlib.R;

import bme.database.adapters.BZAutoCompleteObjectsAdapter;
import bme.database.filter.BZFilters;
import bme.database.sqlbase.BZIconObject;
import bme.database.sqlbase.BZNamedObject;
import bme.database.sqlbase.BZObjects;
import bme.ui.spinner.MultiSpinner;

public class AutoCompleteObjectView extends IconAutoCompleteTextView {

    /**
     * Host callbacks that scope the list: onSetParentFilters gives the adapter its filters,
     * onGetOriginalParentFilters feeds getCommonFilters, and onPrepareSpinner runs only when the
     * adapter is first built.
     */
    public interface ObjectViewOnPrepareDropDownListener {
        void onPrepareSpinner(AutoCompleteObjectView spinner);

        BZFilters onSetParentFilters();

        BZFilters onGetOriginalParentFilters();
    }

    /**
     * focusChanged is called after the superclass handles focus, and showDropDown and
     * dismissDropDown are called before the superclass opens or closes the list.
     */
    public interface ObjectViewOnFocusListener {
        void focusChanged(boolean hasFocus, int direction, Rect previouslyFocusedRect);

        void showDropDown();

        void dismissDropDown();
    }

    /**
     * Query name handed to the adapter; initialize sets it and nothing here changes it afterwards.
     */
    private String mQueryName;
    private String mViewName;
    /**
     * Icon shown in front of the text, or empty. getTextWithoutIcon strips it, and the adapter
     * reads it at filter time through getTextIcon.
     */
    private String mTextIcon;
    /**
     * Must be set before the adapter is first built, because a later change does not rebuild an
     * adapter that already exists.
     */
    private String mListClassName;
    private BZNamedObject mObject;
    private MultiSpinner.MultiSpinnerListener mMultiSpinnerListener;
    ObjectViewOnFocusListener mObjectViewOnFocusListener;
    ObjectViewOnPrepareDropDownListener mObjectViewOnPrepareDropDownListener;

    public AutoCompleteObjectView(Context context) {
        super(context);
        initialize(context);
    }

    public AutoCompleteObjectView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public AutoCompleteObjectView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(context);
    }

    /**
     * object must not be null: its list class name is read right after setText, even though
     * setText itself accepts null.
     */
    public void setObject(BZNamedObject object) {
        mObject = object;
        setText(mObject);
        setListClassName(mObject.getListClassName());
    }

    private void initialize(Context context) {
        mQueryName = "BZObjectAdapter";
        setOnLongClickListener(new OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                // Returns false when nothing was opened, so the long click is not consumed.
                return editObject();
            }

        });
    }

    private boolean editObject() {
        boolean res = false;
        // An object with id 0 or below opens nothing.
        if (mObject != null && mObject.getID() > 0) {
            Intent intent = new Intent(getRootContext(), ObjectEditorActivity.class);
            intent.putExtra("className", mObject.getClass().getName());
            intent.putExtra("objectID", mObject.getID());
            intent.putExtra("activityID", "edit");
            // The editor gets both distinct filters and default values.
            BZFilters filters = getCommonFilters(true);
            if (filters != null) {
                intent.putExtra("parentFilters", filters);
            }
            // The multi-spinner listener can still change the intent, because startActivity runs
            // after it.
            MultiSpinner.MultiSpinnerListener listener = getMultiSpinnerListener();
            if (listener != null) {
                listener.onEditObject(intent, filters);
            }

            getRootContext().startActivity(intent);
            res = true;
        }
        return res;
    }

    /**
     * With no prepare listener, setParentFilters is still called, with null.
     */
    private void setupAdapterParentFilters(BZAutoCompleteObjectsAdapter adapter) {
        BZFilters parentFilters = null;
        if (mObjectViewOnPrepareDropDownListener != null) {
            parentFilters = mObjectViewOnPrepareDropDownListener.onSetParentFilters();
            mObjectViewOnPrepareDropDownListener.onPrepareSpinner(this);
        }

        adapter.setParentFilters(parentFilters, false);
    }

    /**
     * Builds the adapter only once. Later calls find it through getAdapter and return, so
     * onPrepareSpinner and the parent filters are not applied again.
     */
    private void setupAdapter() {
        BZAutoCompleteObjectsAdapter adapter = (BZAutoCompleteObjectsAdapter) getAdapter();
        if (adapter == null) {
            adapter = createAdapter();

            setupAdapterParentFilters(adapter);

            setAdapter(adapter);
        }
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);

        if (mObjectViewOnFocusListener != null) {
            mObjectViewOnFocusListener.focusChanged(focused, direction, previouslyFocusedRect);
        }
        // On focus the adapter's custom condition is reset to empty and its data reloaded before
        // the list opens. The adapter may still be null here, and showDropDown then builds it.
        if (focused) {
            BZAutoCompleteObjectsAdapter adapter = (BZAutoCompleteObjectsAdapter) getAdapter();
            if (adapter != null) {
                adapter.setCustomCondition("");
                adapter.refreshDataNoNotify();
            }
            this.showDropDown();
        } else {
            // Focus loss reports id -1 through the item-click listener.
            updateValue();
        }
    }

    @Override
    public void showDropDown() {
        // Must come first so the superclass has an adapter to show.
        setupAdapter();

        if (mObjectViewOnFocusListener != null) {
            mObjectViewOnFocusListener.showDropDown();
        }

        super.showDropDown();
    }

    @Override
    public void dismissDropDown() {
        if (mObjectViewOnFocusListener != null) {
            mObjectViewOnFocusListener.dismissDropDown();
        }

        super.dismissDropDown();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Typing builds the adapter too, for key input that comes before any drop-down was shown.
        setupAdapter();

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Returns the adapter already set, if any, so calling this twice never replaces it.
     */
    public BZAutoCompleteObjectsAdapter createAdapter() {
        BZAutoCompleteObjectsAdapter adapter = (BZAutoCompleteObjectsAdapter) getAdapter();
        if (adapter == null) {
            BZObjects objects = BZObjects.getInstance(mListClassName);
            adapter = new BZAutoCompleteObjectsAdapter(getRootContext(), objects, mQueryName, "");
            adapter.setIsDropdown(true);
            adapter.setIsCheckboxVisible(false);
            adapter.setDropDownViewResource(R.layout.spinner_multi_item_single);
            // The hook reads the prepare listener and mTextIcon each time it filters, so later
            // changes to either take effect without a rebuild.
            adapter.setOnPrepareFiltering(new BZAutoCompleteObjectsAdapter.OnPrepareFilteringListener() {

                @Override
                public BZFilters onSetParentFilters() {
                    return (mObjectViewOnPrepareDropDownListener != null ? mObjectViewOnPrepareDropDownListener.onSetParentFilters() : null);
                }

                @Override
                public String getTextIcon() {
                    return mTextIcon;
                }

            });
        }
        return adapter;
    }

    public void setText(BZNamedObject object) {
        if (object != null) {
            // Icon objects show their icon and color before the long name and store the icon.
            // Other objects and null clear mTextIcon, and null also shows empty text.
            if (BZIconObject.class.isAssignableFrom(object.getClass())) {
                mTextIcon = object.getIcon();
                setIconText(mTextIcon, object.getIconColor(), 0, object.getLongName(getRootContext()));
            } else {
                setText(object.getLongName(getRootContext()));
                mTextIcon = "";
            }
        } else {
            setText("");
            mTextIcon = "";
        }
    }

    public String getListClassName() {
        return mListClassName;
    }

    public void setListClassName(String value) {
        mListClassName = value;
    }

    public void setViewName(String value) {
        mViewName = value;
    }

    public String getViewName() {
        return mViewName;
    }

    public void setOnPrepareDropDownListener(ObjectViewOnPrepareDropDownListener listener) {
        mObjectViewOnPrepareDropDownListener = listener;
    }

    public void setObjectViewOnFocusListener(ObjectViewOnFocusListener listener) {
        mObjectViewOnFocusListener = listener;
    }

    /**
     * Picking a suggestion only clears composing text and never writes the suggestion into the
     * field, which keeps its current text.
     */
    @Override
    protected void replaceText(final CharSequence text) {
        clearComposingText();
    }

    /**
     * Always true, so the drop-down shows and filters even when nothing is typed, as on focus.
     */
    @Override
    public boolean enoughToFilter() {
        return true;
    }

    // Combines the adapter's filters with the listener's original parent filters
    public BZFilters getCommonFilters(boolean withDistinctFilters) {
        // A new object is built on each call, so the result is never null, even with no adapter
        // and no listener. Adapter filters are copied first and the listener's original parent
        // filters second.
        BZFilters filters = new BZFilters();

        BZAutoCompleteObjectsAdapter adapter = (BZAutoCompleteObjectsAdapter) getAdapter();
        if (adapter != null) {
            BZFilters adapterFilters = adapter.getFilters();
            if (adapterFilters != null) {
                if (withDistinctFilters) {
                    filters.copyDistinctFilterFrom(adapterFilters);
                }

                filters.copyDefaultValuesFrom(adapterFilters);
            }
        }

        if (mObjectViewOnPrepareDropDownListener != null) {
            BZFilters parentFilters = mObjectViewOnPrepareDropDownListener.onGetOriginalParentFilters();
            if (parentFilters != null) {
                filters.copyDefaultValuesFrom(parentFilters);
            }
        }

        return filters;
    }

    public void setMultiSpinnerListener(MultiSpinner.MultiSpinnerListener spinnerListener) {
        mMultiSpinnerListener = spinnerListener;
    }

    public MultiSpinner.MultiSpinnerListener getMultiSpinnerListener() {
        return mMultiSpinnerListener;
    }

    /**
     * Passes selectedID to the item-click listener with a null parent and view and position 0, so
     * that listener can rely only on the id.
     */
    public void updateValue(long selectedID) {
        AdapterView.OnItemClickListener listener = getOnItemClickListener();
        if (listener != null) {
            listener.onItemClick(null, null, 0, selectedID);
        }
    }

    public void updateValue() {
        AdapterView.OnItemClickListener listener = getOnItemClickListener();
        if (listener != null) {
            listener.onItemClick(null, null, 0, -1);
        }
    }

    /**
     * Strips a leading icon and the spaces after it: text "X Food" with icon "X" gives "Food".
     * Text that does not start with the icon, or an empty icon or text, is returned unchanged.
     */
    private String removeIcon(String strText, String strIcon) {
        String strNewText;
        if (strIcon == null || strIcon.isEmpty() || strText.isEmpty()) {
            strNewText = strText;
        } else {
            if (strText.startsWith(strIcon)) {
                strNewText = strText.substring(strIcon.length()).trim();
            } else {
                strNewText = strText;
            }
        }
        return strNewText;
    }

    public String getTextWithoutIcon() {
        return removeIcon(getText().toString(), mTextIcon);
    }

}
