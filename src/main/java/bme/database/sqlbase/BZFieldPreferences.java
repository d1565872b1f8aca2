/*
 * Keeps an ordered list of field preferences, each built from a field key and a sortable flag. The
 * list can be seeded from an object's edit-mode fields, reordered, and stored as a JSON array in
 * app preferences under the object's field-preferences key. readFromPreferences and fromJSONString
 * replace the list from stored JSON, and saveToPreferences writes it back.
 */
package bme.database.sqlbase;

import android.content.Context;

import bme.ui.preferences.AppPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BZFieldPreferences {
    ArrayList<BZFieldPreference> mPreferences = new ArrayList<>();

    /**
     * Appends one sortable entry per edit field in the map's iteration order. The list is not
     * cleared first, so a second call adds duplicates.
     */
    private void copyFromObject(Context context, BZEditable object){
        Map<String, String> fields = object.getEditableFields(context, "edit");
        for (Map.Entry<String, String> item : fields.entrySet()){
            BZFieldPreference field = new BZFieldPreference(item.getKey(), true);
            mPreferences.add(field);
        }
    }

    public void setObject(Context context, BZEditable object){
        copyFromObject(context, object);
    }

    public JSONArray toJSONArray() throws JSONException {
        JSONArray fieldsArray = new JSONArray();

        for (BZFieldPreference field : mPreferences){
            JSONObject jsonField = field.toJSON();
            fieldsArray.put(jsonField);
        }

        return fieldsArray;
    }

    public int getCount(){
        return mPreferences.size();
    }

    public BZFieldPreference getPreference(int position){
        return mPreferences.get(position);
    }

    public String getKey(int position){
        return mPreferences.get(position).getKey();
    }

    // Returns POSITION of field BY FIELD KEY
    public int getKeyPosition(String key){
        // A key that is not found yields the list size. For example, keys [a, b] searched for z
        // give 2.
        int position = 0;
        for (BZFieldPreference fieldPreference : mPreferences){
            if (fieldPreference.getKey().equals(key)) break;
            position++;
        }
        return position;
    }

    public void move(int firstIndex, int secondIndex){
        // Swaps the two entries rather than shifting the ones between them. Both indexes must be
        // in range.
        Collections.swap(mPreferences, firstIndex, secondIndex);
    }

    public boolean readFromPreferences(Context context, BZObject object){
        String preferenceValue = AppPreferences.getStringValue(context, object.getFieldPreferencesKey(), "");
        // If nothing is stored, or the stored value is empty, this returns false and leaves the
        // list unchanged.
        if (preferenceValue != null && !preferenceValue.isEmpty()) {
            return fromJSONString(preferenceValue);
        }else{
            return false;
        }
    }

    public void saveToPreferences(Context context, BZObject object){

        JSONArray jsonArray = null;
        // If serializing fails, nothing is written and the previously stored value stays.
        try {
            jsonArray = this.toJSONArray();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (jsonArray != null) {
            String preferenceValue = jsonArray.toString();
            AppPreferences.setStringValue(context, object.getFieldPreferencesKey(), preferenceValue);
        }
    }

    public boolean fromJSONString(String jsonString){
        JSONArray fieldsArray = null;
        try {
            fieldsArray = new JSONArray(jsonString);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The list is cleared only after the whole string parses as an array. Text that does not
        // parse leaves the list as it was and returns false.
        if (fieldsArray != null) {
            boolean errorOnReading = false;

            mPreferences.clear();
            for (int i = 0; i < fieldsArray.length(); i++) {
                JSONObject jsonObject = null;

                try {
                    jsonObject = fieldsArray.getJSONObject(i);
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A non-object element marks the read as failed, but the loop continues so the
                    // remaining fields still load.
                    errorOnReading = true;
                }

                if (jsonObject != null) {
                    BZFieldPreference field = null;
                    try {
                        field = new BZFieldPreference(jsonObject);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // An element from which no preference can be built is dropped without marking
                    // an error.
                    if (field != null) {
                        mPreferences.add(field);
                    }
                }
            }
            return !errorOnReading;
        }else{
            return false;
        }
    }

    public void insertAfter(String insertAfterKey, String key, boolean sortable){
        int position = getKeyPosition(insertAfterKey);
        BZFieldPreference fieldPreference = new BZFieldPreference(key, sortable);
        // The new entry goes right after the anchor. A missing anchor gives the list size, and
        // Math.min keeps the index valid, so the entry is appended at the end. For example, [a, b]
        // with insertAfter("a", "c", ...) gives [a, c, b].
        mPreferences.add(Math.min(position+1, mPreferences.size()), fieldPreference);
    }
}
