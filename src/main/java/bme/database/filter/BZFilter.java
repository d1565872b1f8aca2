/*
 * Holds one filter criterion: a field name with its table alias, a BZConditions operator code, a
 * typed value and active flags. The value's runtime class decides which conditions are offered,
 * through BZConditions, and how the value is written to and rebuilt from a Parcel or a JSON
 * object. Each writer stores the value's class name before the value, so the matching reader can
 * rebuild the right type; writer and reader must keep the same order and value form. combineWith
 * merges a value from elsewhere into the filter, and the context is used only to build localized
 * condition lists.
 */
package bme.database.filter;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import bme.database.sqlbase.BZObject;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class BZFilter implements Parcelable {

    // Keys
    public static String DEFAULT_VALUE = "DV";
    public static String DEFAULT_VALUE_USER_MODIFIED = "DV-UM";

    // Presentation
    private String mName;
    /**
     * Column name; isTimeInMillis checks it for the text InMillis.
     */
    private String mFieldName;
    // Model
    private String mKey;
    private String mTableAlias;
    /**
     * Written to a Parcel as 1 or 0 and read back as a boolean, so it must not be null when
     * parceled.
     */
    private Boolean mActive;
    /**
     * Kept in memory only: copyFrom, toJSON and writeToParcel all leave it out, so it is null in
     * any rebuilt filter.
     */
    private Boolean mActiveInContext;
    /**
     * One of the BZConditions codes rather than a localized label; getConditionPresentation
     * converts it for display.
     */
    private String mCondition;
    /**
     * Its runtime class drives getConditions, toJSON and writeToParcel; a BZObject here is stored
     * and restored through its ID string.
     */
    private Object mValue;
    /**
     * Used only to build localized condition lists; it is not copied, parceled or stored in JSON.
     */
    private Context mContext;

    //region CONSTRUCTORS

    public BZFilter(String paKey, String paName, String paFieldName, String paTableAlias,
                    Boolean paActive, String paCondition, Object paValue) {
        // Leaves the context null; one can be supplied later through setContext or
        // getConditions(Context).
        super();
        // Creation
        mKey = paKey;
        mName = paName;
        mFieldName = paFieldName;
        mTableAlias = paTableAlias;
        mActive = paActive;
        mCondition = paCondition;
        mValue = paValue;
        mContext = null;
    }

    public BZFilter(String paKey, String paName, String paFieldName, String paTableAlias,
                    Boolean paActive, String paCondition, Object paValue, Context paContext) {
        super();
        // Creation
        mKey = paKey;
        mName = paName;
        mFieldName = paFieldName;
        mTableAlias = paTableAlias;
        mActive = paActive;
        mCondition = paCondition;
        mValue = paValue;
        mContext = paContext;
    }

    //endregion

    //region GETTERS and SETTERS

    public String getKey () {
        return mKey;
    }

    public String getName() {
        return mName;
    }

    public void setName(String paName) {
        mName = paName;
    }

    public String getFieldName() {
        return mFieldName;
    }

    public void setFieldName(String paFieldName) {
        mFieldName = paFieldName;
    }

    public synchronized Boolean getActive() {
        return mActive;
    }

    public void setActive(Boolean paActive) {
        mActive = paActive;
    }

    public String getCondition() {
        return mCondition;
    }

    public String getConditionPresentation(Context paContext) {
        return BZConditions.getPresentation(paContext, mCondition);
    }

    /**
     * Stores the given context only when none is set yet, so the first context supplied stays in
     * use.
     */
    public String[] getConditions(Context paContext) {
        if (mContext == null) {
            mContext = paContext;
        }
        return getConditions();
    }

    /**
     * Picks the list by the value's class: String gets the string set only when a context is
     * present, Integer and Double get the number set, Calendar and Date the date set, and BZObject
     * the IN pair. A null value and any other class, Long included, fall back to the equality
     * pair.
     */
    public String[] getConditions() {
        String[] lvRet;
        Class<?> lvConditionsClass;
        if (mValue != null) {
            lvConditionsClass = mValue.getClass();
            if (String.class.isAssignableFrom(lvConditionsClass)) {
                if (mContext == null) {
                    lvRet = BZConditions.getBooleansConditions(mContext);
                } else {
                    lvRet = BZConditions.getStringsConditions(mContext);
                }
            } else if (Integer.class.isAssignableFrom(lvConditionsClass)) {
                lvRet = BZConditions.getNumbersConditions(mContext);
            } else if (Double.class.isAssignableFrom(lvConditionsClass)) {
                lvRet = BZConditions.getNumbersConditions(mContext);
            } else if (Boolean.class.isAssignableFrom(lvConditionsClass)) {
                lvRet = BZConditions.getBooleansConditions(mContext);
            } else if (Calendar.class.isAssignableFrom(lvConditionsClass)) {
                lvRet = BZConditions.getDatesConditions(mContext);
            } else if (Date.class.isAssignableFrom(lvConditionsClass)) {
                lvRet = BZConditions.getDatesConditions(mContext);
            } else if (BZObject.class.isAssignableFrom(lvConditionsClass)) {
                lvRet = BZConditions.getObjectsConditions(mContext);
            } else {
                lvRet = BZConditions.getBooleansConditions(mContext);
            }
        } else {
            lvRet = BZConditions.getBooleansConditions(mContext);
        }
        return lvRet;
    }

    public void setCondition(String paCondition) {
        mCondition = paCondition;
    }

    /**
     * Requires a non-null value.
     */
    public Class<?> getValueClass() {
        return mValue.getClass();
    }

    public String getValueClassName() {
        String lvRet;
        lvRet = mValue.getClass().getName();
        return lvRet;
    }

    public Object getValue() {
        return mValue;
    }

    public void setValue(Object paValue) {
        mValue = paValue;
    }

    //endregion

    //region METHODS

    public void setTableAlias(String paTableAlias) {
        mTableAlias = paTableAlias;
    }

    public String getTableAlias() {
        return mTableAlias;
    }

    public void setContext(Context paContext) {
        mContext = paContext;
    }

    /**
     * Stores a BZObject value as its getIDs string and a Calendar or Date as epoch milliseconds,
     * together with the class name so the JSON constructor can rebuild the type. The value must be
     * non-null, and the context and mActiveInContext are not stored.
     */
    public JSONObject toJSON() throws JSONException {
        JSONObject lvRet;
        Class<?> lvConditionsClass;
        lvConditionsClass = mValue.getClass();
        lvRet = new JSONObject();
        lvRet.put("mKey", mKey);
        lvRet.put("mName", mName);
        lvRet.put("mFieldName", mFieldName);
        lvRet.put("mTableAlias", mTableAlias);
        lvRet.put("mActive", mActive);
        lvRet.put("mCondition", mCondition);
        lvRet.put("mValueClassName", getValueClassName());
        if (BZObject.class.isAssignableFrom(lvConditionsClass)) {
            lvRet.put("mValue", ((BZObject) mValue).getIDs());
        } else if (Calendar.class.isAssignableFrom(lvConditionsClass)) {
            lvRet.put("mValue", ((Calendar) mValue).getTimeInMillis());
        } else if (Date.class.isAssignableFrom(lvConditionsClass)) {
            lvRet.put("mValue", ((Date) mValue).getTime());
        } else {
            lvRet.put("mValue", mValue);
        }
        return lvRet;
    }

    /**
     * Copies every persisted field but keeps this filter's own context and mActiveInContext. The
     * value is shared by reference, so later changes to a BZObject value show in both filters.
     */
    public void copyFrom(BZFilter paFilter) {
        mKey = paFilter.getKey();
        mName = paFilter.getName();
        mFieldName = paFilter.getFieldName();
        mTableAlias = paFilter.getTableAlias();
        mActive = paFilter.getActive();
        mCondition = paFilter.getCondition();
        mValue = paFilter.getValue();
    }

    /**
     * Merges a value arriving from elsewhere. An empty filter simply adopts it, and dates never
     * merge. A value of another class is ignored. A BZObject adds its ID to this value's ID list
     * and switches the condition to IN, so the filter then matches any of the collected IDs. Any
     * other value of the same class replaces the current one.
     */
    public void combineWith(Object paValueShared) {
        Class<?> lvValueClass;
        if (mValue == null) {
            mValue = paValueShared;
        } else {
            lvValueClass = paValueShared.getClass();
            if (Calendar.class.isAssignableFrom(lvValueClass)) {
                // Dates are not combined
            } else if (Date.class.isAssignableFrom(lvValueClass)) {
                // Dates are not combined
            } else if (!lvValueClass.equals(mValue.getClass())) {
                // Values of different classes are not combined
            } else if (BZObject.class.isAssignableFrom(lvValueClass)) {
                ((BZObject) mValue).addToIDs(((BZObject) paValueShared).getID());
                mCondition = BZConditions.IN;
            } else {
                mValue = paValueShared;
            }
        }
    }

    /**
     * True only when the field name contains InMillis, as in DateInMillis; a null name gives
     * false.
     */
    public boolean isTimeInMillis() {
        boolean lvRet = false;
        if (mFieldName != null) {
            if (mFieldName.contains("InMillis")) {
                lvRet = true;
            }
        } else {
            lvRet = false;
        }
        return lvRet;
    }

    // Parcelable
    public BZFilter(Parcel in) {
        // Reads the fields in exactly the order writeToParcel writes them; changing one side alone
        // would misread every later field. A BZObject subclass is created through its no-argument
        // constructor and filled from the ID string, and any other class goes through readValue
        // with that class's loader.
        super();
        mKey = in.readString();
        mName = in.readString();
        mFieldName = in.readString();
        mTableAlias = in.readString();
        // Turns the 1 or 0 written by writeToParcel back into the flag.
        mActive = in.readInt() == 1;
        mCondition = in.readString();
        String lvValueClassName = in.readString();
        Class<?> lvValueClass = null;
        try {
            // If the class can't be found, the stack trace is printed and readValue below falls
            // back to the default class loader.
            lvValueClass = Class.forName(lvValueClassName);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        if (lvValueClass != null) {
            if (BZObject.class.isAssignableFrom(lvValueClass)) {
                try {
                    Object lvValueObject = lvValueClass.newInstance();
                    ((BZObject) lvValueObject).setIDs(in.readString());
                    mValue = lvValueObject;
                } catch (InstantiationException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            } else {
                mValue = in.readValue(lvValueClass.getClassLoader());
            }
        } else {
            mValue = in.readValue(null);
        }
    }

    /**
     * Reverses toJSON: Calendar and Date are rebuilt from milliseconds, Integer, Long, Double and
     * Boolean come from typed getters, and other classes are read as strings. A missing key throws
     * JSONException, and an unresolved class name leaves the value null.
     */
    public BZFilter(JSONObject json) throws JSONException {
        super();
        mKey = json.getString("mKey");
        mName = json.getString("mName");
        mFieldName = json.getString("mFieldName");
        mTableAlias = json.getString("mTableAlias");
        mActive = json.getBoolean("mActive");
        mCondition = json.getString("mCondition");
        String lvValueClassName = json.getString("mValueClassName");
        Class<?> lvValueClass = null;
        try {
            lvValueClass = Class.forName(lvValueClassName);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        if (lvValueClass != null) {
            if (BZObject.class.isAssignableFrom(lvValueClass)) {
                try {
                    Object lvValueObject = lvValueClass.newInstance();
                    ((BZObject) lvValueObject).setIDs(json.getString("mValue"));
                    mValue = lvValueObject;
                } catch (InstantiationException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            } else if (String.class.isAssignableFrom(lvValueClass)) {
                mValue = json.getString("mValue");
            } else if (Integer.class.isAssignableFrom(lvValueClass)) {
                mValue = json.getInt("mValue");
            } else if (Long.class.isAssignableFrom(lvValueClass)) {
                mValue = json.getLong("mValue");
            } else if (Double.class.isAssignableFrom(lvValueClass)) {
                mValue = json.getDouble("mValue");
            } else if (Boolean.class.isAssignableFrom(lvValueClass)) {
                mValue = json.getBoolean("mValue");
            } else if (Calendar.class.isAssignableFrom(lvValueClass)) {
                // Calendar.getInstance uses the default time zone and locale, so only the stored
                // instant is restored.
                Calendar lvValueObject = Calendar.getInstance();
                lvValueObject.setTimeInMillis(json.getLong("mValue"));
                mValue = lvValueObject;
            } else if (Date.class.isAssignableFrom(lvValueClass)) {
                Date lvValueObject = new Date();
                lvValueObject.setTime(json.getLong("mValue"));
                mValue = lvValueObject;
            } else {
                mValue = json.getString("mValue");
            }
        }
    }

    /**
     * No file descriptors are written, so the content flags are 0.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    public Boolean isActiveInContext() {
        return mActiveInContext;
    }

    public void setActiveInContext(Boolean paActiveInContext) {
        mActiveInContext = paActiveInContext;
    }

    /**
     * Parcelable needs this to rebuild single filters and filter arrays from a Parcel.
     */
    public static final Parcelable.Creator<BZFilter> CREATOR = new Parcelable.Creator<BZFilter>() {
        public BZFilter createFromParcel(Parcel in) {
            return new BZFilter(in);
        }

        public BZFilter[] newArray(int size) {
            return new BZFilter[size];
        }
    };

    /**
     * Writes the class name before the value so the Parcel constructor knows how to read it back.
     * A BZObject is written as its ID string and anything else through writeValue, which accepts
     * only types that Parcel supports. mValue and mActive must be non-null.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mKey);
        dest.writeString(mName);
        dest.writeString(mFieldName);
        dest.writeString(mTableAlias);
        dest.writeInt(mActive ? 1 : 0);
        dest.writeString(mCondition);
        dest.writeString(getValueClassName());
        if (BZObject.class.isAssignableFrom(mValue.getClass())) {
            dest.writeString(((BZObject) mValue).getIDs());
        } else {
            dest.writeValue(mValue);
        }
    }
    //endregion

}
