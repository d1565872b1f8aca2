/*
 * Builds an editor form for one BZEditable object as a list adapter, one row per editable field.
 * For each row it inflates a layout, then picks a value widget from the field's Java type and the
 * object's per-field flags. Widgets are registered in mFieldsViewsMap and whole rows in
 * mFieldsLayoutMap, keyed by field name, so the object and callers can later change text, errors,
 * enablement and visibility by name. Inner listener classes write user edits back with
 * setFieldValue and then call addUserModifiedFieldName, which records the change, recolours the
 * view and runs the object's afterFieldChanged hook under a reentry guard. Hosts call
 * afterViewCreate once rows exist, forward permission results, and call onDestroy to close the
 * database helper.
 */
package bme.database.adapters;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import biz.velrilix.budgetlib.R;

import bme.activity.activities.PermissionableActivity;
import bme.activity.dialogs.ToProDialog;
import bme.database.filter.BZFilter;
import bme.database.filter.BZFilters;
import bme.database.reports.BriefShortMessages;
import bme.database.sqlbase.BZEditable;
import bme.database.sqlbase.BZIconObject;
import bme.database.sqlbase.BZNamedObject;
import bme.database.sqlbase.BZObject;
import bme.database.sqlbase.BZObjects;
import bme.ui.preferences.AppPreferences;
import bme.ui.spinner.BaseDatesRangeSpinner;
import bme.ui.spinner.ColorSpinner;
import bme.ui.spinner.DecimalSpinner;
import bme.ui.spinner.FiltersSpinner;
import bme.ui.spinner.IconSpinner;
import bme.ui.spinner.IcsSpinner;
import bme.ui.spinner.ListViewPopupWindow;
import bme.ui.spinner.LockPatternSpinner;
import bme.ui.spinner.MultiSpinner;
import bme.ui.spinner.PermissionListener;
import bme.ui.spinner.RingtoneSpinner;
import bme.ui.spinner.TaggedSpinner;
import bme.ui.spinner.TimeSpinner;
import bme.ui.textview.AutoCompleteObjectView;
import bme.ui.view.BZAppColors;
import bme.ui.view.IconCheckBox;
import bme.ui.view.IconTextView;
import bme.ui.view.TaggedTextArray;
import bme.ui.viewpager.DateViewPager;
import bme.utils.android.BZTheme;
import bme.utils.io.BZProfiles;

import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Subclasses can override getLayoutID, initView, updateView, updateFieldsParentView and
 * setMultiSpinerSelectionMode. Here getLayoutID returns the string row layout,
 * setMultiSpinerSelectionMode selects multiple selection, and the remaining hooks do nothing.
 */
public class BZEditableAdapter extends BaseAdapter {

    private Context mContext;
    private BZEditable mObject;
    /**
     * Maps each field name to its value widget. A date field adds a second entry under the name
     * plus "#Time" for its time spinner. Insertion order is kept, so notifyDataSetChanged and
     * hasFocus walk the fields in the order their rows were built. Building a row again for the
     * same field replaces the earlier entry.
     */
    private LinkedHashMap<String, View> mFieldsViewsMap;
    /**
     * Maps each field name to its whole inflated row. The visibility, summary and drawable helpers
     * look rows up here, and a rebuilt row replaces the older one.
     */
    private LinkedHashMap<String, View> mFieldsLayoutMap;
    /**
     * Reentry guard shared by all three modification methods. While an afterFieldChanged call is
     * running, further modifications are still recorded and coloured but do not start another
     * afterFieldChanged. This keeps a hook that changes other fields from recursing.
     */
    private Boolean mAfterFieldChangedStarted;
    private String mActivityID;
    private DatabaseHelper mDatabaseHelper;
    private BZFilters mParentFilters;
    private LayoutInflater mlayoutInflater;
    /**
     * Counter behind getViewId. It starts at 0, so the first id handed out is 1, and ids are
     * unique only among views this adapter renumbers.
     */
    private int mViewId;
    /**
     * Cached result of BZProfiles.getPackageId. A value of 0 means it has not been fetched yet.
     */
    private int mPackageId;
    private NestedObjectViewOnFocusListener mNestedObjectViewOnFocusListener;
    private PagerAdapter mMasterAdapter;
    private DecimalFormat mDecimalFormat;
    private ToProOnCheckedChangeListener mToProOnCheckedChangeListener;
    private ToProOnClickListener mToProOnClickListener;

    /**
     * Holds at most one pending permission callback. Each new request overwrites it, and
     * onRequestPermissionsResult runs it once and then clears it.
     */
    protected PermissionListener mPermissionListener;

    /**
     * The DatabaseHelper created here is used by selectID calls in the listeners and by
     * virtual-field setup until onDestroy closes it. initializeObject runs last so that an
     * override can use the fields already assigned. masterAdapter is only passed to that hook;
     * setMasterAdapter is what stores it.
     */
    public BZEditableAdapter(Context context, BZEditable object,
                             String activityID, BZFilters parentFilters,
                             PagerAdapter masterAdapter) {
        mContext = context;
        mObject = object;
        mFieldsViewsMap = new LinkedHashMap<String, View>();
        mFieldsLayoutMap = new LinkedHashMap<String, View>();
        mAfterFieldChangedStarted = false;
        mActivityID = activityID;
        mParentFilters = parentFilters;
        mDatabaseHelper = new DatabaseHelper(mContext);
        mViewId = 0;

        // The same format is used by the two-argument setText for Integer and Double values and
        // for the initial text of Double decimal spinners, so both display numbers the same way.
        mDecimalFormat = DecimalSpinner.getDecimalFormat();

        initializeObject(masterAdapter);
    }

    /**
     * Lets the edited object adjust widgets after the rows exist, for example through
     * updateFieldsView or setFieldViewEnabled. It does nothing when there is no object.
     */
    public void afterViewCreate() {
        if (mObject != null) {
            mObject.afterViewCreate(this);
        }
    }

    /**
     * Asks the object for its editable fields for this activity ID, before any row is requested.
     * The base version ignores masterAdapter.
     */
    protected void initializeObject(PagerAdapter masterAdapter) {
        if (mObject != null) {
            mObject.getEditableFields(mContext, mActivityID);
        }
    }

    public void onDestroy() {
        mDatabaseHelper.close();
    }

    public void setContext(Context context) {
        mContext = context;
    }

    /**
     * Pre-increments, so after three calls the counter and the returned id are both 3. Each create
     * helper first looks the child up by its layout id and only then renumbers it, because
     * findViewById with the R.id constant no longer finds it once the id has changed. Renumbering
     * keeps children of several rows inflated from the same layout distinct.
     */
    protected int getViewId() {
        mViewId += 1;
        return mViewId;
    }

    /**
     * Colours the view as soon as it is registered, so a row built for a field that is already in
     * the modified list shows highlighted straight away.
     */
    protected void addFieldsViewsEntry(String fieldName, View view) {
        mFieldsViewsMap.put(fieldName, view);
        setTextColor(fieldName, view);
    }

    /**
     * Checks the object's modified-field list with indexOf and only ever applies the modified
     * colour. A field that is not modified keeps whatever colour the view has. When no view is
     * given, the registered one is looked up. Views that are not TextViews are left alone.
     */
    private void setTextColor(String fieldName, View view) {
        if (mObject.getModifiedFields().indexOf(fieldName) >= 0) {
            if (view == null) view = mFieldsViewsMap.get(fieldName);
            if (view != null && TextView.class.isAssignableFrom(view.getClass())) {
                ((TextView) view).setTextColor(BZAppColors.ITEM_MODIFIED_COLOR);
            }
        }
    }

    /**
     * Finds the registered widget's parent and passes it to the protected overload, which does
     * nothing in this class. Unknown field names are ignored.
     */
    public void updateFieldsParentView(String fieldName, Object value) {
        View fieldsView = mFieldsViewsMap.get(fieldName);
        if (fieldsView != null) {
            updateFieldsParentView(fieldsView.getParent(), fieldName, value);
        }
    }

    /**
     * The registered view is cast to TextView, so the field must have been registered with a
     * TextView subclass. value must be non-null, because setText calls getClass on it.
     */
    public void updateFieldsView(String fieldName, Object value, boolean allowTime) {
        TextView fieldsView = (TextView) mFieldsViewsMap.get(fieldName);
        if (fieldsView != null) {
            setText(fieldsView, value, allowTime);
        }
    }

    /**
     * Uses the two-argument setText, which shows Calendar values with both date and time and
     * formats Integer and Double values with mDecimalFormat.
     */
    public void updateFieldsView(String fieldName, Object value) {
        TextView fieldsView = (TextView) mFieldsViewsMap.get(fieldName);
        if (fieldsView != null) {
            setText(fieldsView, value);
        }
    }

    public void setFieldViewEnabled(String fieldName, boolean enabled) {
        View fieldsView = mFieldsViewsMap.get(fieldName);
        if (fieldsView != null) {
            fieldsView.setEnabled(enabled);
        }
    }

    /**
     * A positive resource id shows that string as the field's error. Zero or a negative value
     * clears the error. Unregistered names are ignored.
     */
    public void setErrorForFieldsView(String fieldName, int strResid) {
        TextView textView = (TextView) mFieldsViewsMap.get(fieldName);
        if (textView != null) {
            if (strResid > 0) {
                textView.setError(mContext.getText(strResid));
            } else {
                textView.setError(null);
            }
        }
    }

