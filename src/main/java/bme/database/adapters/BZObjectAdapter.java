/*
 * Drives an object editor screen for one BZObject. When the editor is set up, initializeObject
 * either loads an existing record and runs its post-load hooks, or fills default values for a new
 * one. getLayoutID then chooses an editor row layout for each field from the field's Java type and
 * the flags the editable reports. The adapter also opens the default field editor on request and
 * passes activity results back to the edited object.
 */
package bme.database.adapters;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.view.View;

import biz.velrilix.budgetlib.R;

import bme.activity.adapters.ObjectEditorPageAdapter;
import bme.database.filter.BZFilters;
import bme.database.sqlbase.BZEditable;
import bme.database.sqlbase.BZNamedObject;
import bme.database.sqlbase.BZObject;
import bme.database.sqlobjects.Profile;
import bme.ui.spinner.ListViewPopupWindow;
import bme.ui.spinner.MultiSpinner;
import bme.ui.textview.AutoCompleteObjectView;

import java.util.Calendar;
import java.util.Date;

public class BZObjectAdapter extends BZEditableAdapter {
    private Profile mProfile;

    public BZObjectAdapter(Context context, BZEditable editable,
                           String editableFieldName, BZFilters parentFilters, PagerAdapter pagerAdapter) {
        super(context, editable, editableFieldName, parentFilters, pagerAdapter);
    }

    @Override
    protected void initializeObject(PagerAdapter pagerAdapter) {
        // The base initialization runs first, before getObject is read and the object is loaded or
        // defaulted.
        super.initializeObject(pagerAdapter);
        BZObject object = getObject();


        // The object is only loaded or given defaults here when hasIDs returns false.
        if (!object.hasIDs()) {
            // A positive ID means the record already exists. It is selected from the database only
            // if it has not been read yet, which avoids a second query.
            if (object.getID() > 0) {
                if (!object.getSelectedFromDB())
                    object.selectID(getDatabaseHelper(), object.getID());
                // Templates get afterTemplateRead before the common after-select hook, which runs
                // for every existing object.
                if (object.getIsTemplate())
                    object.afterTemplateRead(this);

                object.afterSelectExistedObjectInEditor(this,
                        getParentFilters());
            } else if (!object.getDefaultValuesSetted()) {

                object.setDefaultValues(this, getDatabaseHelper(),
                        getParentFilters());

                object.setDefaultValuesForEmpty(getDatabaseHelper(), getParentFilters());

                // This applies only in a paged editor. If the object's page comes right after the
                // last non-empty page and the defaults already gave it a name, mName is marked as
                // user-modified. Example: the last non-empty position is 2 and the object sits at
                // 3, so a non-empty name qualifies.
                if (pagerAdapter != null
                        && ObjectEditorPageAdapter.class
                        .isAssignableFrom(pagerAdapter.getClass())) {
                    ObjectEditorPageAdapter objectEditorPageAdapter = (ObjectEditorPageAdapter) pagerAdapter;
                    if (objectEditorPageAdapter.getObjectPosition(getObject()) == objectEditorPageAdapter
                            .getLastNonEmptyPosition() + 1)
                        if (BZNamedObject.class
                                .isAssignableFrom(object.getClass()))
                            if (!((BZNamedObject) object).getName().isEmpty())
                                addUserModifiedFieldName("mName");
                }
            }
        }
    }

    @Override
    protected void setMultiSpinerSelectionMode(MultiSpinner spinner, BZEditable editable, String editableFieldName) {
        // Fields that hold several objects allow multiple selection; every other field allows a
        // single selection.
        if (editable.isMultiObjectField(editableFieldName))
            spinner.setSelectionMode(ListViewPopupWindow.SELECTION_MODE_MULTIPLY);
        else
            spinner.setSelectionMode(ListViewPopupWindow.SELECTION_MODE_SINGLE);
    }

