/*
 * Holds the list of search filters for an object type, a separate list of default values, and the
 * section map, and turns the filters into an SQL condition string. init builds one filter per
 * editable field of a BZObject, overlays values from an earlier BZFilters, and adds period-end and
 * week-day companion filters for date fields. The addFilter and addDefaultValue overloads look
 * entries up by key and insert or overwrite them, so each key appears once per list. The object
 * can be moved between components through a Parcel, saved and restored as a JSON array, and edited
 * through the BZEditable field accessors.
 */
package bme.database.filter;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.BZEditableAdapter;
import bme.database.sqlbase.BZEditable;
import bme.database.sqlbase.BZExchangeable;
import bme.database.sqlbase.BZObject;
import bme.database.sqlbase.BZObjects;
import bme.database.virtualobjects.WeekDay;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BZFilters extends BZEditable implements Parcelable{
	/**
	 * Filters that take part in queries, in insertion order; the addFilter overloads keep keys
	 * unique by updating an existing entry instead of adding a second one.
	 */
	private ArrayList<BZFilter> mFilters = new ArrayList<BZFilter>();
	/**
	 * Default values are kept apart from mFilters, so getConditions never turns them into SQL.
	 */
	private ArrayList<BZFilter> mDefaultValues = new ArrayList<BZFilter>();
	/**
	 * Created lazily by getDateFormat and reused by every date conversion in this class.
	 */
	private SimpleDateFormat mDateFormat;
    /**
     * Only stored and returned here, through setCustomOrder and getCustomOrder.
     */
    private String mCustomOrder;
    /**
     * Appended to a date field's key to form the key of the companion filter for the end of the
     * period.
     */
    public static String END_DATE_POSTFIX = "_01";
    /**
     * Appended to a date field's key to form the key of the companion day-of-week filter.
     */
    public static String WEEK_DAY_POSTFIX = "_02";

    public BZFilters()
	{
		super();
	}

    /**
     * Rebuilds the object from a Parcel written by writeToParcel; init reads the parts in the same
     * order they were written.
     */
    public BZFilters(Parcel in)
	{
		super();
		init(in);
	}
	
	private void init(Parcel in) {
		// The count comes first, then that many BZFilter parcelables; a wrong order here would
		// misread every later value.
		int num = in.readInt();
		
		for (int i = 0; i < num; i++){
			BZFilter filter = in.readParcelable(BZFilter.class.getClassLoader());
			mFilters.add(filter);
		}
		
		num = in.readInt();
		for (int i = 0; i < num; i++){
			BZFilter filter = in.readParcelable(BZFilter.class.getClassLoader());
			mDefaultValues.add(filter);
		}
		
		// Читаем параметры из пакета:
		Bundle bundle = in.readBundle();
		// The section map travels inside a Bundle under the "sections" key; when it is absent, the
		// sections are left as they are.
		HashMap<String, String> hm = (HashMap<String, String>)(bundle.getSerializable("sections"));
		if (hm != null)
			setSections(hm);
	}

	/**
	 * Builds the filters for a field set at once, with clearAdditionals set to true; if init
	 * throws NoSuchFieldException, the trace is printed and the object keeps the filters built up
	 * to that point.
	 */
	public BZFilters(Context context, BZObject object, BZObjects objects, BZFilters values)
	{
		super();
		try {
			init(context, object, objects, values, true);
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Uses a 14-digit pattern with Locale.US, so a date becomes year, month, day, hour, minute and
	 * second as plain digits, and string comparison of these values follows time order.
	 */
	private SimpleDateFormat getDateFormat()
	{
		if (mDateFormat == null)
			mDateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US); 
		
		return mDateFormat;
	}
	
	public ArrayList<BZFilter> getFilters()
	{
		return mFilters;
	}

	public ArrayList<BZFilter> getDefaultValues()
	{
		return mDefaultValues;
	}
	
    /**
     * Stores a default value whose condition is BZFilter.DEFAULT_VALUE_USER_MODIFIED; the
     * isSimpleValue flag becomes the entry's active flag.
     */
    public BZFilter addUserModifiedDefaultValue(String fieldName, Object mValue, boolean isSimpleValue){
    	return addDefaultValue(fieldName, mValue, isSimpleValue, BZFilter.DEFAULT_VALUE_USER_MODIFIED);
    }

    public BZFilter addDefaultValue(String fieldName, Object mValue, boolean isSimpleValue){
    	return addDefaultValue(fieldName, mValue, isSimpleValue, BZFilter.DEFAULT_VALUE);
    }
    
	/**
	 * Inserts or updates a default value by key. A new entry gets empty name, field name and table
	 * alias; an existing one gets only its active flag, condition and value replaced.
	 */
	public BZFilter addDefaultValue(String key, Object value, boolean active, String condition)
	{
		BZFilter filter = getDefaultValue(key);

		if (filter == null)
		{
			// Такого поля еще нет в списке фильтров
			filter = new BZFilter(key, "", "", "", active, condition, value);
			mDefaultValues.add(filter);
		}
		else
		{
			// Поле с таким ключом уже есть в списке фильтров
			filter.setActive(active);
			filter.setCondition(condition);
			filter.setValue(value);
		}
		
		return filter;
	}

	/**
	 * Shortcut that stores an inactive default value with condition BZFilter.DEFAULT_VALUE.
	 */
	public BZFilter addDefaultValue(String key, Object value)
	{
		return addDefaultValue(key, value, false);
	}

	/**
	 * Copies only active filters whose condition is EQUAL or IN. Each one goes through addFilter,
	 * so keys that already exist are updated and not duplicated.
	 */
	public void copyDistinctFilterFrom(BZFilters values)
	{
		ArrayList<BZFilter> filters = values.getFilters();
		
		// TODO: Выбираем только уникальные значения:
		for (BZFilter filter : filters){
			if (!filter.getActive())
				continue;
			
			String condition = filter.getCondition(); 
			if (condition.equals(BZConditions.EQUAL) || condition.equals(BZConditions.IN))
				addFilter(filter);
		}
		
	}

	/**
	 * Each source default is re-added as an inactive BZFilter.DEFAULT_VALUE entry, so its active
	 * flag and condition are not carried over.
	 */
	public void copyDefaultValuesFrom(BZFilters values)
	{
		ArrayList<BZFilter> filters = values.getDefaultValues();
		
		// TODO: Выбираем только уникальные значения:
		for (BZFilter filter : filters){
			addDefaultValue(filter.getKey(), filter.getValue());
		}
		
	}
	
	/**
	 * For each local filter, every object's value of that key is folded into the local filter
	 * itself, and a copy then goes into the new result. This object's filters are therefore
	 * changed as well.
	 */
	public BZFilters combineWith(BZObjects bzs){
		BZFilters result = new BZFilters();
		
		for (BZFilter localFilter : mFilters){
			String fieldName = localFilter.getKey();
			
			for (BZObject bz : bzs.getObjects()){
				Object fieldValue = bz.getFieldValue(fieldName);
				
				// Objects without a value for the key are skipped, so they do not affect the
				// combined filter.
				if (fieldValue != null)
					localFilter.combineWith(fieldValue);
			}
			
			result.addFilter(localFilter);
		}
		
		return result;
	}
	
	/**
	 * Same as the collection version, but with one object: the filter here is changed in place,
	 * then copied into the result.
	 */
	public BZFilters combineWith(BZObject bz){
		BZFilters result = new BZFilters();
		
		for (BZFilter localFilter : mFilters){
			String fieldName = localFilter.getKey();
			
			Object fieldValue = bz.getFieldValue(fieldName);
			
			if (fieldValue != null)
				localFilter.combineWith(fieldValue);
			
			result.addFilter(localFilter);
		}
		
		return result;
	}
	
	/**
	 * Upserts every filter from the source, active or not, through addFilter(BZFilter).
	 */
	public void copyFrom(BZFilters values)
	{
		ArrayList<BZFilter> filters = values.getFilters();
		
		// TODO: Выбираем только уникальные значения:
		
		for (BZFilter filter : filters)
			addFilter(filter);
	}

	/**
	 * Returns null for null input. When the key already exists, only the active flag, condition
	 * and value are updated; the existing name, field name and table alias are kept.
	 */
	public BZFilter addFilter(BZFilter valueFilter)
	{
		BZFilter filter = null;

		if (valueFilter == null)
			return filter;
		
		String key = valueFilter.getKey();
		
		filter = getFilter(key);

		if (filter == null)
		{
			// Такого поля еще нет в списке фильтров
			filter = new BZFilter(valueFilter.getKey(), valueFilter.getName(), 
									valueFilter.getFieldName(), valueFilter.getTableAlias(), 
									valueFilter.getActive(), valueFilter.getCondition(), 
									valueFilter.getValue());
			mFilters.add(filter);
		}
		else
		{
			// Поле с таким ключом уже есть в списке фильтров
			filter.setActive(valueFilter.getActive());
			filter.setCondition(valueFilter.getCondition());
			filter.setValue(valueFilter.getValue());
		}
		
		return filter;
	}

	/**
	 * Upsert by key. New entries have empty name, field name and alias, so getConditions skips
	 * them until a field name is set.
	 */
	public BZFilter addFilter(String key, Boolean active, String condition, Object value)
	{
		BZFilter filter = getFilter(key);

		if (filter == null)
		{
			// Такого поля еще нет в списке фильтров
			filter = new BZFilter(key, "", "", "", active, condition, value);
			mFilters.add(filter);
		}
		else
		{
			// Поле с таким ключом уже есть в списке фильтров
			filter.setActive(active);
			filter.setCondition(condition);
			filter.setValue(value);
		}
		
		return filter;
	}

	/**
	 * When the key exists, the name, alias, active flag, condition and value are replaced, but the
	 * stored field name is kept. A new entry is created with a null context.
	 */
	public BZFilter addFilter(String key, String name, String fieldName, String table_alias, Boolean active, String condition, Object value)
	{
		BZFilter filter = getFilter(key);

		if (filter == null)
		{
			// Такого поля еще нет в списке фильтров
			filter = new BZFilter(key, name, fieldName, table_alias, active, condition, value, null);
			mFilters.add(filter);
		}
		else
		{
			// Поле с таким ключом уже есть в списке фильтров
			filter.setName(name);
			filter.setTableAlias(table_alias);
			filter.setActive(active);
			filter.setCondition(condition);
			filter.setValue(value);
		}
		
		return filter;
	}

	/**
	 * Same as the seven-argument overload, but the context is also passed to a new filter or set
	 * on an existing one.
	 */
	public BZFilter addFilter(String key, String name, String fieldName, String table_alias, Boolean active, String condition, Object value, Context context)
	{
		BZFilter filter = getFilter(key);

		if (filter == null)
		{
			// Такого поля еще нет в списке фильтров
			filter = new BZFilter(key, name, fieldName, table_alias, active, condition, value, context);
			mFilters.add(filter);
		}
		else
		{
			// Поле с таким ключом уже есть в списке фильтров
			filter.setName(name);
			filter.setTableAlias(table_alias);
			filter.setActive(active);
			filter.setCondition(condition);
			filter.setValue(value);
			filter.setContext(context);
		}
		
		return filter;
	}
	
	/**
	 * Public wrapper for init that turns NoSuchFieldException into a false return value.
	 */
	public boolean initializeFilter(Context context, BZObject bz, BZObjects bzs, BZFilters values, boolean clearAdditionals)
	{
		try {
			init(context, bz, bzs, values, clearAdditionals);
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	/**
	 * Rebuilds mFilters from bz's editable fields in "edit" mode. For each field it takes the
	 * value, active flag and condition from values when values has that key, and from defaults
	 * otherwise. Date fields also get END_DATE_POSTFIX and WEEK_DAY_POSTFIX filters. After the
	 * loop, a BZExchangeable object can add its own fields, and extra filters from values are
	 * carried over.
	 */
	private void init(Context context, BZObject bz, BZObjects bzs, BZFilters values, boolean clearAdditionals) throws NoSuchFieldException
	{
		// Filters from an earlier call are dropped first, so only the current field set remains.
		mFilters.clear();
		
		// The map goes from field key to display title; the title becomes the filter name.
		LinkedHashMap<String, String> fieldNames = bz.getEditableFields(context, "edit");
		
		setSections(bz.getSections());
		
		for (Map.Entry<String, String> fieldEntry : fieldNames.entrySet())
		{
			String fieldName = fieldEntry.getKey();
			Object value = null;
			String dbFieldName = "";
			
			// Убираем поля, которые не принимают участия в запросе

			dbFieldName = bz.getDBFieldName(fieldName);
			
			// When a field has no main column, the column used for filtering is tried next.
			if (dbFieldName == null || dbFieldName.equals("")){
				//	Возможно, имеется ввиду поле для фильтрации (чем-то отличное от основного)
				dbFieldName = bz.getDBFiltersFieldName(fieldName);
			}
			
			// Не определено имя поля в таблице
			if (dbFieldName.equals("")){
				// A field with no column name at all cannot take part in a query, so it gets no
				// filter.
				continue;
			}

			Object fieldValue = bz.getFieldValue(fieldName);
			
			Boolean active = false;
			String condition = "";
			
			 // Если найдено значение для поля, то вносим таковое, если нет, то устанавливаем значение по умолчанию
			if (values != null){
				// An earlier filter with the same key supplies value, active flag and condition,
				// so the user's settings survive the rebuild.
				BZFilter filter = values.getFilter(fieldName);
				if (filter != null){
					value	=filter.getValue();
					active = filter.getActive();
					condition = filter.getCondition();
				}
			}
			
			if (value != null){
				// A saved value can be a plain Long ID for an object field. The object from bz is
				// given that ID and becomes the value, so getConditions can write its IDs.
				if (BZObject.class.isAssignableFrom(fieldValue.getClass())
						&& Long.class.isAssignableFrom(value.getClass())){
					((BZObject)fieldValue).setID((Long)value);
					value = fieldValue;
				}
			}
			else{
				// With no saved value, a date field starts at the first moment of the current
				// month: day set to the minimum, hour set to the minimum, and minute, second and
				// millisecond set to zero. The condition is ">=".
				if (Calendar.class.isAssignableFrom(fieldValue.getClass())
						|| Date.class.isAssignableFrom(fieldValue.getClass())){
					Calendar cal = Calendar.getInstance();
					
					cal.set(Calendar.DAY_OF_MONTH, cal.getActualMinimum(Calendar.DAY_OF_MONTH));
					cal.set(Calendar.HOUR_OF_DAY, cal.getActualMinimum(Calendar.HOUR_OF_DAY));
					cal.set(Calendar.MINUTE, 0);
					cal.set(Calendar.SECOND, 0);
					cal.set(Calendar.MILLISECOND, 0);
					
					if (Calendar.class.isAssignableFrom(fieldValue.getClass()))
						value = cal; 
					else
						value = cal.getTime();
					
					condition = ">=";
				}
				else
					value = fieldValue;
			}
			
			// Text fields with no condition default to LIKE; other types keep the empty condition.
			if (condition.isEmpty()){
				if (String.class.isAssignableFrom(fieldValue.getClass()))
					condition = BZConditions.LIKE;
			}
			
			{
				// bzs may map the field to a virtual column name; the table alias is then looked
				// up for that name.
				String realName = bzs.getVirtualField(fieldName, dbFieldName);
				
				addFilter(fieldName, fieldNames.get(fieldName), realName, bzs.getAlias(realName), active, condition, value, context);

				// Вставляем данные по периоду, если по полю фильтра можно создать период
				if (Calendar.class.isAssignableFrom(fieldValue.getClass())
						|| Date.class.isAssignableFrom(fieldValue.getClass())){
					
					BZFilter filter = null;
					
					// The period end is read from values under key + END_DATE_POSTFIX. If it is
					// missing, the default is the last moment of the current month with "<=". In a
					// 30-day month that is day 30 at the maximum hour, 59 minutes, 59 seconds and
					// 999 ms.
					if (values != null)
						filter = values.getFilter(fieldName + END_DATE_POSTFIX);
					
					if (filter != null){
						value	=filter.getValue();
						active = filter.getActive();
						condition = filter.getCondition();
					}
					else{
						condition = "<=";
						
						Calendar cal = Calendar.getInstance();
						
						cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
						cal.set(Calendar.HOUR_OF_DAY, cal.getActualMaximum(Calendar.HOUR_OF_DAY));
						cal.set(Calendar.MINUTE, 59);
						cal.set(Calendar.SECOND, 59);
						cal.set(Calendar.MILLISECOND, 999);
						
						if (Calendar.class.isAssignableFrom(fieldValue.getClass()))
							value = cal; 
						else
							value = cal.getTime();
					}
						
					// Uses dbFieldName and its alias, not the virtual realName used for the start
					// filter.
					addFilter(fieldName + END_DATE_POSTFIX, fieldNames.get(fieldName), dbFieldName, bzs.getAlias(dbFieldName), active, condition, value, context);
				}
				
				// A second block on the same date test adds the day-of-week filter.
				if (Calendar.class.isAssignableFrom(fieldValue.getClass())
					|| Date.class.isAssignableFrom(fieldValue.getClass()))
				{
					BZFilter filter = null;
					String mName;
					String mTableAlias;
					
					if (values != null)
						filter = values.getFilter(fieldName + WEEK_DAY_POSTFIX);
					
					if (filter != null){
						value	=filter.getValue();
						active = filter.getActive();
						condition = filter.getCondition();
					}
					else{
						// Добавляем дни недели
						value =  new WeekDay();
						
						// A new week-day filter starts inactive with condition IN, so it has no
						// effect on queries until the user turns it on.
						active = false;
						
						condition = BZConditions.IN;
					}
					
					// Captures alias.column before dbFieldName is replaced by the SQL expression
					// below.
					mTableAlias = bzs.getAlias(dbFieldName).concat(".").concat(dbFieldName);
					
					// Takes characters 1-4, 5-6 and 7-8 of the stored value and joins them into
					// YYYY-MM-DD. SQLite strftime('%w') gives 0 for Sunday up to 6, and the +1
					// shifts this to 1 to 7. The expression already contains the alias, so the
					// filter is added with an empty alias.
					dbFieldName =  "strftime('%w',substr(" + mTableAlias +", 1, 4) || '-' || substr(" + mTableAlias 
							+ ", 5, 2) || '-' || substr(" + mTableAlias +", 7, 2)) + 1";
					
					// The filter name is the WeekDay title, not the date field's title.
					mName = ((WeekDay)value).getTypeTitle(context);
					
					addFilter(fieldName + WEEK_DAY_POSTFIX, mName, dbFieldName, "", active, condition, value, context);
				}

			}
		}
				
		// Objects that implement BZExchangeable can add more filters to this object here.
		if (BZExchangeable.class.isAssignableFrom(bz.getClass())){
			((BZExchangeable)bz).addFilterFields(context, this, bzs);	
		}
		
		// With clearAdditionals true, each filter in values that has no key here is offered to
		// bz.setupAdditionalFilter and copied only when that returns true.
		if (clearAdditionals){
			// Добавляем дополнительные фильтры, которых еще нет в списке
			if (values != null){
				for (BZFilter valItem : values.getFilters()){
					String key = valItem.getKey();
					BZFilter defVal = getFilter(key);

					if (defVal == null){
						if (bz.setupAdditionalFilter(context, valItem, values))
							addFilter(valItem);
					}
				}
			}
		}
		else{
			if (values != null){
				for (BZFilter valItem : values.getFilters()){
					String key = valItem.getKey();
					
					// In the other branch, reaching a key starting with "#mId" copies it only if
					// its field name equals bz's ID field and it is not yet present. The method
					// then returns, so filters after it in values are not looked at.
					if (key.startsWith("#mId")){
						// Проверяем, имеется ли такое поле в новом объекте:
						String fieldName = valItem.getFieldName();
						
						if (fieldName != null && fieldName.equals(bz.getIdFieldName()) && getFilter(key) == null)
							addFilter(valItem);
						
						return;
					}
					
					// Keys starting with "#Virtual_" are carried over when this object does not
					// already have them.
					if (key.startsWith("#Virtual_") && getFilter(key) == null)
						addFilter(valItem);
				}
			}
		}
	}

	public void deleteDefaultValue(String key)
	{
		BZFilter filter = getDefaultValue(key);

		if (filter != null)
			mDefaultValues.remove(filter);
	}

	/**
	 * Linear search through mDefaultValues that returns the first entry with an equal key, or
	 * null.
	 */
	public BZFilter getDefaultValue(String mKey){
		Iterator<?> it = mDefaultValues.iterator();
		
		while (it.hasNext())
		{
			BZFilter filter = (BZFilter)it.next();
			if (filter.getKey().equals(mKey))
				return filter;
		}
		return null; 
	}
	
	/**
	 * Linear search that returns the first filter with this key, or null. It is synchronized on
	 * this object, and so are other synchronized methods on the same instance.
	 */
	public synchronized BZFilter getFilter(String key)
	{
		BZFilter result = null;
		Iterator<?> it = mFilters.iterator();
		while (it.hasNext())
		{
			BZFilter filter = (BZFilter)it.next();
			if (filter.getKey().equals(key))
			{
				result = filter;
				break;
			}
		}
		return result;
	}

	/**
	 * Lists filters as key to display name for the editor. In "edit" mode every filter except
	 * DEFAULT_VALUE ones is listed; in any other mode only active filters are listed.
	 */
	@Override
	protected void initFields(Context context, String mode, LinkedHashMap<String, String> hmSQLValues) {
		hmSQLValues.clear();
		
		if (mode.equals("edit")){
			for (BZFilter filter : mFilters){
				if (!filter.getCondition().equals(BZFilter.DEFAULT_VALUE))
					hmSQLValues.put(filter.getKey(), filter.getName());
			}
		}
		else
		{
			for (BZFilter filter : mFilters){
				if (!filter.getCondition().equals(BZFilter.DEFAULT_VALUE) 
						&& filter.getActive())
					hmSQLValues.put(filter.getKey(), filter.getName());
			}
		}
	}

	@Override
	protected int getAbstractFieldsCount() {
		return mFilters.size();
	}

	/**
	 * The field value for the BZEditable machinery is the matching filter's value, or null for an
	 * unknown key.
	 */
	@Override
	protected Object getAbstractFieldValue(String key) {
		Object result = null;
		BZFilter filter = getFilter(key);

		if (filter != null)
			result = filter.getValue();
		
		return result;
	}

	@Override
	protected Class<?> getAbstractFieldType(String mName) {
		// Type comes from the current value's class, so a null value or a missing key gives null.
		Class<?> result = null;
		
		Object obj = getAbstractFieldValue(mName);
		
		if (obj != null)
			result = obj.getClass();
		
		return result;
	}

	@Override
	protected void setAbstractFieldValue(String mName, Object mValue) {
		BZFilter filter = getFilter(mName);

		if (filter != null)
			filter.setValue(mValue);
	}
	
	/**
	 * Sets the value and also turns the filter on; an unknown key does nothing.
	 */
	public void setFieldValueAndActivate(String mName, Object mValue) {
		BZFilter filter = getFilter(mName);

		if (filter != null){
			filter.setValue(mValue);
			filter.setActive(true);
		}
	}
	
	/**
	 * Adds additionalCondition after the filter conditions, putting " AND " between them only when
	 * both parts are non-empty.
	 */
	public String getConditions(Context context, boolean withTableAliases, String additionalCondition){
		String conditionText = getConditions(context, withTableAliases);
		
		if (additionalCondition != null && !additionalCondition.isEmpty()){
			if (!conditionText.isEmpty())
				conditionText += " AND "; 
			
			conditionText += additionalCondition;
		}
		
		return conditionText; 
	}
	
	public String getConditions(Context context, boolean withTableAlias){
		return getConditions(withTableAlias);
	}
	
	/**
	 * Joins the conditions of all filters that qualify with " AND ". The text returned is empty
	 * when none qualify.
	 */
	public String getConditions(boolean withTableAlias){
		StringBuilder sb = new StringBuilder();
		
		for (BZFilter filter : mFilters){
			// Skips default values, inactive filters, filters without a field name, and filters
			// whose isActiveInContext is explicitly false; a null there counts as active.
			if (filter.getCondition().equals(BZFilter.DEFAULT_VALUE)
					|| !filter.getActive()
					|| (filter.getFieldName() == null || filter.getFieldName().isEmpty())
					|| (filter.isActiveInContext() != null && !filter.isActiveInContext()))
				continue;
			
			if (sb.length() > 0)
				sb.append(" AND ");
			
			// Each part is the field with its surrounds and optional "alias.", then the condition,
			// then the value formatted by type. For example, alias t, field sum, condition ">="
			// and Integer 100 give the surrounded t.sum, then >=, then 100.
			String condition = filter.getCondition();
			
			Object oValue = filter.getValue();
			Class<?> valueClass = oValue.getClass();
			
			// Only LIKE and NOT LIKE on strings get several case variants; every other case gets a
			// single comparison.
			String[] options = getCaseInsensitiveOptions(condition, oValue, valueClass);
			
			if (options == null){
				sb.append(BZConditions.getFieldsFirstSurround(condition))
				.append((!filter.getTableAlias().isEmpty() && withTableAlias)?filter.getTableAlias() + ".":"")
				.append(filter.getFieldName())
				.append(BZConditions.getFieldsLastSurround(condition))
				.append(" ")
				.append(condition)
				.append(" ");
				
				// String values are quoted and surrounded as BZConditions says for this condition,
				// and escapeQuoted doubles any embedded quote characters.
				if (String.class.isAssignableFrom(valueClass)){
					sb.append(BZConditions.getConditionsQuote(condition))
					.append(BZConditions.getConditionsFirstSurround(condition))
					.append(escapeQuoted(condition, oValue.toString()))
					.append(BZConditions.getConditionsLastSurround(condition))
					.append(BZConditions.getConditionsQuote(condition));
				}
				else{
					if (Integer.class.isAssignableFrom(valueClass)){
						sb.append(oValue.toString());
					}
					else{
						if (Long.class.isAssignableFrom(valueClass)){
							sb.append(oValue.toString());
						}
						else{
							if (Double.class.isAssignableFrom(valueClass)){
								sb.append(oValue.toString());
							}
							else{
								if (Boolean.class.isAssignableFrom(valueClass)){
									// Boolean values are written as 1 or 0.
									sb.append(((((Boolean)oValue).booleanValue())?1:0));
								}
								else{
									// Dates are written as epoch milliseconds when the filter asks
									// for that, and otherwise as the 14-digit format from
									// getDateFormat.
									if (Calendar.class.isAssignableFrom(valueClass)){
										if (filter.isTimeInMillis()){
											sb.append(((Calendar)oValue).getTimeInMillis());
										}else{
											sb.append(getDateFormat().format(((Calendar)oValue).getTime()));
										}
									}
									else{
										if (Date.class.isAssignableFrom(valueClass)){
											if (filter.isTimeInMillis()){
												sb.append(((Date)oValue).getTime());
											}else{
												sb.append(getDateFormat().format((Date)(oValue)));
											}
										}
										else{
											// An object value writes its getIDs text inside the
											// condition surrounds, without quotes. A value of any
											// other type adds nothing after the condition.
											if (BZObject.class.isAssignableFrom(valueClass)){
												sb.append(BZConditions.getConditionsFirstSurround(condition))
												.append(((BZObject)oValue).getIDs())
												.append(BZConditions.getConditionsLastSurround(condition));
											}
										}
									}
								}
							}
						}
					}
				}
			}else{
				// The case variants are grouped in parentheses, so the OR inside cannot mix with
				// the AND between filters.
				sb.append("(");
				
				int i = 0;
				
				for (String option : options){
					if (i++ > 0){
						// LIKE matches if any variant matches, so the parts are joined with OR.
						// NOT LIKE must reject every variant, so its parts are joined with AND.
						if (condition.equals(BZConditions.LIKE))
							sb.append(" OR ");
						else
							sb.append(" AND ");
					}
					
					sb.append(BZConditions.getFieldsFirstSurround(condition))
					.append((!filter.getTableAlias().isEmpty() && withTableAlias)?filter.getTableAlias() + ".":"")
					.append(filter.getFieldName())
					.append(BZConditions.getFieldsLastSurround(condition))
					.append(" ")
					.append(condition)
					.append(" ")
					.append(BZConditions.getConditionsQuote(condition))
					.append(BZConditions.getConditionsFirstSurround(condition))
					.append(escapeQuoted(condition, option))
					.append(BZConditions.getConditionsLastSurround(condition))
					.append(BZConditions.getConditionsQuote(condition));
				}
				
				sb.append(")");
			}
			
		}
		
		return sb.toString();
	}
	
	/**
	 * Doubles the quote character used for this condition, so the value cannot close the SQL
	 * literal early. For example, with ' as the quote, O'Brien becomes O''Brien. Other quote
	 * characters, and null, pass through unchanged.
	 */
	private String escapeQuoted(String condition, String value) {
		String quote = String.valueOf(BZConditions.getConditionsQuote(condition));
		
		if (value != null && (quote.equals("'") || quote.equals("\"")))
			return value.replace(quote, quote + quote);
		
		return value;
	}
	
	private String[] getCaseInsensitiveOptions(String condition, Object oValue, Class<?> valueClass) {
		if ((condition.equals(BZConditions.LIKE) || condition.equals(BZConditions.NOT_LIKE))
				&& String.class.isAssignableFrom(valueClass)
			)
			return BZConditions.getCaseInsensitiveOptions(oValue.toString());
		else
			return null;
	}

	/**
	 * Returns the filter's value cast to Calendar only when the filter exists and is active;
	 * otherwise it returns defaultValue.
	 */
	public Calendar getActiveCalendarValue(String key, Calendar defaultValue)
	{
		Calendar result = defaultValue;

		BZFilter filter = getFilter(key);

		if (filter != null && filter.getActive())
			result = (Calendar) filter.getValue();

		return result;
	}

	/**
	 * Converts an active filter's value to text the same way getConditions formats it, but without
	 * quotes. An absent or inactive filter returns defaultValue.
	 */
	public String getActiveFilterValue(String key, String defaultValue)
	{
		String result = defaultValue;

		BZFilter filter = getFilter(key);

		if (filter != null && filter.getActive()){
			Object oValue = filter.getValue();
			Class<?> valueClass = oValue.getClass();
			
			if (String.class.isAssignableFrom(valueClass)){
				result = oValue.toString();
			}
			else{
				if (Integer.class.isAssignableFrom(valueClass)){
					result = oValue.toString();
				}
				else{
					if (Long.class.isAssignableFrom(valueClass)){
						result = oValue.toString();
					}
					else{
						if (Double.class.isAssignableFrom(valueClass)){
							result = oValue.toString();
						}
						else{
							if (Boolean.class.isAssignableFrom(valueClass)){
								result = String.valueOf(((((Boolean)oValue).booleanValue())?1:0));
							}
							else{
								if (Calendar.class.isAssignableFrom(valueClass)){
									result = getDateFormat().format(((Calendar)oValue).getTime());
								}
								else{
									if (Date.class.isAssignableFrom(valueClass)){
										result = getDateFormat().format((Date)oValue);
									}
									else{
										// Any value that is not one of the types above is treated
										// as a BZObject and written as its IDs.
										result = ((BZObject)oValue).getIDs();
									}
								}
							}
						}
					}
				}
			}
		}

		return result;
	}

	@Override
	public int getTypeTitleId() {
		return R.string.menu_filter;
	}

	/**
	 * Editing a field makes that filter active. The adapter is only asked to refresh the field's
	 * look when the flag changes from off to on.
	 */
	@Override
	public void afterFieldChanged(BZEditableAdapter adapter, String key) {
		// При изменении значения, вводимого в поле, считаем его также активноым
		BZFilter filter = getFilter(key);
		
		if (!filter.getActive()){
			filter.setActive(true);
			
			// ставим флаг и цвет выделения активных полей:
    		adapter.updateFieldsParentView(key, filter);
		}
	}

	/**
	 * Returns the previous active state so the caller can restore it; an unknown key returns false
	 * and changes nothing.
	 */
	public boolean setActive(String key, boolean newAktive){
		BZFilter filter = getFilter(key);
		boolean oldAktive = false;
		
		if (filter != null){
			
			oldAktive = filter.getActive();
			
			filter.setActive(newAktive);
		}
		
		return oldAktive;
	}
	
	/**
	 * Unparseable input leaves the current filters untouched. A valid array replaces them all, and
	 * elements that fail to parse are skipped.
	 */
	public void fromString(String jsonString){
		JSONArray jsonArray = null;
		
		try {
			jsonArray = new JSONArray(jsonString);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		if (jsonArray != null){
			// Разбираем полученный jsonString пар переданными значениями по фильтрам
			mFilters.clear();
			
			// Each element is parsed on its own, so one bad entry does not stop the rest.
			for (int i=0;i<jsonArray.length();i++){
				JSONObject json = null;
				
				try {
					json = jsonArray.getJSONObject(i);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				if (json != null){
					BZFilter element = null;
					
					try {
						element = new BZFilter(json);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					if (element != null) 
						mFilters.add(element);
					
				}
			}
		}
	}
	
	/**
	 * Writes the filters as a JSON array that fromString can read back. Default values and
	 * sections are not included, and the result is null if serialization fails.
	 */
	@Override
	public String toString() {
		String result = null;
		
		try {
			result = this.toJSONArray().toString();
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return result;
	}

	public JSONArray toJSONArray() throws JSONException {
		JSONArray jsonArray = new JSONArray();
		
		for (BZFilter filter : mFilters){
			jsonArray.put(filter.toJSON());
		}
		
		return jsonArray;
	}
	
	/**
	 * Builds a display label by joining the names of active filters with "; ". The month date pair
	 * under keys mDateTime and mDateTime_01 is left out.
	 */
	public String getName() {
		StringBuilder result = new StringBuilder();

		for (BZFilter filter : mFilters){
			if (!filter.getActive())
				continue;
			
			if (filter.getKey().equals("mDateTime") 
					|| filter.getKey().equals("mDateTime_01"))
				continue;
			
			if (result.length() > 0)
				result.append("; ");
			
			result.append(filter.getName());
		}
		
		return result.toString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The write order is filter count and items, then default count and items, then the sections
	 * Bundle. init(Parcel) reads them back in exactly this order.
	 */
	@Override
	public void writeToParcel(Parcel out, int flags) {
		
		out.writeInt(mFilters.size());

		for (BZFilter filter : mFilters)
			out.writeParcelable(filter, 0);

		out.writeInt(mDefaultValues.size());

		for (BZFilter filter : mDefaultValues)
			out.writeParcelable(filter, 0);

		// Через пакет с ключом записываем список секций:
		Bundle bundle = new Bundle();
		// The section map is written through a Bundle so it can be serialized under the "sections"
		// key.
		bundle.putSerializable("sections", getSections());
		out.writeBundle(bundle);
	}
	
    /**
     * Android uses this to rebuild BZFilters from a Parcel through the Parcel constructor.
     */
    public static final Parcelable.Creator<BZFilters> CREATOR = new Parcelable.Creator<BZFilters>() {
        @Override
		public BZFilters createFromParcel(Parcel parcel) {
            return new BZFilters(parcel);
        }

        @Override
		public BZFilters[] newArray (int size) {
            return new BZFilters[size];
        }
    };

	/**
	 * Copies one filter's state from fromFilter into the filter with the same key here, but only
	 * when both objects have that key.
	 */
	public void copyFrom(BZFilters fromFilter, String activeFilterName) {
		BZFilter filter = fromFilter.getFilter(activeFilterName);
		
		if (filter != null){
			BZFilter myFilter = getFilter(activeFilterName);
			
			if (myFilter != null)
				myFilter.copyFrom(filter);
		}
	}

	public boolean isActive(String activeFilterName) {
		BZFilter filter = getFilter(activeFilterName);
		
		if (filter != null)
			return filter.getActive();
		
		return false;
	}

	@Override
	public boolean isIconField(String key) {
		return false;
	}
	
	/**
	 * Stored as given; this class never puts it into the condition text.
	 */
	public void setCustomOrder(String customOrder){
		mCustomOrder = customOrder;
	}
	
	public String getCustomOrder(){
		return mCustomOrder;
	}
}
