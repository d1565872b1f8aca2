/*
 * Builds the editor page for a set of filters, where each field row gets a condition spinner and
 * an "active" checkbox, both bound to the BZFilter that carries the field's name. getLayoutID
 * picks the row layout from the field's Java type. initView wires the spinner and checkbox for
 * rows that have a non-null value. The two inner listeners write user changes back into the
 * BZFilters returned by getEditable. The active checkbox is registered under the filter key plus a
 * suffix, so updateFieldsParentView can find it later and resync its checked state.
 */
package bme.database.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import biz.velrilix.budgetlib.R;

import bme.database.filter.BZConditions;
import bme.database.filter.BZFilter;
import bme.database.filter.BZFilters;
import bme.database.sqlbase.BZEditable;
import bme.ui.spinner.IcsSpinner;
import bme.ui.view.BZAppColors;
import bme.ui.view.BZTypefaceSpan;
import bme.utils.android.BZAssetManager;

import java.util.Calendar;

public class BZFiltersAdapter extends BZEditableAdapter {

    /**
     * Suffix added to a filter key to register the active checkbox apart from the field's own
     * value view; for example key "amount" is stored as "amount_cbActive".
     */
    private final static String ACTIVE_CHECKBOX_POSTFIX = "_cbActive";

    /**
     * Loaded once in the constructor and used for condition symbols in both the collapsed and the
     * drop-down spinner rows.
     */
    private Typeface mMathTypeface;

    /**
     * Copies the checkbox state into the named filter's active flag; the field name is fixed at
     * construction, so each listener serves one row.
     */
    public class CheckBoxOnCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {

        private String mFieldName;

        public CheckBoxOnCheckedChangeListener(String fieldName) {
            mFieldName = fieldName;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView,
                boolean isChecked) {
            try {
                BZFilter f = ((BZFilters)getEditable()).getFilter(mFieldName);
                if (f != null)
                    f.setActive(isChecked);
            } catch (IllegalArgumentException ex) {
                ex.printStackTrace();
            }
        }

    }

    /**
     * Turns the chosen spinner label back into a condition code through BZConditions and stores it
     * on the filter named at construction.
     */
    public class SpinnerOnItemSelectedListener implements AdapterView.OnItemSelectedListener {

        private String mFieldName;

        public SpinnerOnItemSelectedListener(String fieldName) {
            mFieldName = fieldName;
        }

        @Override
        public void onItemSelected(
                AdapterView<?> parent, View view, int position, long id) {
            ArrayAdapter<String> a = (ArrayAdapter<String>) parent.getAdapter();
            String s = a.getItem(position);
            String condition = BZConditions.getCondition(getContext(), s);
            BZFilter f = ((BZFilters)getEditable()).getFilter(mFieldName);
            if (f != null) {
                // Re-selecting the current condition changes nothing and does not mark the field
                // as modified.
                if (!f.getCondition().equals(condition)) {
                    // A filter whose condition was empty takes its first condition without being
                    // marked; only replacing a non-empty condition records the field as
                    // user-modified and tints the row text.
                    if (!f.getCondition().equals("")) {
                        addUserModifiedFieldName(mFieldName);
                        if (view != null)
                            ((TextView)view).setTextColor(BZAppColors.ITEM_MODIFIED_COLOR);
                    }
                    f.setCondition(condition);
                }
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> arg0) {}

    }

    public BZFiltersAdapter(Context context, BZEditable objectEditor, String layoutID,
            BZFilters item, PagerAdapter pager) {
        super(context, objectEditor, layoutID, item, pager);
        mMathTypeface = BZAssetManager.createTypeface(context, "fonts/DejaVuSans.ttf");
    }

    /**
     * String fields use the icon or string layout depending on isIconField; Integer, Double and
     * any unmatched case fall to the double layout. Boolean and Calendar each get their own
     * layout, nested BZFilters reuse the string layout, any other class gets the object layout,
     * and a null type gives a caption row.
     */
    @Override
    protected int getLayoutID(Class<?> fieldType, BZEditable editable, String fieldName) {

        int layoutID = R.layout.filterseditor_doubleitem_v2;

        if (fieldType != null) {

            // String field.
            if (String.class.isAssignableFrom(fieldType)) {

                if (editable.isIconField(fieldName))
                    layoutID = R.layout.filterseditor_iconitem;
                else
                    layoutID = R.layout.filterseditor_stringitem;


            } else if (Integer.class.isAssignableFrom(fieldType)) {

                layoutID = R.layout.filterseditor_doubleitem_v2;

            } else if (Double.class.isAssignableFrom(fieldType)) {

                layoutID = R.layout.filterseditor_doubleitem_v2;

            } else if (Boolean.class.isAssignableFrom(fieldType)) {

                layoutID = R.layout.filterseditor_booleantitem;

            } else if (Calendar.class.isAssignableFrom(fieldType)) {

                layoutID = R.layout.filterseditor_datetimeitem_v4;

            } else if (BZFilters.class.isAssignableFrom(fieldType)) {

                layoutID = R.layout.filterseditor_stringitem;

            } else {

                layoutID = R.layout.filterseditor_objectitem_v2;

            }

        } else
            layoutID = R.layout.objecteditor_captionitem;

        return layoutID;
    }

