/*
 * Stores a named repeat period in PermanentTypes as a count of days, a count of months and a set
 * of weekdays. The fields map to columns, the weekday set is written as an ID string in
 * PermanentTypes_Weekdays, and XML serialization treats every field as optional. During editing,
 * afterFieldChanged keeps the day count a whole number of weeks while weekdays are chosen and
 * disables the months field.
 */
package bme.database.sqlobjects;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.BZEditableAdapter;
import bme.database.sqlbase.BZNamedObject;
import bme.database.virtualobjects.WeekDay;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.simpleframework.xml.Element;

public class PermanentType extends BZNamedObject {

	@Element(required=false)
	private WeekDay mWeekDay;
	
	@Element(required=false)
	private int mDays;

	@Element(required=false)
	private int mMonths;
	
	/**
	 * Both constructors create an empty WeekDay so getContentValues and afterFieldChanged can read
	 * it without a null check.
	 */
	public PermanentType() {
		super();

		setTableName("PermanentTypes");
		mWeekDay = new WeekDay();
		
	}

	public PermanentType(String Name, int Days, int Months) {
		super(Name);
		mDays = Days;
		mMonths = Months;
		mWeekDay = new WeekDay();
	
		setTableName("PermanentTypes");
	}
	
	@Override
	protected void initDBFieldsMap (LinkedHashMap<String, String> mapDBFields) {

		super.initDBFieldsMap(mapDBFields);
		mapDBFields.put("mDays", "PermanentTypes_Days");
		mapDBFields.put("mMonths", "PermanentTypes_Months");
		mapDBFields.put("mWeekDay", "PermanentTypes_WeekDays");
	}

	/**
	 * Only the "edit" form gets field labels; any other form name leaves the map empty because it
	 * is cleared first.
	 */
	@Override
	protected void initFields(Context context, String str, LinkedHashMap<String, String> mapFields) {

		mapFields.clear();
		if (str.equals("edit")) {

			mapFields.put("mName", context.getString(R.string.name));
			mapFields.put("mWeekDay", context.getString(R.string.permanent_type_every_weekdays));
			mapFields.put("mDays", context.getString(R.string.permanent_type_every_days));
			mapFields.put("mMonths", context.getString(R.string.permanent_type_every_months));
			
		}
		
	}
	
	/**
	 * Selects the one type with the given ID, including its stored weekday ID string.
	 */
	@Override
	protected String getSelectQuery (long ID) {
		String strSelect;
		if (mTableName != "")
			strSelect = 
				"SELECT PT.PermanentTypes_ID, "
					+	" PT.PermanentTypes_UUID, "
					+ " PT.PermanentTypes_Name,  "
					+ " PT.PermanentTypes_Days,  "
					+ " PT.PermanentTypes_Weekdays,  "
					+ " PT.PermanentTypes_Months"

				+ " FROM PermanentTypes PT"
				+ " WHERE PT.PermanentTypes_ID = "+ID
			;   
		else
			strSelect = null;	

			return strSelect;
	} 
	/**
	 * The weekday set is added to the values by hand because it is a multi-object field; both
	 * overloads do the same.
	 */
	@Override
	protected void getContentValues(ContentValues values) {
		
		super.getContentValues(values);
		values.put("PermanentTypes_Weekdays", mWeekDay.getIDs());
	}
	@Override
	protected void getContentValues(ContentValues values, ArrayList<String> addPendingData) {
		
			super.getContentValues(values, addPendingData);
			values.put("PermanentTypes_Weekdays", mWeekDay.getIDs());
	}
	
	
	@Override
	public boolean isMultiObjectField (String fieldName) {
		return fieldName.equals("mWeekDay");
	}
	public int getDays() {
		return mDays;
	}
	public int getMonths() {
		return mMonths;
	}
	public long getDaysTimeInMillis() {
		// milliseconds in a day, computed as long to avoid int overflow
		return mDays * 86400000L;
	}
	public WeekDay getWeekDay() {
		return mWeekDay;
		
	}

	/**
	 * Choosing any weekday rounds the day count up to the next multiple of 7, so 10 becomes 14, 7
	 * stays 7 and 0 stays 0. Months is then disabled, and clearing all weekdays enables it again.
	 * Later edits to the day count are rounded the same way while weekdays remain set.
	 */
	@Override
	public void afterFieldChanged(BZEditableAdapter adapter, String fieldName) {
		
		if (fieldName.equals("mWeekDay")){
			ArrayList<Long> alIDs = mWeekDay.getIDsAsArrayList();
			if (alIDs.size() > 0){
				mDays = (int) Math.ceil(mDays / 7D) * 7;
				adapter.updateFieldsView("mDays", mDays);
				adapter.addUserModifiedFieldName("mDays");
				adapter.setFieldViewEnabled("mMonths", false);
			}
			else {
				adapter.setFieldViewEnabled("mMonths", true);
			}
		}
		else if (fieldName.equals("mDays")){
			
				ArrayList<Long> alIDs = mWeekDay.getIDsAsArrayList();
				if (alIDs.size() > 0){
					mDays = (int) Math.ceil(mDays / 7D) * 7;
					adapter.updateFieldsView("mDays", mDays);
				}
		}
		
	}


	/**
	 * Left empty because the weekday set is saved as a column through getContentValues, not as
	 * separate rows.
	 */
	@Override
	protected void saveMultiObject (ContentResolver cr, String strFieldName){
		
	}
	
	@Override
	public int getTypeTitleId() {
		return R.string.bz_permanent_type;
	}




}