    /**
     * Builds a two-line message from defValue, a newline and the resource text when strResid is
     * positive, for example "Amount is required" followed by a detail line. The previous error is
     * read before the new one is set. The centred toast therefore appears only when the field is
     * unfocused and had no error, so repeated calls while the error is showing update it silently.
     * defValue must be non-null.
     */
    public void setErrorForFieldsView(String fieldName, String defValue, int strResid) {
        TextView textView = (TextView) mFieldsViewsMap.get(fieldName);
        if (textView != null) {
            CharSequence error = textView.getError();
            if (strResid > 0) {
                defValue = defValue.concat("\n").concat(mContext.getString(strResid));
            }
            textView.setError(defValue);

            if (!textView.isFocused() && error == null) {
                Toast toast = Toast.makeText(mContext, defValue, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        }
    }

    /**
     * strResid supplies the first line and defResid the optional second line through the overload
     * above. A non-positive strResid clears the error whatever defResid is.
     */
    public void setErrorForFieldsView(String fieldName, int strResid, int defResid) {
        if (strResid > 0) {
            setErrorForFieldsView(fieldName, mContext.getString(strResid), defResid);
        } else {
            TextView fieldsView = (TextView) mFieldsViewsMap.get(fieldName);
            if (fieldsView != null) {
                fieldsView.setError(null);
            }
        }
    }

    public View getFieldsView(String fieldName) {
        return mFieldsViewsMap.get(fieldName);
    }

    public View getFieldsLayoutView(String fieldName) {
        return mFieldsLayoutMap.get(fieldName);
    }

    /**
     * Strips a trailing "#Time", so an edit in a date field's time spinner counts against the date
     * field; for example "Start#Time" becomes "Start". The change is recorded on the given nested
     * object and its own afterFieldChanged runs. No view is recoloured and the change is not
     * recorded as a user edit.
     */
    public void addNestedModifiedFieldName(BZObject updatableObject, String fieldName) {
        if (fieldName.endsWith("#Time")) {
            fieldName = fieldName.substring(0, fieldName.length() - "#Time".length());
        }
        updatableObject.addModifiedField(fieldName);

        if (!mAfterFieldChangedStarted) {
            mAfterFieldChangedStarted = true;
            updatableObject.afterFieldChanged(this, fieldName);
            mAfterFieldChangedStarted = false;
        }
    }

    /**
     * Same as the nested variant but for the edited object, and it also recolours the field's
     * view. It records no user modification, which separates programmatic changes from edits the
     * user made.
     */
    public void addNestedModifiedFieldName(String fieldName) {
        if (fieldName.endsWith("#Time")) {
            fieldName = fieldName.substring(0, fieldName.length() - "#Time".length());
        }
        mObject.addModifiedField(fieldName);
        setTextColor(fieldName, null);

        if (!mAfterFieldChangedStarted) {
            mAfterFieldChangedStarted = true;
            mObject.afterFieldChanged(this, fieldName);
            mAfterFieldChangedStarted = false;
        }
    }

    public void addUserModifiedFieldName(String fieldName) {
        addUserModifiedFieldName(fieldName, null);
    }

    /**
     * Records the field as both modified and user-modified, then colours it. The view parameter
     * lets a caller colour a widget other than the registered one, such as the date pager's
     * current range spinner; null falls back to the map. afterFieldChanged runs only when no other
     * afterFieldChanged call from this adapter is in progress.
     */
    public void addUserModifiedFieldName(String fieldName, View view) {
        if (fieldName.endsWith("#Time")) {
            fieldName = fieldName.substring(0, fieldName.length() - "#Time".length());
        }
        mObject.addModifiedField(fieldName);
        mObject.addUserModifiedField(fieldName);
        setTextColor(fieldName, view);

        if (!mAfterFieldChangedStarted) {
            mAfterFieldChangedStarted = true;
            mObject.afterFieldChanged(this, fieldName);
            mAfterFieldChangedStarted = false;
        }
    }

    /**
     * Plain full-width row 64 pixels tall with 72 pixels of left padding. Both are raw pixel
     * values, not density-independent units.
     */
    public TextView getGenericView() {
        AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 64);
        TextView textView = new TextView(mContext);
        textView.setLayoutParams(layoutParams);
        textView.setPadding(72, 0, 0, 0);
        return textView;
    }

    /**
     * For a Calendar, allowTime true shows weekday, day, abbreviated month and year without a
     * time, while false shows only the time. A BZIconObject shown in an IconTextView is drawn with
     * its icon and colour. Every other value, numbers included, is shown through toString. text
     * must not be null.
     */
    private void setText(TextView view, Object text, boolean allowTime) {
        if (Calendar.class.isAssignableFrom(text.getClass())) {
            if (allowTime) {
                view.setText(DateUtils.formatDateTime(mContext,
                        ((Calendar) text).getTimeInMillis(),
                        DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_YEAR
                                | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_WEEKDAY
                                | DateUtils.FORMAT_ABBREV_MONTH));
            } else {
                view.setText(DateUtils.formatDateTime(mContext,
                        ((Calendar) text).getTimeInMillis(),
                        DateUtils.FORMAT_SHOW_TIME));
            }
        } else if (IconTextView.class.isAssignableFrom(view.getClass())
                && BZIconObject.class.isAssignableFrom(text.getClass())) {
            BZIconObject iconObject = (BZIconObject) text;
            ((IconTextView) view).setIconText(iconObject.getIcon(),
                    iconObject.getIconColor(), 0, iconObject.toString());
        } else {
            view.setText(text.toString());
        }
    }

    /**
     * For a Calendar, shows date and time together with an abbreviated weekday. Icon objects are
     * drawn with their icon in an IconTextView, or otherwise in an AutoCompleteObjectView; the
     * IconTextView check comes first. Integer and Double values go through mDecimalFormat, so a
     * Double such as 1234.5 is shown in the calculator's pattern rather than by toString.
     */
    private void setText(TextView view, Object text) {
        if (Calendar.class.isAssignableFrom(text.getClass())) {

            view.setText(DateUtils.formatDateTime(mContext,
                    ((Calendar) text).getTimeInMillis(),
                    DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_WEEKDAY
                            | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE
                            | DateUtils.FORMAT_ABBREV_WEEKDAY));
        } else if (IconTextView.class.isAssignableFrom(view.getClass())
                && BZIconObject.class.isAssignableFrom(text.getClass())) {
            BZIconObject iconObject = (BZIconObject) text;
            ((IconTextView) view).setIconText(iconObject.getIcon(),
                    iconObject.getIconColor(), 0, iconObject.toString());
        } else if (AutoCompleteObjectView.class.isAssignableFrom(view.getClass())
                && BZIconObject.class.isAssignableFrom(text.getClass())) {
            BZIconObject iconObject = (BZIconObject) text;
            ((AutoCompleteObjectView) view).setIconText(iconObject.getIcon(),
                    iconObject.getIconColor(), 0, iconObject.toString());
        } else if (Double.class.isAssignableFrom(text.getClass()) ||
                text.getClass().equals(double.class) ||
                Integer.class.isAssignableFrom(text.getClass()) ||
                text.getClass().equals(int.class)) {
            view.setText(mDecimalFormat.format(text));
        } else {
            view.setText(text.toString());
        }
    }

    /**
     * Each create helper follows the same order: find the child by its layout id, tag it with the
     * field name, give it a fresh id, then register it, which also applies the modified colour.
     * This helper does not check for a missing child, so the chosen layout must contain viewId.
     */
    private TaggedSpinner createTaggedSpinner(View convertView, ViewGroup parent, String fieldName, int viewId) {
        TaggedSpinner fieldValueView = (TaggedSpinner) convertView.findViewById(viewId);
        fieldValueView.setTag(fieldName);
        fieldValueView.setId(getViewId());
        addFieldsViewsEntry(fieldName, fieldValueView);
        return fieldValueView;
    }

    private EditText createEditText(View convertView, ViewGroup parent, String fieldName, int viewId) {
        EditText fieldValueView = (EditText) convertView.findViewById(viewId);
        fieldValueView.setTag(fieldName);
        fieldValueView.setId(getViewId());
        addFieldsViewsEntry(fieldName, fieldValueView);
        return fieldValueView;
    }

    /**
     * Unlike most create helpers, this one tolerates a layout without the filter view and returns
     * null. The caller then leaves the row with only its caption.
     */
    private FiltersSpinner createFiltersSpinner(View convertView, ViewGroup parent, String fieldName, int viewId) {
        FiltersSpinner fieldValueView = (FiltersSpinner) convertView.findViewById(viewId);
        if (fieldValueView != null) {
            fieldValueView.setTag(fieldName);
            fieldValueView.setId(getViewId());
            addFieldsViewsEntry(fieldName, fieldValueView);
        }
        return fieldValueView;
    }

    private AutoCompleteTextView createAutoCompleteTextView(View convertView, ViewGroup parent, String fieldName, int viewId) {
        AutoCompleteTextView fieldValueView = (AutoCompleteTextView) convertView.findViewById(viewId);
        fieldValueView.setTag(fieldName);
        fieldValueView.setId(getViewId());
        addFieldsViewsEntry(fieldName, fieldValueView);
        return fieldValueView;
    }

    private DecimalSpinner createDecimalSpinner(View convertView, ViewGroup parent, String fieldName, int viewId) {
        DecimalSpinner fieldValueView = (DecimalSpinner) convertView.findViewById(viewId);
        fieldValueView.setTag(fieldName);
        fieldValueView.setId(getViewId());
        addFieldsViewsEntry(fieldName, fieldValueView);
        return fieldValueView;
    }

    private IconTextView createVirtualTextView(View convertView, ViewGroup parent, String fieldName, int viewId) {
        IconTextView fieldValueView = (IconTextView) convertView.findViewById(viewId);
        fieldValueView.setTag(fieldName);
        fieldValueView.setId(getViewId());
        addFieldsViewsEntry(fieldName, fieldValueView);
        return fieldValueView;
    }

    private RingtoneSpinner createSoundSpinner(View convertView, ViewGroup parent, String fieldName, int viewId) {
        RingtoneSpinner fieldValueView = (RingtoneSpinner) convertView.findViewById(viewId);
        fieldValueView.setTag(fieldName);
        fieldValueView.setId(getViewId());
        addFieldsViewsEntry(fieldName, fieldValueView);
        return fieldValueView;
    }

    private LockPatternSpinner createLockPatternSpinner(View convertView, ViewGroup parent, String fieldName, int viewId) {
        LockPatternSpinner fieldValueView = (LockPatternSpinner) convertView.findViewById(viewId);
        fieldValueView.setTag(fieldName);
        fieldValueView.setId(getViewId());
        addFieldsViewsEntry(fieldName, fieldValueView);
        return fieldValueView;
    }

    private IconSpinner createIconSpinner(View convertView, ViewGroup parent, String fieldName, int viewId) {
        IconSpinner fieldValueView = (IconSpinner) convertView.findViewById(viewId);
        fieldValueView.setTag(fieldName);
        fieldValueView.setId(getViewId());
        addFieldsViewsEntry(fieldName, fieldValueView);
        return fieldValueView;
    }

    /**
     * Passes the attribute and resource ids to BZTheme.setImage and returns the view, or null when
     * the layout has no such child.
     */
    private ImageView setImage(View convertView, int buttonId, int attrId, int resourceId) {
        ImageView buttonView = (ImageView) convertView.findViewById(buttonId);
        if (buttonView != null) {
            BZTheme.setImage(buttonView, mContext, attrId, resourceId);
        }
        return buttonView;
    }

    /**
     * Returns null when either the field name or the child view is missing; only the second case
     * registers nothing after a lookup. The icon row calls this with the colour field's name, so
     * the colour widget is registered under that name, not under the icon field.
     */
    private ColorSpinner createColorSpinner(View convertView, ViewGroup parent, String fieldName, int viewId) {
        ColorSpinner fieldValueView = null;
        if (fieldName != null) {
            fieldValueView = (ColorSpinner) convertView.findViewById(viewId);
            if (fieldValueView != null) {
                fieldValueView.setTag(fieldName);
                fieldValueView.setId(getViewId());
                addFieldsViewsEntry(fieldName, fieldValueView);
            }
        }
        return fieldValueView;
    }

    /**
     * Runs before the spinner's selection mode is read during row building, so an override decides
     * between setSelectedID and setCheckedIDs. The base version selects multiple selection for
     * every field.
     */
    protected void setMultiSpinerSelectionMode(MultiSpinner spinner, BZEditable object, String fieldName) {
        spinner.setSelectionMode(ListViewPopupWindow.SELECTION_MODE_MULTIPLY);
    }

    protected void updateFieldsParentView(ViewParent parent, String fieldName, Object value) {

    }

    protected void updateView(View view, String fieldName, Object value) {

    }

    /**
     * Called at the end of row building, only for rows whose field value is non-null, after all
     * widgets of the row are registered.
     */
    protected void initView(View view, String fieldName, Object value) {

    }

    /**
     * Fetched lazily. If BZProfiles returns 0, the lookup is repeated on every call.
     */
    private int getPackageId() {
        if (mPackageId == 0) {
            mPackageId = BZProfiles.getPackageId(mContext);
        }
        return mPackageId;
    }

    /**
     * Undoes the user's toggle by setting the opposite of the new state, then shows ToProDialog.
     * CompoundButton does not re-broadcast a setChecked made while it is notifying this listener,
     * so the undo does not come back here.
     */
    public class ToProOnCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            buttonView.setChecked(isChecked == false);
            ToProDialog.show(mContext);
        }
    }

    /**
     * One instance is created lazily and shared by every locked check box.
     */
    private ToProOnCheckedChangeListener getToProOnCheckedChangeListener() {
        if (mToProOnCheckedChangeListener == null) {
            mToProOnCheckedChangeListener = new ToProOnCheckedChangeListener();
        }
        return mToProOnCheckedChangeListener;
    }

    private class ToProOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            ToProDialog.show(mContext);
        }
    }

    /**
     * One instance is created lazily and shared by every locked or partly locked caption.
     */
    private ToProOnClickListener getToProOnClickListener() {
        if (mToProOnClickListener == null) {
            mToProOnClickListener = new ToProOnClickListener();
        }
        return mToProOnClickListener;
    }

    public void setNestedObjectViewOnFocusListener(NestedObjectViewOnFocusListener nestedObjectViewOnFocusListener) {
        mNestedObjectViewOnFocusListener = nestedObjectViewOnFocusListener;
    }

    /**
     * Appends a space and the object's HTML help link to the caption already in the view, so it
     * must run after the caption text is set. LinkMovementMethod makes the link clickable. On
     * Android N and later the legacy parsing mode is passed explicitly; older versions use the
     * single-argument overload.
     */
    private void setHelpLink(TextView textView, String fieldName) {
        String helpLink = mObject.getFieldsHelpLink(mContext, fieldName);
        if (helpLink != null) {
            textView.setMovementMethod(LinkMovementMethod.getInstance());
            Spanned link;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                link = Html.fromHtml(helpLink, Html.FROM_HTML_MODE_LEGACY);
            } else {
                link = Html.fromHtml(helpLink);
            }
            CharSequence pattern = TextUtils.concat(textView.getText(), " ");
            textView.setText(TextUtils.concat(pattern, link));
        }
    }

    /**
     * Hands the row's optional R.id.button image to the edited object along with this adapter, so
     * the object can set the button up. Rows without that child are skipped.
     */
    private void setupButton(View convertView, String fieldName) {
        ImageView buttonView = (ImageView) convertView.findViewById(R.id.button);
        if (buttonView != null) {
            mObject.setupButton(mContext, buttonView, fieldName, this);
        }
    }

    /**
     * Stores the typed text only when it differs from the object's current value. A refresh from
     * notifyDataSetChanged that writes back the same text therefore does not mark the field. Every
     * keystroke that changes the text stores it and runs afterFieldChanged.
     */
    public class EditTextOnChanged implements TextWatcher {

        private String mFieldName;

        public EditTextOnChanged(String fieldName) {
            mFieldName = fieldName;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            String text = s.toString();
            if (!text.equals(mObject.getFieldValue(mFieldName))) {
                mObject.setFieldValue(mFieldName, text);
                addUserModifiedFieldName(mFieldName);
            }
        }
    }

    /**
     * Acts only when the reported id differs from the object's ID. The object reloads itself
     * through selectID. Only a positive ID after loading counts as a change, so an id that loads
     * nothing is not marked. For a negative position, the passed view is cast to MultiSpinner and
     * its text is set from the loaded object.
     */
    public class MultiSpinnerOnItemSelectedListener implements AdapterView.OnItemSelectedListener {

        private String mFieldName;
        private BZNamedObject mSpinnerObject;

        public MultiSpinnerOnItemSelectedListener(String fieldName, BZNamedObject spinnerObject) {
            mSpinnerObject = spinnerObject;
            mFieldName = fieldName;
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            if (mSpinnerObject.getID() != id) {
                mSpinnerObject.selectID(mDatabaseHelper, id);
                if (mSpinnerObject.getID() > 0) {
                    if (position < 0) {
                        ((MultiSpinner) view).setText(mSpinnerObject);
                    }
                    addUserModifiedFieldName(mFieldName, view);
                }
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    }

    /**
     * Forwards focus changes and drop-down requests, together with the view, field name and
     * object, to the host listener set through setNestedObjectViewOnFocusListener. It does nothing
     * when none is set. Dismissing the drop-down is ignored.
     */
    public class AutoCompleteTextViewOnFocusListener implements AutoCompleteObjectView.ObjectViewOnFocusListener {

        private String mFieldName;
        private BZNamedObject mSpinnerObject;
        private AutoCompleteObjectView mView;

        public AutoCompleteTextViewOnFocusListener(AutoCompleteObjectView view, String fieldName, BZNamedObject spinnerObject) {
            mSpinnerObject = spinnerObject;
            mView = view;
            mFieldName = fieldName;
        }

        @Override
        public void focusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
            if (mNestedObjectViewOnFocusListener != null) {
                mNestedObjectViewOnFocusListener.focusChanged(mView, mFieldName, mSpinnerObject, gainFocus, direction, previouslyFocusedRect);
            }
        }

        @Override
        public void showDropDown() {
            if (mNestedObjectViewOnFocusListener != null) {
                mNestedObjectViewOnFocusListener.showDropDown(mView, mFieldName, mSpinnerObject);
            }
        }

        @Override
        public void dismissDropDown() {

        }
    }

    /**
     * A positive id that differs from the object's ID loads that record, and it is marked as a
     * user edit only if the loaded ID is positive. In every case the view text is reset from the
     * object and focus is cleared, so free text typed without choosing an item, where id is zero
     * or less, is replaced by the object's current name.
     */
    public class AutoCompleteTextViewOnItemSelectedListener implements AdapterView.OnItemClickListener {

        private String mFieldName;
        private BZNamedObject mSpinnerObject;
        private AutoCompleteObjectView mView;

        public AutoCompleteTextViewOnItemSelectedListener(AutoCompleteObjectView view, String fieldName, BZNamedObject spinnerObject) {
            mSpinnerObject = spinnerObject;
            mFieldName = fieldName;
            mView = view;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (id > 0) {
                if (mSpinnerObject.getID() != id) {
                    mSpinnerObject.selectID(mDatabaseHelper, id);
                    if (mSpinnerObject.getID() > 0) {
                        addUserModifiedFieldName(mFieldName, mView);
                    }
                }
                mView.setText(mSpinnerObject);
            } else {
                mView.setText(mSpinnerObject);
            }
            mView.clearFocus();
        }
    }

    public class SpinnerOnItemSelectedListener implements AdapterView.OnItemSelectedListener {

        private String mFieldName;
        private BZObject mSpinnerObject;

        public SpinnerOnItemSelectedListener(String fieldName, BZObject spinnerObject) {
            mSpinnerObject = spinnerObject;
            mFieldName = fieldName;
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View selectedItemView, int position, long id) {

            // Requires the spinner's adapter to be a BZNamedObjectsAdapter, which is what row
            // building installs. Because the IDs are compared, a callback for the item that is
            // already selected does nothing.
            BZNamedObjectsAdapter adapter = (BZNamedObjectsAdapter) parent.getAdapter();
            long realID = adapter.getItemId(position);
            // The ID is taken from the adapter rather than the id argument. The change counts as a
            // user edit only if the object already had a positive ID. In that case
            // afterFieldChanged runs after selectID, so the object already holds the new ID.
            if (mSpinnerObject.getID() != realID) {
                boolean hadID = mSpinnerObject.getID() > 0;
                mSpinnerObject.selectID(mDatabaseHelper, realID);
                if (hadID) {
                    addUserModifiedFieldName(mFieldName, selectedItemView);
                }
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    }

    /**
     * Stores the spinner's id string with setIDs and copies the spinner's display text into the
     * object's name when it is a BZNamedObject. The field is marked as user-modified on every
     * call, even if the selection is unchanged.
     */
    public class SpinnerOnItemsSelectedListener implements MultiSpinner.MultiSpinnerOnItemsSelectedListener {

        private BZObject mSpinnerObject;
        private String mFieldName;

        public SpinnerOnItemsSelectedListener(String fieldName, BZObject spinnerObject) {
            mSpinnerObject = spinnerObject;
            mFieldName = fieldName;
        }

        @Override
        public void onItemsSelected(MultiSpinner spinner, View view, String cds) {
            mSpinnerObject.setIDs(cds);

            if (BZNamedObject.class.isAssignableFrom(mSpinnerObject.getClass())) {
                ((BZNamedObject) mSpinnerObject).setName(spinner.getText().toString());
            }
            addUserModifiedFieldName(mFieldName, view);
        }
    }


    /**
     * If setFieldValue throws IllegalArgumentException, the stack trace is printed and the field
     * is not marked. The check box keeps its new state.
     */
    public class CheckBoxOnCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
        private String mFieldName;

        public CheckBoxOnCheckedChangeListener(String fieldName) {
            mFieldName = fieldName;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            try {
                mObject.setFieldValue(mFieldName, isChecked);
                addUserModifiedFieldName(mFieldName);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * For Calendar fields only hour and minute are set, and the change is made on the Calendar
     * captured when the row was built rather than through setFieldValue. Picking 14:30 sets
     * HOUR_OF_DAY to 14 and MINUTE to 30 and leaves the date and seconds as they were. For Date
     * fields the spinner's whole calendar is stored through setFieldValue.
     */
    public class CustomTimeSpinnerOnItemSelectedListener implements TimeSpinner.TimeSpinnerOnItemSelectedListener {

        private String mFieldName;
        private Object mValue;

        public CustomTimeSpinnerOnItemSelectedListener(String fieldName, Object baseObject) {
            mFieldName = fieldName;
            mValue = baseObject;
        }

        @Override
        public void onItemSelected(View view, Calendar newCalendar, int hourOfDay, int minute) {
            if (Calendar.class.isAssignableFrom(mValue.getClass())) {
                ((Calendar) mValue).set(Calendar.HOUR_OF_DAY, hourOfDay);
                ((Calendar) mValue).set(Calendar.MINUTE, minute);
            } else {
                mObject.setFieldValue(mFieldName, newCalendar.getTime());
            }
            addUserModifiedFieldName(mFieldName, view);
        }
    }

    /**
     * The field type is read once, when the listener is created. onReady stores the spinner's
     * Double or Integer only when it differs from the current value, so confirming an unchanged
     * number marks nothing. Fields of any other type are ignored. The two symbol hooks pass the
     * calculator template to the object together with the database helper.
     */
    public class FieldDecimalSpinnerOnReadyListener implements DecimalSpinner.DecimalSpinnerOnReadyListener {
        private String mFieldName;
        private Class<?> mFieldType;

        public FieldDecimalSpinnerOnReadyListener(String fieldName) {
            mFieldName = fieldName;
            mFieldType = mObject.getFieldType(mFieldName);
        }

        @Override
        public void onReady(DecimalSpinner decimalSpinner) {
            if (Double.class.isAssignableFrom(mFieldType) ||
                    mFieldType.equals(double.class)) {
                Double value = decimalSpinner.getDouble();
                if (!value.equals((Double) mObject.getFieldValue(mFieldName))) {
                    mObject.setFieldValue(mFieldName, value);
                    addUserModifiedFieldName(mFieldName);
                }
            } else if (Integer.class.isAssignableFrom(mFieldType) ||
                    mFieldType.equals(int.class)) {
                Integer value = decimalSpinner.getInteger();
                if (!value.equals(mObject.getFieldValue(mFieldName))) {
                    mObject.setFieldValue(mFieldName, value);
                    addUserModifiedFieldName(mFieldName);
                }
            }
        }

        @Override
        public String beforeApplySymbol(String templateValue) {
            return mObject.beforeApplyCalculatorSymbol(mDatabaseHelper, mFieldName, templateValue);
        }

        @Override
        public CharSequence beforeInitializeSymbol(CharSequence templateValue) {
            return mObject.beforeInitializeCalculatorSymbol(mDatabaseHelper, mFieldName, templateValue);
        }
    }


    /**
     * Stores the chosen ringtone path and marks it as a user edit.
     */
    public class CustomRingtoneSpinnerOnItemsSelectedListener implements RingtoneSpinner.RingtoneSpinnerOnItemSelectedListener {

        private String mFieldName;

        public CustomRingtoneSpinnerOnItemsSelectedListener(String fieldName) {
            mFieldName = fieldName;
        }

        @Override
        public void onItemSelected(View view, String value) {
            mObject.setFieldValue(mFieldName, value);
            addUserModifiedFieldName(mFieldName, view);
        }
    }

    /**
     * onPrepareIconSet casts the edited object to BZIconObject. That holds only for objects with
     * icon fields, which are the only rows that install this listener. The colour field name
     * passed in is not kept.
     */
    public class CustomIconSpinnerListener implements IconSpinner.IconSpinnerListener {

        private String mFieldName;

        public CustomIconSpinnerListener(String fieldName, String iconColorFieldName) {
            mFieldName = fieldName;
        }

        @Override
        public void onItemSelected(View view, String value) {
            mObject.setFieldValue(mFieldName, value);
            addUserModifiedFieldName(mFieldName, view);
        }

        @Override
        public void onPrepareIconSet(IconSpinner.CharactersAdapter adapter) {
            BZIconObject iconObject = (BZIconObject) mObject;
            iconObject.prepareIconSet(adapter);
        }
    }

    /**
     * After saving the colour under the colour field, recolours the icon preview registered under
     * mIconFieldName. The icon spinner is registered before the colour spinner when the row is
     * built, so the lookup finds it.
     */
    public class CustomIconColorSpinnerListener implements ColorSpinner.ColorSpinnerListener {

        private String mFieldName;
        private String mIconFieldName;

        public CustomIconColorSpinnerListener(String fieldName, String iconFieldName) {
            mFieldName = fieldName;
            mIconFieldName = iconFieldName;
        }

        @Override
        public void onItemSelected(View view, int value) {
            mObject.setFieldValue(mFieldName, value);
            addUserModifiedFieldName(mFieldName, view);
            IconSpinner spinner = (IconSpinner) mFieldsViewsMap.get(mIconFieldName);
            if (spinner != null) {
                spinner.setIconForegroundColor(value);
            }
        }

        @Override
        public void onPrepareColorSet(ColorSpinner.ColorsAdapter adapter) {

        }
    }

    /**
     * onGetContext returns the adapter's current context, which setContext may have replaced.
     */
    public class CustomLockPatternSpinnerOnSelectedListener implements LockPatternSpinner.LockPatternSpinnerOnSelectedListener {

        private String mFieldName;

        public CustomLockPatternSpinnerOnSelectedListener(String fieldName) {
            mFieldName = fieldName;
        }

        @Override
        public void onSelected(View view, String value) {
            mObject.setFieldValue(mFieldName, value);
            addUserModifiedFieldName(mFieldName, view);
        }

        @Override
        public Context onGetContext() {
            return mContext;
        }
    }

    public class CustomColorSpinnerListener implements ColorSpinner.ColorSpinnerListener {

        private String mFieldName;

        public CustomColorSpinnerListener(String fieldName) {
            mFieldName = fieldName;
        }

        @Override
        public void onItemSelected(View view, int value) {
            mObject.setFieldValue(mFieldName, value);
            addUserModifiedFieldName(mFieldName, view);
        }

        @Override
        public void onPrepareColorSet(ColorSpinner.ColorsAdapter adapter) {

        }
    }

    /**
     * Copies year, month and day of the range start. For a Calendar field they go into the
     * captured Calendar and its time of day is kept; for a Date field the start date is stored
     * through setFieldValue. The change is marked only when the pager has a current spinner.
     * Otherwise the value is written but neither marked nor passed to afterFieldChanged.
     */
    public class CustomDatesRangeSpinnerListener implements BaseDatesRangeSpinner.DatesRangeSpinnerListener {

        private String mFieldName;
        private Object mValue;
        private DateViewPager mDateSpinner;

        public CustomDatesRangeSpinnerListener(String fieldName, Object baseObject, DateViewPager dateSpinner) {
            mFieldName = fieldName;
            mValue = baseObject;
            mDateSpinner = dateSpinner;
        }

        @Override
        public void onReady(BaseDatesRangeSpinner datesRangeSpinner) {
            Calendar calendar = datesRangeSpinner.getRangeStart();
            if (Calendar.class.isAssignableFrom(mValue.getClass())) {
                ((Calendar) mValue).set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
            } else {
                mObject.setFieldValue(mFieldName, calendar.getTime());
            }
            BaseDatesRangeSpinner dateSpinner = mDateSpinner.getCurrentSpinner();
            if (dateSpinner != null) {
                addUserModifiedFieldName(mFieldName, dateSpinner);
            }
        }
    }

    /**
     * onChange stores the tagged text's string form only when it differs from the current value.
     */
    public class CustomTaggedSpinnerListener implements TaggedSpinner.TaggedSpinnerListener {

        private String mFieldName;

        public CustomTaggedSpinnerListener(String fieldName) {
            mFieldName = fieldName;
        }

        @Override
        public void onChange(TaggedSpinner spinner, TaggedTextArray taggedTextArray) {
            String value = taggedTextArray.toString();
            if (!value.equals(mObject.getFieldValue(mFieldName))) {
                mObject.setFieldValue(mFieldName, value);
                addUserModifiedFieldName(mFieldName);
            }
        }

        @Override
        public boolean onRequirePermission(final TaggedSpinner spinner) {
            boolean result = false;
            if (spinner.getMode() == TaggedSpinner.Mode.EXPANDABLE) {
                mPermissionListener = new PermissionListener() {
                    @Override
                    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
                        spinner.onRequestPermissionsResult(requestCode, permissions, grantResults);
                    }
                };
                result = ((PermissionableActivity) mContext).requestMultiplyPermissions(
                        Manifest.permission.READ_SMS, Manifest.permission.READ_CONTACTS);
            } else {
                result = true;
            }
            return result;
        }
    }

    /**
     * Handles the same date update as the range listener, but for swipes between pages of the date
     * pager.
     */
    public class CustomOnPageChangeListener implements ViewPager.OnPageChangeListener {

        private String mFieldName;
        private Object mValue;
        private DateViewPager mDateSpinner;

        public CustomOnPageChangeListener(String fieldName, Object baseObject, DateViewPager dateSpinner) {
            mFieldName = fieldName;
            mValue = baseObject;
            mDateSpinner = dateSpinner;
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // Acts only while the pager reports getNotifyDataSetChanged as true and has a spinner
            // at the new position. The new page's range start is then applied and marked exactly
            // as in CustomDatesRangeSpinnerListener.
            if (mDateSpinner.getNotifyDataSetChanged()) {
                BaseDatesRangeSpinner newSpinner = mDateSpinner.getSpinner(position);
                if (newSpinner != null) {
                    Calendar calendar = newSpinner.getRangeStart();
                    if (Calendar.class.isAssignableFrom(mValue.getClass())) {
                        ((Calendar) mValue).set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                    } else {
                        mObject.setFieldValue(mFieldName, calendar.getTime());
                    }
                    addUserModifiedFieldName(mFieldName, newSpinner);
                }
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    }

    /**
     * Created once from the context in use at first call; a later setContext does not replace it.
     */
    private LayoutInflater getlayoutInflater() {
        if (mlayoutInflater == null) {
            mlayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        return mlayoutInflater;
    }

    /**
     * Returns null when the field key has no section caption for this activity. Otherwise returns
     * a caption row coloured with the section colour, using the supplied inflater or the adapter's
     * own when none is given.
     */
    public View getSectionView(LayoutInflater layoutInflater, String fieldKey, View convertView, ViewGroup parent) {
        View view = null;
        String sectionCaption = mObject.getSectionsName(fieldKey, mActivityID);
        if (sectionCaption != null) {
            if (layoutInflater == null) {
                layoutInflater = getlayoutInflater();
            }
            view = layoutInflater.inflate(R.layout.objecteditor_captionitem, parent, false);

            TextView field_name = (TextView) view.findViewById(R.id.field_name);
            field_name.setText(sectionCaption);
            field_name.setTextColor(BZAppColors.SECTION_CAPTION_COLOR);
        }
        return view;
    }

    /**
     * Looks the key up in "edit" mode and, unlike the keyed overload, leaves the caption in the
     * layout's default colour.
     */
    public View getSectionView(int position, View convertView, ViewGroup parent) {
        String editableFieldsMode = "edit";
        View view = null;
        String fieldKey = mObject.getEditableFieldsKey(position, editableFieldsMode);
        String sectionCaption = mObject.getSectionsName(fieldKey, mActivityID);
        if (sectionCaption != null) {
            LayoutInflater layoutInflater = getlayoutInflater();
            view = layoutInflater.inflate(R.layout.objecteditor_captionitem, parent, false);
            ((TextView) view.findViewById(R.id.field_name)).setText(sectionCaption);
        }
        return view;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // getItem returns the field's display name, which is passed on as the caption. The field
        // key from "edit" mode is what identifies the field. In the overload below, the parameter
        // named fieldKey becomes the field name and the one named fieldName becomes the caption.
        String fieldName = getItem(position).toString();
        LayoutInflater layoutInflater = getlayoutInflater();
        String editableFieldsMode = "edit";
        String fieldKey = mObject.getEditableFieldsKey(position, editableFieldsMode);
        return getView(layoutInflater, fieldKey, fieldName, convertView, parent);
    }

    /**
     * convertView is ignored, so every call inflates a new row and re-registers its views,
     * replacing the map entries from any earlier row for the same field.
     */
    public View getView(LayoutInflater layoutInflater, String fieldKey, String fieldName,
                        View convertView, ViewGroup parent) {
        return createFieldsLayoutView(fieldKey, fieldName, layoutInflater, parent);
    }

    @Override
    public int getCount() {
        // Returns 0 with no object. The other accessors assume mObject is non-null.
        return mObject != null ? mObject.getEditableFieldsCount() : 0;
    }

    @Override
    public Object getItem(int position) {
        return mObject.getEditableFieldsName(position, mActivityID);
    }

    public int getPosition(String name) {
        return mObject.getEditableFieldsIndex(name, mActivityID);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    public BZEditable getEditable() {
        return mObject;
    }

    public LinkedHashMap<String, String> getFields() {
        return mObject.getFields();
    }

    public String getFieldCaption(String fieldName) {
        String editableFieldsMode = "edit";
        return mObject.getEditableFieldsName(fieldName, editableFieldsMode);
    }

    public boolean getEditableFieldExists(String fieldName) {
        return mObject.getEditableFieldExists(fieldName);
    }

    /**
     * The host activity forwards permission results here. The stored callback runs once and is
     * then dropped, and requestCode is not checked, so whichever request was stored last receives
     * the result.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (mPermissionListener != null) {
            mPermissionListener.onRequestPermissionsResult(requestCode, permissions, grantResults);
            mPermissionListener = null;
        }
    }

    /**
     * Icon-font glyphs passed to setIconText on captions and check boxes for unavailable and
     * partly unavailable fields.
     */
    private static String ICON_LOCKED = "\uf023";
    private static String ICON_SEMILOCKED = "\uf13e";

    /**
     * The row builder later looks up value ids such as field_value_number or field_value_date in
     * the returned layout, so a subclass layout must contain the id used by the branch its field
     * type selects.
     */
    protected int getLayoutID(Class<?> fieldType, BZEditable object, String fieldName) {
        int layoutID = R.layout.objecteditor_stringitem;
        return layoutID;
    }

    /**
     * Steps in order: read value and type, inflate and renumber the row, register the row, set up
     * the button, build the caption, then create a value widget by type. With a null or empty
     * name, or a null value, the row has only a caption and initView is not called.
     */
    private View createFieldsLayoutView(final String fieldName, String fieldCaption, LayoutInflater layoutInflater, ViewGroup parent) {

        // Добываем значение по имени поля, также узнаём его тип
        Object fieldValue = null;
        Class<?> fieldType = null;
        if (fieldName != null && !fieldName.isEmpty()) {
            fieldValue = mObject.getFieldValue(fieldName);
            fieldType = mObject.getFieldType(fieldName);
        }
        int layoutID = getLayoutID(fieldType, mObject, fieldName);
        View convertView = layoutInflater.inflate(layoutID, parent, false);
        convertView.setId(getViewId());
        mFieldsLayoutMap.put(fieldName, convertView);
        setupButton(convertView, fieldName);

        // Формируем название поля
        if (fieldType == null || !fieldType.equals(Boolean.class)) {
            View view = convertView.findViewById(R.id.field_name);
            if (mObject.isHiddenField(fieldName)) view.setVisibility(View.GONE);
            else view.setVisibility(View.VISIBLE);

            // For a locked field the glyph is ICON_LOCKED, and for a partly locked one
            // ICON_SEMILOCKED. In both cases the caption becomes clickable and shows ToProDialog.
            // An available field passes a null icon. The secondary colour is set after
            // setIconText, and the help link is appended last.
            if (IconTextView.class.isAssignableFrom(view.getClass())) {
                String icon = null;
                IconTextView textView = ((IconTextView) view);
                if (mObject.isUnavailableField(getPackageId(), fieldName)) {
                    icon = ICON_LOCKED;
                    textView.setOnClickListener(getToProOnClickListener());
                    textView.setBackgroundResource(R.drawable.rect_button_no_bounds_selector);
                } else if (mObject.isSemiUnavailableField(getPackageId(), fieldName)) {
                    icon = ICON_SEMILOCKED;
                    textView.setOnClickListener(getToProOnClickListener());
                    textView.setBackgroundResource(R.drawable.rect_button_no_bounds_selector);
                }
                ((IconTextView) view).setIconText(icon, 0, 0, fieldCaption);
                textView.setTextColor(BZAppColors.SECONDARY_TEXT_COLOR);
                setHelpLink((IconTextView) view, fieldName);
            } else {
                ((TextView) view).setText(fieldCaption);
                setHelpLink((TextView) view, fieldName);
            }
        }

        // Types are tested in this order: String, Integer, Double, Boolean, Calendar or Date,
        // BZFilters, BZObject. Within String the flags are tested as sound, lock pattern, icon,
        // tagged, auto-complete, then plain text, and the first match wins. Other types get only
        // the caption and initView.
        if (fieldValue != null) {
            // Для строки иначе
            if (String.class.isAssignableFrom(fieldType)) {
                if (mObject.isSoundUriField(fieldName)) {
                    RingtoneSpinner fieldValue_string_value_view = createSoundSpinner(convertView, parent, fieldName, R.id.field_value_sound_uri);
                    String value = fieldValue.toString();
                    fieldValue_string_value_view.setMediaPath(value);
                    fieldValue_string_value_view.setOnItemsSelectedListener(new CustomRingtoneSpinnerOnItemsSelectedListener(fieldName));
                } else if (mObject.isLockPatternField(fieldName)) {
                    LockPatternSpinner fieldValue_string_value_view = createLockPatternSpinner(convertView, parent, fieldName, R.id.field_value_lock_pattern);
                    String value = fieldValue.toString();
                    fieldValue_string_value_view.setLockPattern(value, false);
                    fieldValue_string_value_view.setOnSelectedListener(new CustomLockPatternSpinnerOnSelectedListener(fieldName));
                    setImage(convertView, R.id.buttonMenu, R.attr.ic_action_content_clear, R.drawable.ic_action_content_clear);
                } else if (mObject.isIconField(fieldName)) {
                    setImage(convertView, R.id.buttonColorMenu, R.attr.ic_action_content_clear, R.drawable.ic_action_content_clear);
                    setImage(convertView, R.id.buttonMenu, R.attr.ic_action_content_clear, R.drawable.ic_action_content_clear);

                    // The colour field is optional. When it is present its value is cast to
                    // Integer, so it must hold one; without it the icon is drawn with colour 0.
                    String colorFieldName = mObject.getIconColorField(fieldName);
                    int color = 0;
                    if (colorFieldName != null) {
                        color = ((Integer) mObject.getFieldValue(colorFieldName)).intValue();
                    }

                    IconSpinner field_value_icon_view = createIconSpinner(convertView, parent, fieldName, R.id.field_value_icon);
                    String value = fieldValue.toString();
                    field_value_icon_view.setIcon(value, color, 0);
                    field_value_icon_view.setOnItemSelectedListener(new CustomIconSpinnerListener(fieldName, colorFieldName));


                    // The icon row also holds the colour picker for the colour field. The clear
                    // button is moved left of the colour spinner with LEFT_OF and the spinner's
                    // new id, which is why this comes after createColorSpinner has renumbered it.
                    if (colorFieldName != null) {
                        ColorSpinner field_value_color_view = createColorSpinner(convertView, parent, colorFieldName, R.id.field_value_color);
                        field_value_color_view.setBackgroundColor(color);
                        field_value_color_view.setColorSpinnerListener(new CustomIconColorSpinnerListener(colorFieldName, fieldName));

                        ImageButton imageButton = (ImageButton) convertView.findViewById(R.id.buttonMenu);
                        if (imageButton != null) {
                            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imageButton.getLayoutParams();
                            params.addRule(RelativeLayout.LEFT_OF, field_value_color_view.getId());
                        }
                    }
                } else if (mObject.isTaggedField(fieldName)) {
                    TaggedSpinner fieldValue_string_value_view = createTaggedSpinner(convertView, parent, fieldName, R.id.field_value_string);
                    fieldValue_string_value_view.setTagPattern(mObject.getTagDelimiter(fieldName));
                    fieldValue_string_value_view.setTaggedText(fieldValue.toString());
                    fieldValue_string_value_view.setEditDialogTitleId(R.string.section_sms_keywords);
                    fieldValue_string_value_view.setEditDialogMessageId(fieldCaption);
                    // When the object supplies display text, the spinner switches to TEXT mode
                    // with that text, and its drop-down pattern is the tag delimiter plus CRLF.
                    // Otherwise a parent filter default named "TaggedSpinnerTextModeText" can
                    // switch it to TEXT mode with that filter's value.
                    String displayText = mObject.getCustomTaggedSpinnerText(fieldName, mDatabaseHelper);

                    if (displayText == null) {
                        if (mParentFilters != null) {
                            BZFilter filter = mParentFilters.getDefaultValue("TaggedSpinnerTextModeText");
                            if (filter != null) {
                                fieldValue_string_value_view.setMode(TaggedSpinner.Mode.TEXT);
                                fieldValue_string_value_view.setTextModeText((String) filter.getValue());
                            }
                        }
                        // Still not in TEXT mode: the spinner lists BriefShortMessages newer than
                        // one year. 365 × 24 × 60 × 60 × 1000 = 31,536,000,000 ms is subtracted
                        // from now, ignoring leap days, and the condition becomes " Date > "
                        // followed by that millisecond value.
                        if (fieldValue_string_value_view.getMode() != TaggedSpinner.Mode.TEXT) {
                            long oneYearAgoMillis = System.currentTimeMillis() - 365L * 24 * 60 * 60 * 1000; // one year back
                            fieldValue_string_value_view.setListClassName(BriefShortMessages.class.getName());
                            fieldValue_string_value_view.setListCustomCondition(" Date > " + String.valueOf(oneYearAgoMillis));
                        }
                    } else {
                        fieldValue_string_value_view.setMode(TaggedSpinner.Mode.TEXT);
                        fieldValue_string_value_view.setTextModeText(displayText);
                        fieldValue_string_value_view.setDropDownTagPatternTagPattern(mObject.getTagDelimiter(fieldName) + "\r\n");
                    }
                    fieldValue_string_value_view.setTaggedSpinnerListener(new CustomTaggedSpinnerListener(fieldName));
                } else if (mObject.isAutoCompleteField(fieldName)) {
                    final AutoCompleteTextView fieldValue_string_value_view = createAutoCompleteTextView(convertView, parent, fieldName, R.id.field_value_string);
                    String value = fieldValue.toString();
                    fieldValue_string_value_view.setText(value);


                    // Threshold 1 starts suggestions after the first typed character.
                    fieldValue_string_value_view.setThreshold(1);
                    fieldValue_string_value_view.setAdapter(mObject.getAutoCompleteAdapterForField(mContext, fieldName));
                    // Added after the initial setText, so building the row does not mark the
                    // field.
                    fieldValue_string_value_view.addTextChangedListener(new EditTextOnChanged(fieldName));

                    // When the object names a permission, each time the field gains focus a
                    // callback is stored and the activity is asked for it with request code 1.
                    // When the result arrives the callback shows the soft keyboard for this field;
                    // grantResults is not inspected.
                    final String permission = mObject.getAutoCompleteFieldRequiredPermission(fieldName);
                    if (permission != null) {
                        fieldValue_string_value_view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                            @Override
                            public void onFocusChange(View view, boolean isFocused) {
                                if (isFocused) {
                                    mPermissionListener = new PermissionListener() {
                                        @Override
                                        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
                                            InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                                            imm.showSoftInput(fieldValue_string_value_view, InputMethodManager.SHOW_IMPLICIT);
                                        }
                                    };
                                    ((PermissionableActivity) mContext).requestPermission(permission, 1);
                                }
                            }
                        });
                    }

                } else {
                    // The password transformation only masks the display; the stored value is
                    // still the plain text. The text watcher is added after the initial text for
                    // the same reason as above.
                    EditText fieldValue_string_value_view = createEditText(convertView, parent, fieldName, R.id.field_value_string);
                    String value = fieldValue.toString();
                    fieldValue_string_value_view.setText(value);

                    if (mObject.isPasswordField(fieldName)) {
                        fieldValue_string_value_view.setTransformationMethod(new PasswordTransformationMethod());
                    }

                    fieldValue_string_value_view.addTextChangedListener(new EditTextOnChanged(fieldName));
                }
                // Для целого числа
            } else if (Integer.class.isAssignableFrom(fieldType)
                    || fieldType.equals(int.class)) {
                // Integer fields flagged as colours use a colour picker plus a clear button. All
                // others use a calculator-style decimal spinner, whose focus check reports whether
                // any registered field of this adapter has focus, not only this spinner.
                if (mObject.isColorField(fieldName)) {
                    ColorSpinner fieldValue_number_value_view = createColorSpinner(convertView, parent, fieldName, R.id.field_value_color);
                    fieldValue_number_value_view.setBackgroundColor(((Integer) fieldValue).intValue());
                    fieldValue_number_value_view.setColorSpinnerListener(new CustomColorSpinnerListener(fieldName));
                    setImage(convertView, R.id.buttonMenu, R.attr.ic_action_content_clear, R.drawable.ic_action_content_clear);
                } else {
                    DecimalSpinner fieldValue_number_value_view = createDecimalSpinner(convertView, parent, fieldName, R.id.field_value_number);
                    fieldValue_number_value_view.setVibration(AppPreferences.getCalculatorVibration(mContext));
                    String value = fieldValue.toString();
                    fieldValue_number_value_view.setText(value);
                    fieldValue_number_value_view.setOnReadyListener(new FieldDecimalSpinnerOnReadyListener(fieldName));
                    fieldValue_number_value_view.setDecimalSpinnerFocusListener(new DecimalSpinner.DecimalSpinnerFocusListener() {
                        @Override
                        public boolean hasParentFocus() {
                            return hasFocus();
                        }
                    });
                }
            } else if (Double.class.isAssignableFrom(fieldType) ||
                    fieldType.equals(double.class)) {
                // Virtual Double fields are read-only text filled by the object through
                // setupVirtualValue. No listener is attached, so they are never marked modified
                // from this row.
                if (mObject.isVirtualField(fieldName)) {
                    IconTextView fieldValue_number_value_view = createVirtualTextView(convertView, parent, fieldName, R.id.field_value_virtual);
                    mObject.setupVirtualValue(getDatabaseHelper(), getContext(), fieldValue_number_value_view);

                } else {
                    DecimalSpinner fieldValue_number_value_view = createDecimalSpinner(convertView, parent, fieldName, R.id.field_value_number);
                    fieldValue_number_value_view.setVibration(AppPreferences.getCalculatorVibration(mContext));
                    // The initial number is written with setTextNoEvent and mDecimalFormat before
                    // the ready listener is attached.
                    fieldValue_number_value_view.setTextNoEvent(((Double) fieldValue).doubleValue(), mDecimalFormat);
                    fieldValue_number_value_view.setOnReadyListener(new FieldDecimalSpinnerOnReadyListener(fieldName));

                    fieldValue_number_value_view.setDecimalSpinnerFocusListener(new DecimalSpinner.DecimalSpinnerFocusListener() {
                        @Override
                        public boolean hasParentFocus() {
                            return hasFocus();
                        }
                    });
                }
            } else if (Boolean.class.isAssignableFrom(fieldType)) {
                // The check box is found and renumbered directly and registered only at the end.
                // Its checked state is set before either listener is attached, so the initial
                // state is not reported as a change.
                IconCheckBox cb = (IconCheckBox) convertView.findViewById(R.id.field_value_boolean);
                cb.setId(getViewId());
                cb.setChecked(((Boolean) fieldValue).booleanValue());
                String icon = null;
                if (mObject.isUnavailableField(getPackageId(), fieldName)) {
                    icon = ICON_LOCKED;
                    cb.setOnCheckedChangeListener(getToProOnCheckedChangeListener());

                } else {
                    cb.setOnCheckedChangeListener(new CheckBoxOnCheckedChangeListener(fieldName));
                }
                cb.setIconText(icon, 0, 0, fieldCaption.toString());
                addFieldsViewsEntry(fieldName, cb);
                // Для даты
            } else if (Calendar.class.isAssignableFrom(fieldType) ||
                    Date.class.isAssignableFrom(fieldType)) {

                // Dates are split into two widgets: a date pager registered under the field name
                // and a time spinner registered under the name plus "#Time". Both listeners
                // receive the original field value, so for Calendar fields they change that same
                // Calendar instance. The "#Time" suffix is stripped again when a change is
                // recorded.
                Date value = Calendar.class.isAssignableFrom(fieldType) ? ((Calendar) fieldValue).getTime() :
                        ((Date) fieldValue);

                DateViewPager fieldValue_date_value_view = (DateViewPager) convertView.findViewById(R.id.field_value_date);
                fieldValue_date_value_view.setId(getViewId());

                if (Calendar.class.isAssignableFrom(fieldType)) {
                    fieldValue_date_value_view.setDate(((Calendar) fieldValue));
                } else {
                    fieldValue_date_value_view.setDate(((Date) fieldValue));
                }

                fieldValue_date_value_view.setTag(fieldName);
                fieldValue_date_value_view.setDatesRangeSpinnerListener(new CustomDatesRangeSpinnerListener(fieldName, fieldValue, fieldValue_date_value_view));
                fieldValue_date_value_view.addOnPageChangeListener(new CustomOnPageChangeListener(fieldName, fieldValue, fieldValue_date_value_view));
                addFieldsViewsEntry(fieldName, fieldValue_date_value_view);

                TimeSpinner field_value_time_view_time = (TimeSpinner) convertView.findViewById(R.id.field_value_time);
                field_value_time_view_time.setId(getViewId());
                field_value_time_view_time.setDate(value);
                field_value_time_view_time.setTag(fieldName + "#Time");
                field_value_time_view_time.setOnItemsSelectedListener(new CustomTimeSpinnerOnItemSelectedListener(fieldName, fieldValue));
                addFieldsViewsEntry(fieldName + "#Time", field_value_time_view_time);
                // Для вложенных фильтров
            } else if (BZFilters.class.isAssignableFrom(fieldType)) {
                BZFilters value = (BZFilters) fieldValue;
                FiltersSpinner fieldValue_filter_value_view = createFiltersSpinner(convertView, parent, fieldName, R.id.field_value_filter);
                if (fieldValue_filter_value_view != null) {
                    fieldValue_filter_value_view.setFilter(value);
                    fieldValue_filter_value_view.setFiltersSpinnerOnReadyListener(new FiltersSpinner.FiltersSpinnerOnReadyListener() {
                        @Override
                        public void onReady(FiltersSpinner spinner) {
                            addUserModifiedFieldName(fieldName, spinner);
                        }
                    });
                }

                // Для вложенного объекта
            } else if (BZObject.class.isAssignableFrom(fieldType)) {

                // The class of the field_value_object view in the chosen layout decides how a
                // nested object is edited: IcsSpinner for a fixed list, MultiSpinner for a pop-up
                // picker, AutoCompleteObjectView for typed search. The notification settings
                // button is disabled below JELLY_BEAN_MR2.
                View view = convertView.findViewById(R.id.field_value_object);
                view.setId(getViewId());
                if (mObject.isNotificationPackagesField(fieldName)) {
                    setImage(convertView, R.id.buttonAccessabilitySettings, R.attr.ic_action_action_accessibility, R.drawable.ic_action_action_accessibility);
                    ImageView button = setImage(convertView, R.id.buttonNotificationsSettings, R.attr.ic_action_action_settings, R.drawable.ic_action_action_settings);
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        button.setEnabled(false);
                        button.setClickable(false);
                        button.setAlpha(127);
                    }
                }
                if (IcsSpinner.class.isAssignableFrom(view.getClass())) {
                    IcsSpinner updatableObjectSpinner = (IcsSpinner) view;
                    // Registered before the list is checked, so the spinner is in the map even
                    // when no BZObjects instance exists for the value's list class; in that case
                    // it gets no adapter or listener.
                    addFieldsViewsEntry(fieldName, updatableObjectSpinner);
                    BZObject value = (BZObject) fieldValue;
                    BZObjects objects = BZObjects.getInstance(value.getListClassName());
                    if (objects != null) {
                        BZFilters parentFilters = mObject.improveParentFiltersForField(mDatabaseHelper, fieldName, mParentFilters);
                        BZNamedObjectsAdapter objectsAdapter = new BZNamedObjectsAdapter(mContext,
                                parentFilters, objects, "BZObjectAdapter", "");
                        objectsAdapter.setItemViewResource(android.R.layout.simple_spinner_item);
                        objectsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        objectsAdapter.setObjectClassName(fieldValue.getClass().getName());

                        updatableObjectSpinner.setAdapter(objectsAdapter);
                        updatableObjectSpinner.setPrompt(fieldCaption);

                        // Selects the current value's position, or falls back to the position of
                        // ID 1. Only positions above 0 are applied, so a value at index 3 calls
                        // setSelection(3), while index 0 or a miss (-1) keeps the spinner's
                        // default. The listener is attached afterwards and compares IDs.
                        int i = objectsAdapter.getPosition(value);
                        if (i < 0) i = objectsAdapter.getPositionByID(1L);
                        if (i > 0) updatableObjectSpinner.setSelection(i);
                        updatableObjectSpinner.setOnItemSelectedListener(new SpinnerOnItemSelectedListener(fieldName, value));
                    }
                } else if (MultiSpinner.class.isAssignableFrom(view.getClass())) {

                    // selectIDs loads the stored ID set. If the object has a positive ID but was
                    // not read from the database, it is loaded as a named object so the spinner
                    // text shows its name. The selection mode is set through the hook before it is
                    // read to decide between a single ID and checked IDs.
                    final BZNamedObject updatableObject = (BZNamedObject) fieldValue;
                    updatableObject.selectIDs(mDatabaseHelper);

                    MultiSpinner updatableObjectSpinner = (MultiSpinner) view;
                    setMultiSpinerSelectionMode(updatableObjectSpinner, mObject, fieldName);

                    if (updatableObject.getID() > 0 && !updatableObject.getSelectedFromDB()) {
                        updatableObject.selectAsNamedObject(mDatabaseHelper, updatableObject.getID());
                    }
                    updatableObjectSpinner.setText(updatableObject);
                    updatableObjectSpinner.setListClassName(updatableObject.getListClassName());

                    if (updatableObjectSpinner.getSelectionMode() == ListViewPopupWindow.SELECTION_MODE_SINGLE) {
                        updatableObjectSpinner.setSelectedID(updatableObject.getID());
                    } else if (updatableObjectSpinner.getSelectionMode() == ListViewPopupWindow.SELECTION_MODE_MULTIPLY) {
                        updatableObjectSpinner.setMaxItemsLength(updatableObject.getMaxAccumulatedLength());
                        updatableObjectSpinner.setMaxItemsAmount(updatableObject.getMaxAccumulatedAmount());
                        updatableObjectSpinner.setCheckedIDs(updatableObject.getIDs());
                    }

                    // Recomputes the parent filters each time the drop-down opens and re-applies
                    // the object's current ID or IDs to the pop-up's spinner, so the list reflects
                    // the latest selection.
                    updatableObjectSpinner.setOnPrepareDropDownListener(new MultiSpinner.MultiSpinnerOnPrepareDropDownListener() {
                        @Override
                        public BZFilters onSetParentFilters() {
                            return mObject.improveParentFiltersForField(mDatabaseHelper, fieldName, mParentFilters);
                        }

                        @Override
                        public BZFilters onGetOriginalParentFilters() {
                            return mParentFilters;
                        }

                        @Override
                        public void onPrepareSpinner(MultiSpinner dropDownSpinner) {
                            if (dropDownSpinner.getSelectionMode() == ListViewPopupWindow.SELECTION_MODE_SINGLE) {
                                dropDownSpinner.setSelectedID(updatableObject.getID());
                            } else if (dropDownSpinner.getSelectionMode() == ListViewPopupWindow.SELECTION_MODE_MULTIPLY) {
                                dropDownSpinner.setCheckedIDs(updatableObject.getIDs());
                            }
                        }
                    });
                    updatableObjectSpinner.setOnItemSelectedListener(new MultiSpinnerOnItemSelectedListener(fieldName, updatableObject));
                    updatableObjectSpinner.setOnItemsSelectedListener(new SpinnerOnItemsSelectedListener(fieldName, updatableObject));
                    updatableObjectSpinner.setMultiSpinnerListener(mObject.getMultiSpinnerListener());
                    updatableObjectSpinner.setViewName(fieldName);
                    addFieldsViewsEntry(fieldName, updatableObjectSpinner);
                } else if (AutoCompleteObjectView.class.isAssignableFrom(view.getClass())) {

                    // Prepared like the multi spinner's object, but shown through setObject. Item
                    // clicks and focus changes go through the adapter's auto-complete listeners.
                    BZNamedObject updatableObject = (BZNamedObject) fieldValue;
                    updatableObject.selectIDs(mDatabaseHelper);

                    AutoCompleteObjectView autoCompleteTextView = (AutoCompleteObjectView) view;
                    if (updatableObject.getID() > 0 && !updatableObject.getSelectedFromDB()) {
                        updatableObject.selectAsNamedObject(mDatabaseHelper, updatableObject.getID());
                    }
                    autoCompleteTextView.setObject(updatableObject);
                    autoCompleteTextView.setOnPrepareDropDownListener(new AutoCompleteObjectView.ObjectViewOnPrepareDropDownListener() {
                        @Override
                        public BZFilters onSetParentFilters() {
                            return mObject.improveParentFiltersForField(mDatabaseHelper, fieldName, mParentFilters);
                        }

                        @Override
                        public BZFilters onGetOriginalParentFilters() {
                            return mParentFilters;
                        }

                        @Override
                        public void onPrepareSpinner(AutoCompleteObjectView dropDownView) {

                        }
                    });
                    autoCompleteTextView.setOnItemClickListener(new AutoCompleteTextViewOnItemSelectedListener(autoCompleteTextView, fieldName, updatableObject));
                    autoCompleteTextView.setObjectViewOnFocusListener(new AutoCompleteTextViewOnFocusListener(autoCompleteTextView, fieldName, updatableObject));
                    autoCompleteTextView.setMultiSpinnerListener(mObject.getMultiSpinnerListener());
                    autoCompleteTextView.setViewName(fieldName);
                    addFieldsViewsEntry(fieldName, autoCompleteTextView);
                }
            }
            // Runs last, after every widget of the row is registered, so a subclass can find them
            // by name.
            initView(convertView, fieldName, fieldValue);
        }

        return convertView;
    }

    public boolean getFieldEnabled(String fieldName) {
        return mObject.getFieldEnabled(fieldName);
    }

    public boolean getFieldVisibility(String fieldName, boolean preservation) {
        return mObject.getFieldVisibility(fieldName, preservation);
    }

    public Context getContext() {
        return mContext;
    }

    public DatabaseHelper getDatabaseHelper() {
        return mDatabaseHelper;
    }

    public BZFilters getParentFilters() {
        return mParentFilters;
    }

    protected BZObject getEditableObject() {
        return null;
    }

    public String getActivityID() {
        return mActivityID;
    }

    /**
     * Clears the modified list and key fields. Views already coloured as modified keep that
     * colour.
     */
    public void setAsNew() {
        mObject.clearModifiedField();
        mObject.clearKeyFields();
    }

    public void setMasterAdapter(PagerAdapter masterAdapter) {
        this.mMasterAdapter = masterAdapter;
    }

    public PagerAdapter getMasterAdapter() {
        return mMasterAdapter;
    }

    public String getTitle() {
        return mObject.getTypeTitle(mContext);
    }


    /**
     * Casts the edited object to BZObject and reloads it by its own ID. The overridden
     * notifyDataSetChanged then rewrites the existing text views in place instead of rebuilding
     * the rows.
     */
    public void refreshObject() {
        BZObject object = (BZObject) mObject;
        object.selectID(getDatabaseHelper(), object.getID());
        notifyDataSetChanged();
    }

    /**
     * Only MultiSpinner and AutoCompleteObjectView widgets accept an ID update; other registered
     * views and unknown names are ignored.
     */
    public void updateSpinnerValue(String fieldName, long id) {
        View view = mFieldsViewsMap.get(fieldName);
        if (view != null) {
            if (MultiSpinner.class.isAssignableFrom(view.getClass())) {
                ((MultiSpinner) view).updateValue(id);
            } else if (AutoCompleteObjectView.class.isAssignableFrom(view.getClass())) {
                ((AutoCompleteObjectView) view).updateValue(id);
            }
        }
    }

    /**
     * s only changes the displayed text; the object's value is not set here. The field is then
     * marked as a user edit and afterFieldChanged runs.
     */
    public void updateStringValue(String fieldName, String s) {
        updateFieldsView(fieldName, s);
        addUserModifiedFieldName(fieldName);
    }

    /**
     * super is not called, so the list does not rebuild its rows. Instead, every registered view
     * is refreshed in place from the object's current values. Views that are not TextViews, and
     * keys without a value, are skipped.
     */
    @Override
    public void notifyDataSetChanged() {
        for (Map.Entry<String, View> entry : mFieldsViewsMap.entrySet()) {
            Object obj = mObject.getFieldValue(entry.getKey());
            View view = entry.getValue();
            if (obj != null && view instanceof TextView) {
                // Uses the three-argument setText with allowTime true, so Calendar fields show the
                // date without the time, and numbers are shown through toString, not
                // mDecimalFormat. Text fields rewritten with their unchanged value are not marked,
                // because EditTextOnChanged compares before storing.
                setText((TextView) view, obj, true);
            }
        }
    }

    /**
     * Implemented by the host to react when an auto-complete object field gains or loses focus or
     * asks to show its drop-down. It receives the view, field name and bound object.
     */
    public interface NestedObjectViewOnFocusListener {
        void focusChanged(AutoCompleteObjectView view, String fieldName, BZNamedObject object, boolean gainFocus, int direction, Rect previouslyFocusedRect);

        void showDropDown(AutoCompleteObjectView view, String fieldName, BZNamedObject object);
    }

    /**
     * True when any registered view or one of its descendants holds focus. Decimal spinners use
     * this as their parent-focus check.
     */
    public boolean hasFocus() {
        boolean hasFocus = false;
        for (Map.Entry<String, View> entry : mFieldsViewsMap.entrySet()) {
            if (entry.getValue().hasFocus()) {
                hasFocus = true;
                break;
            }
        }
        return hasFocus;
    }

    @RequiresApi(api = Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public void setVisibility(final View view, final int visibility) {
        float scale = 0.0f;
        if (visibility == View.VISIBLE) {
            view.setVisibility(visibility);
            scale = 1.0f;
        }
        view.animate().scaleX(scale).scaleY(scale).setDuration(300)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        view.setVisibility(visibility);
                    }
                });
    }

    /**
     * Hides the row's summary line, without animation before ICE_CREAM_SANDWICH. Rows without a
     * summary child are ignored.
     */
    public void hideSummary(String fieldName) {
        View view1 = mFieldsLayoutMap.get(fieldName);
        if (view1 != null) {
            IconTextView field_summary = (IconTextView) view1.findViewById(R.id.field_summary);
            if (field_summary != null) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    field_summary.setVisibility(View.GONE);
                } else {
                    setVisibility(field_summary, View.GONE);
                }
            }
        }
    }

    /**
     * Changes the image of the row's R.id.button through the theme helper. Unknown fields and rows
     * without the button are ignored.
     */
    public void setDrawable(String fieldName, int attrID, int resID) {
        View view1 = mFieldsLayoutMap.get(fieldName);
        if (view1 != null) {
            ImageView button = (ImageView) view1.findViewById(R.id.button);
            if (button != null) {
                BZTheme.setImage(button, getContext(), attrID, resID);
            }
        }
    }

    /**
     * Sets the summary text and colour first, then reveals the line, animated from
     * ICE_CREAM_SANDWICH on.
     */
    public void showSummary(String fieldName, String summary) {
        View view1 = mFieldsLayoutMap.get(fieldName);
        if (view1 != null) {
            IconTextView field_summary = (IconTextView) view1.findViewById(R.id.field_summary);
            if (field_summary != null) {
                field_summary.setText(summary);
                field_summary.setTextColor(BZAppColors.SECONDARY_TEXT_COLOR);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    field_summary.setVisibility(View.VISIBLE);
                } else {
                    setVisibility(field_summary, View.VISIBLE);
                }
            }
        }
    }

    /**
     * Unknown field names report INVISIBLE.
     */
    public int getVisibility(String fieldName) {
        View view = mFieldsLayoutMap.get(fieldName);
        if (view != null) {
            return view.getVisibility();
        }
        return View.INVISIBLE;
    }

    /**
     * Toggles between GONE and VISIBLE: only GONE becomes VISIBLE, and anything else, including
     * INVISIBLE, becomes GONE. It returns the new state, or INVISIBLE for an unknown name. During
     * an animated hide the row still reports VISIBLE until the animation ends, so a second toggle
     * then hides it again.
     */
    public int changeVisibility(String fieldName) {
        int result = View.INVISIBLE;
        View view = mFieldsLayoutMap.get(fieldName);
        if (view != null) {
            result = view.getVisibility() == View.GONE ? View.VISIBLE : View.GONE;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                view.setVisibility(result);
            } else {
                setVisibility(view, result);
            }
        }
        return result;
    }

    /**
     * Applies the requested visibility to the whole row, animated from ICE_CREAM_SANDWICH on.
     * Unknown field names are ignored.
     */
    public void setVisibility(String fieldName, int visibility) {
        View view = mFieldsLayoutMap.get(fieldName);
        if (view != null) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                view.setVisibility(visibility);
            } else {
                setVisibility(view, visibility);
            }
        }
    }

}
