package bme.database.sqlbase;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One editor field: its key and whether it is shown. Saved as {"key": ..., "visible": ...}.
 */
public class BZFieldPreference {
    private static final String KEY = "key";
    private static final String VISIBLE = "visible";

    private String mKey;
    private boolean mVisible;

    public BZFieldPreference(String key, boolean visible) {
        mKey = key;
        mVisible = visible;
    }

    public BZFieldPreference(JSONObject jsonObject) throws JSONException {
        mKey = jsonObject.getString(KEY);
        mVisible = jsonObject.optBoolean(VISIBLE, true);
    }

    public String getKey() {
        return mKey;
    }

    public boolean getVisible() {
        return mVisible;
    }

    public void setVisible(boolean visible) {
        mVisible = visible;
    }

    public JSONObject toJSON() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put(KEY, mKey);
        jsonObject.put(VISIBLE, mVisible);
        return jsonObject;
    }
}