    /**
     * The checks run in order and the first match wins. Numeric fields with none of the colour,
     * virtual or button flags keep the default doubleitem_v3. Example: an int field flagged as
     * colour gets coloritem, and a plain int field gets doubleitem_v3. A null class gets a caption
     * row.
     */
    @Override
    protected int getLayoutID(Class<?> fieldClass, BZEditable editable,
                              String editableFieldName) {
        int layoutID = R.layout.objecteditor_doubleitem_v3;
        if (fieldClass == null)
            layoutID = R.layout.objecteditor_captionitem;
        else if (String.class.isAssignableFrom(fieldClass))
            if (editable.isSoundUriField(editableFieldName))
                layoutID = R.layout.objecteditor_sounditem;
            else if (editable.isLockPatternField(editableFieldName))
                layoutID = R.layout.objecteditor_lockpatternitem;
            else if (editable.isIconField(editableFieldName))
                layoutID = R.layout.objecteditor_iconitem;
            else if (editable.isTaggedField(editableFieldName))
                layoutID = R.layout.objecteditor_taggeditem;
            else if (editable.isAutoCompleteField(editableFieldName))
                layoutID = R.layout.objecteditor_autocompleteitem;
            else
                layoutID = R.layout.objecteditor_stringitem;
        else if (Integer.class.isAssignableFrom(fieldClass) || fieldClass.equals(int.class)) {
            if (editable.isColorField(editableFieldName))
                layoutID = R.layout.objecteditor_coloritem;
            else if (editable.isButtonField(editableFieldName))
                layoutID = R.layout.objecteditor_doubleitem_button_v3;
        } else if (Double.class.isAssignableFrom(fieldClass) || fieldClass.equals(double.class)) {
            if (editable.isVirtualField(editableFieldName))
                layoutID = R.layout.objecteditor_virtualitem;
            else if (editable.isButtonField(editableFieldName))
                layoutID = R.layout.objecteditor_doubleitem_button_v3;
        } else if (Boolean.class.isAssignableFrom(fieldClass))
            layoutID = R.layout.objecteditor_booleantitem;
        else if (Calendar.class.isAssignableFrom(fieldClass))
            layoutID = R.layout.objecteditor_datetimeitem_v3;
        else if (Date.class.isAssignableFrom(fieldClass))
            layoutID = R.layout.objecteditor_datetimeitem_v3;
        else if (BZFilters.class.isAssignableFrom(fieldClass))
            layoutID = R.layout.objecteditor_filtersitem;
        else if (!editable.isMultiObjectField(editableFieldName)
                && editable.isFieldCompletionable(editableFieldName)) {
            // For single-object fields with completion, the profile setting picks between the v3
            // drop-down-suggestion layouts and the v2 layouts. The button flag picks the variant
            // within each pair.
            if (getProfile()
                    .getUseDropdownCompletionSuggestions(getDatabaseHelper()))
                layoutID = editable.isButtonField(editableFieldName) ? R.layout.objecteditor_objectitem_button_v3
                        : R.layout.objecteditor_objectitem_v3;
            else if (editable.isButtonField(editableFieldName))
                layoutID = R.layout.objecteditor_objectitem_button_v2;
            else
                layoutID = R.layout.objecteditor_objectitem_v2;
        } else if(editable.isNotificationPackagesField(editableFieldName))
            layoutID = R.layout.objecteditor_notification_packageitem;
        else
            layoutID = R.layout.objecteditor_objectitem_v2;

        return layoutID;
    }

    /**
     * The profile is created on the first call and reused for the adapter's lifetime.
     */
    private Profile getProfile() {
        if (mProfile == null) {
            mProfile = new Profile(-1);
        }

        return mProfile;
    }

    public BZObject getObject() {
        return (BZObject) getEditable();
    }

    @Override
    protected BZObject getEditableObject() {
        return (BZObject) getEditable();
    }

    /**
     * Nothing happens if the object has no default field or no view exists for it.
     */
    public void showDefaultFieldEditor() {
        String defaultEditableFieldName = getObject().getDefaultEditableField();

        if (defaultEditableFieldName != null) {
            View view = getFieldsView(defaultEditableFieldName);

            if (view != null) {
                // Auto-complete views only take focus. Other views are clicked, shown as pressed,
                // and released after 800 ms so the user sees which field opened.
                if (AutoCompleteObjectView.class.isAssignableFrom(view.getClass())) {

                    view.requestFocus();
                }
                else {
                    view.performClick();
                    view.setPressed(true);
                    view.invalidate();
                    view.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            view.setPressed(false);
                            view.invalidate();
                        }
                    }, 800);
                }

            }
        }
    }

    /**
     * The adapter itself is passed along, so the object can update its editor fields while it
     * handles the result.
     */
    public void activityResult(Intent data) {
        getEditable().activityResult(this, data);
    }

}
