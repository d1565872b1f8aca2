/*
 * Edits a profile-backed string in an EditText embedded in the preference row, with mValue holding
 * the current text. The value is read through getProfileString in onSetInitialValue and placed
 * into the field on each bind. Every change to the text is written back through setProfileString.
 */
package bme.ui.preferences;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.preference.PreferenceViewHolder;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.widget.EditText;

import biz.velrilix.budgetlib.R;

public class EditTextProfilePreference extends ProfilePreference {
    private EditText mEditText;
    private String mValue;

    public EditTextProfilePreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initialize();
    }

    public EditTextProfilePreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize();
    }

    public EditTextProfilePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public EditTextProfilePreference(Context context) {
        super(context);
        initialize();
    }

    private void initialize() {
        setLayoutResource(R.layout.preference_layout_linear);
        setWidgetLayoutResource(R.layout.preference_string);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // Returns null when the default attribute is missing.
        return a.getString(index);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        // The XML default is ignored; the initial value comes from the profile.
        mValue = getProfileString();
    }

    @Override
    public void performClick() {
        // A row click is passed to the text field; it does nothing before the first bind.
        if (mEditText != null)
            mEditText.performClick();
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        mEditText = (EditText)holder.findViewById(R.id.preference_item);
        // The text is set before the watcher below is added, so filling the field on bind is not
        // saved back by that watcher.
        mEditText.setText(mValue);

        if (getActiveProfile().isPasswordField(getKey())) {
            // без подсказок клавиатуры, ввод скрыт
            mEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            mEditText.setTransformationMethod(new PasswordTransformationMethod());
        }

        mEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Saves on every edit, so typing a five-letter word writes to the profile five
                // times.
                mValue = s.toString();
                setProfileString(mValue);
            }
        });
    }
}