    @Override
    protected void initView(View view, String fieldName, Object value) {

        Class<?> fieldType = getEditable().getFieldType(fieldName);

        if (value != null) {

            final BZFilter f = getFilters().getFilter(fieldName);

            // The same label array feeds the spinner and is indexed by position in getDropDownView
            // to rebuild each drop-down row.
            final String[] conditions = f.getConditions(getContext());

            IcsSpinner s = (IcsSpinner)view.findViewById(R.id.filter_value);

            ArrayAdapter<String> a = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, conditions) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {

                    View view = super.getView(position, convertView, parent);
                    TextView textView = (TextView) view;
                    textView.setTypeface(mMathTypeface);
                    // Ellipsizing is turned off because the text is cut to a single character just
                    // below.
                    textView.setEllipsize(null);
                    textView.setPadding(5,0,0,0);

                    // Only the condition symbol is shown in the collapsed spinner.
                    final CharSequence s = textView.getText();
                    if (s.length() > 0) {
                        textView.setText(s.subSequence(0, 1));
                    }

                    return view;
                }
                @Override
                public View getDropDownView(int position, View convertView, ViewGroup parent) {

                    View view = super.getDropDownView(position, convertView, parent);
                    TextView textView = (TextView) view;
                    textView.setTextColor(BZAppColors.PRIMARY_TEXT_COLOR);

                    // Only the first character, the condition symbol, gets the math typeface, and
                    // the rest of the label keeps the row's default font.
                    Spannable key = new SpannableString(conditions[position]);
                    BZTypefaceSpan fontSpan = new BZTypefaceSpan(mMathTypeface);
                    key.setSpan(fontSpan, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    textView.setText(key);

                    return view;
                }
            };
            a.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            s.setAdapter(a);
            // getPosition returns -1 when the current condition's text is not in the list, and
            // position 0 is already the spinner's default, so only positive positions need
            // setSelection.
            int pos = a.getPosition(f.getConditionPresentation(getContext()));
            if (pos > 0)
                s.setSelection(pos);
            // Attached after the initial selection is set, so the listener compares later choices
            // against the filter's stored condition.
            SpinnerOnItemSelectedListener l = new SpinnerOnItemSelectedListener(fieldName);
            s.setOnItemSelectedListener(l);

            // In these layouts the field_name view is a checkbox: its label is the field caption
            // and its check state is the filter's active flag.
            CheckBox cb = (CheckBox)view.findViewById(R.id.field_name);
            cb.setChecked(f.getActive());
            // Replaces the shared layout id with one from getViewId, so each row's checkbox has
            // its own id.
            cb.setId(getViewId());
            cb.setTextColor(BZAppColors.SECONDARY_TEXT_COLOR);
            addFieldsViewsEntry(f.getKey() + ACTIVE_CHECKBOX_POSTFIX, cb);

            CheckBoxOnCheckedChangeListener cl = new CheckBoxOnCheckedChangeListener(fieldName);
            cb.setOnCheckedChangeListener(cl);

            // For Boolean fields the caption moves onto the active checkbox and the value checkbox
            // registered for the field loses its text, so the name is shown only once.
            if (Boolean.class.isAssignableFrom(fieldType)) {

                cb.setText(f.getName());
                cb = (CheckBox)getFieldsView(fieldName);
                cb.setText("");
            }
        }
    }

    /**
     * The value is cast to the BZFilter itself; if no active checkbox was registered under its
     * key, nothing is updated.
     */
    @Override
    protected void updateFieldsParentView(ViewParent parent, String fieldName, Object value) {

        BZFilter f = (BZFilter)value;
        CheckBox cb = (CheckBox)getFieldsView(f.getKey() + ACTIVE_CHECKBOX_POSTFIX);
        if (cb != null)
            cb.setChecked(f.getActive());

    }

    public String getConditions() {
        return ((BZFilters)getEditable()).getConditions(getContext(), true);
    }

    public BZFilters getFilters() {
        return ((BZFilters)getEditable());
    }

}
