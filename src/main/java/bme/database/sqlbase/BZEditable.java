/*
 * Base class for editable records whose subclass fields are read and written by name through
 * reflection. Subclasses fill mFields (field name to display title) and mSections in initFields
 * and initSections, which getEditableFields runs. Every name-based pass here (setModified,
 * copyFrom, setDefaultValuesFromFilters, setDefaultValuesForEmpty, the index lookups) walks
 * mFields, so these see no fields until getEditableFields has run. Three name lists track which
 * fields were changed, changed by the user, or changed from a parent. Most other methods are hooks
 * that return neutral defaults for the editor UI to query and for subclasses to override.
 */
package bme.database.sqlbase;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.widget.CursorAdapter;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;

import biz.velrilix.budgetlib.R;

import bme.activity.dialogs.DetailsEditorDialog;
import bme.database.adapters.BZEditableAdapter;
import bme.database.adapters.DatabaseHelper;
import bme.database.filter.BZFilter;
import bme.database.filter.BZFilters;
import bme.ui.spinner.MultiSpinner;
import bme.ui.view.IconTextView;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class BZEditable {
	
	public static final String ACTIVITY_EXPORT = "export";
	public static final String ACTIVITY_TRANSFER = "transfer";
	public static final String ACTIVITY_EDIT = "edit";
	public static final String ACTIVITY_EDIT_OBJECTS = "editObjects";
	
	// Имена полей, которые были отредактированы
	private ArrayList<String> mModifiedFields = new ArrayList<String>();
	/**
	 * Names of fields changed by the user; setModified and a user-modified default from a filter
	 * add names here as well as to mModifiedFields.
	 */
	private ArrayList<String> mUserModifiedFields = new ArrayList<String>();
	/**
	 * Kept apart from the other two lists and changed only through its own add and clear methods.
	 */
	private ArrayList<String> mParentModifiedFields = new ArrayList<String>();

	public ArrayList<String> getModifiedFields() {
		return mModifiedFields;
	}

	/**
	 * The indexOf check keeps the list free of duplicates, so each name stays where it was first
	 * added.
	 */
	public void addModifiedField(String aFieldName){
		if(mModifiedFields.indexOf(aFieldName) == -1){
			mModifiedFields.add(aFieldName);
		}
	}
	public boolean isModifiedField(String aFieldName){
		return mModifiedFields.indexOf(aFieldName) != -1;
	}
	public void clearModifiedField() {
		mModifiedFields.clear();
	}

	public void addUserModifiedField(String aFieldName){
		if(mUserModifiedFields.indexOf(aFieldName) == -1){
			mUserModifiedFields.add(aFieldName);
		}
	}

	public boolean isUserModifiedField(String aFieldName){
		return mUserModifiedFields.indexOf(aFieldName) != -1;
	}

	public void clearUserModifiedField() {
		mUserModifiedFields.clear();
	}

	public void addParentModifiedField(String aFieldName){
		if(mParentModifiedFields.indexOf(aFieldName) == -1){
			mParentModifiedFields.add(aFieldName);
		}
	}
	public boolean isParentModifiedField(String aFieldName){
		return mParentModifiedFields.indexOf(aFieldName) != -1;
	}
	public void clearParentModifiedField() {
		mParentModifiedFields.clear();
	}

	/**
	 * Resolved Field objects by name, filled by getAbstractField only when a lookup succeeds, so a
	 * name that no class declares is searched again on every call.
	 */
	private LinkedHashMap<String, Field> mCachedFields = new LinkedHashMap<String, Field>();
	
	// Имена для редактиоемых полей
	// В список должны обязательно включаться все поля наследника
	// для которых выполнены следующие условия:
	// - Поле не объявлено как static
	private LinkedHashMap<String, String> mFields = new LinkedHashMap<String, String>();
	// Заголовки секций
	private LinkedHashMap<String, String> mSections = new LinkedHashMap<String, String>();
	
	// Поле, устанвливающее признак того, что параметры по умолчанию уже были установлены
	// для данного объекта
	private boolean mDefaultValuesSetted = false;

	/**
	 * The caller's HashMap has no fixed order, so the section order after this call is whatever
	 * order that map iterates in.
	 */
	public void setSections(HashMap<String, String> aSections){
		mSections.clear();
		mSections.putAll(aSections);
	}

	public LinkedHashMap<String, String> getSections(){
		return mSections;
	}

	/**
	 * Both init hooks run on every call against the same maps without clearing them, and the live
	 * field map is returned rather than a copy.
	 */
	public LinkedHashMap<String, String> getEditableFields(Context aContext, String aParentName){
		initFields(aContext, aParentName, mFields);
		initSections(aContext, aParentName, mSections);
		return mFields;
	}
	
	// Метод для получения полей записи (с кэшированием)
	private Field getAbstractField(String aFieldName) throws NoSuchFieldException{
		// Cache hit returns at once; on a miss the class hierarchy is searched below.
		Field vField = mCachedFields.get(aFieldName);
		if(vField == null){
			// Получаем текущий класс
			Class vClass = getClass();
			// Идем вверх по иерархии наследников, пока не достигнем корневого класса Object
			while(vClass != Object.class && vField == null){
				try{
					// При получении поля учитываются только поля данного класса
					// без полей класов-родителей
					vField = vClass.getDeclaredField(aFieldName);
				}catch (NoSuchFieldException e) {
				}
				vClass = vClass.getSuperclass();
			}
			// If no class below Object declares the name, null is returned rather than an
			// exception being thrown.
			if(vField != null){
				if(!vField.isAccessible()){
					// Opening access lets private subclass fields be read and written through this
					// Field later.
					vField.setAccessible(true);
				}
				mCachedFields.put(aFieldName, vField);
			}
		}
		return vField;
	}

	/**
	 * A "#Time" suffix maps to the base field, so "start#Time" resolves to "start" and the date
	 * and time editors share one field; "#Date" is not stripped here.
	 */
	public Field getField(String aFieldName) throws NoSuchFieldException{
		String vFieldName = aFieldName.endsWith(POSTFIX_TIME)?
				aFieldName.substring(0, aFieldName.length()-POSTFIX_TIME.length()) :
				aFieldName;
		return getAbstractField(vFieldName);
	}
	
	/**
	 * Read failures are printed and null is returned, so a null result may mean the field holds
	 * null or that the read failed.
	 */
	public Object getFieldValue(Field aField){
		if(aField != null){
			if(!aField.isAccessible()){
				aField.setAccessible(true);
			}
			try {
				return aField.get(this);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	
	protected Object getAbstractFieldValue(String aFieldName){
		Object vObject = null;
		Field vField = null;
		try {
			vField = getField(aFieldName);
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		}
		if (vField != null) {
			vObject = getFieldValue(vField);
		}
		return vObject;
	}

	public static final String POSTFIX_DATE = "#Date";
	public static final String POSTFIX_TIME = "#Time";
	/**
	 * Strips "#Time" the same way as getField before the lookup, so both spellings read the same
	 * field.
	 */
	public Object getFieldValue(String aFieldName){
		String vFieldName = aFieldName.endsWith(POSTFIX_TIME)?
				aFieldName.substring(0, aFieldName.length()-POSTFIX_TIME.length()) :
				aFieldName;
		return getAbstractFieldValue(vFieldName);
	}

	/**
	 * Yields null when no field of that name is found.
	 */
	protected Class<?> getAbstractFieldType(String aFieldName){
		Class<?> vType = null;
		Field vField = null;
		try {
			vField = getField(aFieldName);
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		}
		if (vField != null) {
			vType = vField.getType();
		}
		return vType;
	}
	
	public Class<?> getFieldType(String aFieldName){
		return getAbstractFieldType(aFieldName);
	}

	/**
	 * Failures are printed rather than passed on; Field.set unboxes a wrapper value when the
	 * target field is primitive.
	 */
	protected void setAbstractFieldValue(String aFieldName, Object aValue){
		try {
			Field vField = getField(aFieldName);
			vField.set(this, aValue);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		}
	}
	
	public void setFieldValue(String aFieldName, Object aValue){
		setAbstractFieldValue(aFieldName, aValue);
	}

	public void instaniateDetails() {
	}
	
	/**
	 * Zero until getEditableFields has filled mFields.
	 */
	protected int getAbstractFieldsCount() {
		return mFields.size();
	}
	public int getEditableFieldsCount() {
		return getAbstractFieldsCount();
	}

	public LinkedHashMap<String, String> getFields(){
		return mFields;
	}
	/**
	 * Walks entries in insertion order; an index past the end yields the last key, and an empty
	 * map yields "". The parent id is not used here.
	 */
	public String getEditableFieldsKey(int aIndex, String aParentId){
		String vFieldKey = "";
		int vIndex = 0;
		for(Map.Entry<String, String> entry : mFields.entrySet()){
			vFieldKey = entry.getKey();
			if(vIndex == aIndex){
				break;
			}
			vIndex++;
		}
		return vFieldKey;
	}
	/**
	 * Same walk as getEditableFieldsKey but returns the title, e.g. index 1 of {a:"A", b:"B"}
	 * gives "B".
	 */
	public String getEditableFieldsName(int aIndex, String aParentId){
		String vFieldName = "";
		int vIndex = 0;
		for(Map.Entry<String, String> entry : mFields.entrySet()){
			vFieldName = entry.getValue();
			if(vIndex == aIndex){
				break;
			}
			vIndex++;
		}
		return vFieldName;
	}
	public boolean getEditableFieldExists(String aFieldName){
		return mFields.containsKey(aFieldName);
	}
	/**
	 * Unknown names give "" rather than null.
	 */
	public String getEditableFieldsName(String aFieldName, String aParentName){
		String vFieldName = mFields.get(aFieldName);
		return vFieldName == null ? "" : vFieldName;
	}
	/**
	 * Position of the name in insertion order, or -1 when the name is not an editable field.
	 */
	public int getEditableFieldsIndex(String aName, String aParentId) {
		int vIndex = 0;
		for(Map.Entry<String, String> entry : mFields.entrySet()){
			String vFieldName = entry.getKey();
			if(aName.equals(vFieldName)){
				return vIndex;
			}
			vIndex++;
		}
		return -1;
	}
	/**
	 * Unknown section names give null.
	 */
	public String getSectionsName(String aSectionName, String aParentName){
		return mSections.get(aSectionName);
	}

	public String getTypeTitle(Context aContext){
		return aContext.getString(getTypeTitleId());
	}
	
	public int getTypeTitleId() {
		return R.string.bz_object;
	}
	
	/**
	 * Subclasses add name-to-title pairs here; the base adds none, so every loop over mFields does
	 * nothing for a plain BZEditable.
	 */
	protected void initFields(Context aContext, String aParentName, LinkedHashMap<String, String> aFields){
	}

	protected void initSections(Context aContext, String aParentName, LinkedHashMap<String, String> aSections){
	}
	
	public void setDetailsModified(Context aContext, String aParentName){
	}
	
	public BZDetails getDetails(boolean aCreate) {
		return null;
	}
	
	public BZDetails getDetails(DatabaseHelper aDatabaseHelper) {
		return null;
	}

	public boolean getHasDetails(){
		return false; 
	}

	public boolean isLinked(){
		return false;
	}

	public String getIconColorField(String aName) {
		return null;
	}

	public boolean isIconColorField(String aName) {
		return false;
	}

	public boolean isEmpty(){
		return false;
	}

	public boolean isReadOnly(){
		return false;
	}

	public boolean isReadOnlyField(String aName){
		return false;
	}

	public boolean getEditableFieldRequired(String aName){
		return false;
	}

	/**
	 * A field is enabled only when neither the whole object nor that field is read-only.
	 */
	public boolean getFieldEnabled(String aName){
		return !isReadOnly() && !isReadOnlyField(aName);
	}

	public boolean isUnavailableField(int aParentPosition, String aParentName){
		return false;
	}

	public boolean isSemiUnavailableField(int aParentPosition, String aParentName){
		return false;
	}

	public boolean isColorField(String aName) {
		return false;
	}

	public boolean isIconField(String aName) {
		return false;
	}

	/**
	 * The base shows a field exactly when it is enabled.
	 */
	public boolean getFieldVisibility(String aName, boolean aEnabled) {
		return aEnabled;
	}

	public boolean isAutoCompleteField(String aName) {
		return false;
	}

	public CursorAdapter getAutoCompleteAdapterForField(Context aContext, String aName) {
		return null;
	}

	public boolean isPasswordField(String aName) {
		return false;
	}

	public boolean isLockPatternField(String aName) {
		return false;
	}

	public boolean isHiddenField(String alName) {
		return false;
	}

	public boolean isButtonField(String aName) {
		return false;
	}
	
	public boolean isTaggedField(String aName) {
		return false;
	}
	
	public String getCustomTaggedSpinnerText(String aName, DatabaseHelper aDatabaseHelper) {
		return null;
	}
	
	public String getTagDelimiter(String aName) {
		return ",";
	}

	public boolean isVirtualField(String aName) {
		return false;
	}

	public boolean isMultiObjectField(String aName) {
		return false;
	}

	public boolean isNotificationPackagesField(String aName) {
		return false;
	}

	public boolean isSoundUriField(String aName) {
		return false;
	}

	public void setupVirtualValue(DatabaseHelper aDatabaseHelper, Context aContext, IconTextView aFieldText) {
	}

	public MultiSpinner.MultiSpinnerListener getMultiSpinnerListener() {
		return null;
	}
	
	public void openLink(Activity aContext) {
	}
	
	public void split(BZEditableAdapter aParentAdapter, DetailsEditorDialog aDetailsEditor) {
	}
	
	/**
	 * Default split just copies the source's editable values into this object.
	 */
	public void split(BZEditable aSource, Context aContext, String aParentName, DetailsEditorDialog aParentEditor){
		copyFrom(aSource, aContext, aParentName);
	}
	
	/**
	 * Copies values by Field object from the source's class and its superclasses, walking up from
	 * the source's class and including aCopyObjectClass but none of its superclasses, and stopping
	 * before Object. For C extends B extends BZEditable with aCopyObjectClass = B, C's and B's
	 * fields are copied; passing Object runs the walk up to and including BZEditable. Only
	 * primitives, Strings, Number subclasses and Booleans are copied; other object fields and
	 * final fields are skipped, and null values leave the target unchanged.
	 */
	public void copyFrom(BZEditable aSource, Class<?> aCopyObjectClass){
		Class<?> vLastClass = aCopyObjectClass == Object.class ? aCopyObjectClass : aCopyObjectClass.getSuperclass();
		Class<?> vClass = aSource.getClass();
		do {
			// Проверяем на primitive или String
			for(Field vField : vClass.getDeclaredFields()){
				if(Modifier.isFinal(vField.getModifiers())){
					continue;
				}
				vField.setAccessible(true);
				Object vValue = aSource.getFieldValue(vField);
				if(vValue == null){
					continue;
				}
				if(vField.getType().isPrimitive() || 
					vField.getType().equals(String.class) ||
					vField.getType().getSuperclass().equals(Number.class) ||
					vField.getType().equals(Boolean.class)){
					try {
						vField.set(this, vValue);
					} catch (IllegalAccessException e) {
						e.printStackTrace();
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					}
				}
			}
			vClass = vClass.getSuperclass();
		} while (vClass != Object.class && vClass != vLastClass);
	}

	/**
	 * Copies each of the source's editable fields onto the same-named field here, then copies
	 * details.
	 */
	public void copyFrom(BZEditable aSource, Context aContext, String aParentName) {
		if (aSource != null) {
			// A filter set as source supplies each field's filter value instead of the field
			// itself, and only when that filter is active.
			Boolean vIsFilters = BZFilters.class.isAssignableFrom(aSource.getClass());
			if (aSource != null) {
				for(Map.Entry<String, String> entry : aSource.getEditableFields(aContext, aParentName).entrySet()){
					String vFieldName = entry.getKey();
					Object vSourceValue = null;
					if(vIsFilters){
						// Expects the filter set to hold a filter for each of its own editable
						// field names.
						BZFilter vFilter = ((BZFilters)aSource).getFilter(vFieldName);
						if(vFilter.getActive()){
							vSourceValue = vFilter.getValue();
						}
					}else{
						vSourceValue = aSource.getFieldValue(vFieldName);
					}
					if(vSourceValue != null){
						Object vTargetValue = getFieldValue(vFieldName);
						// The target field must already hold an object, because BZObject, Calendar
						// and Date values are written into that existing instance so any other
						// holder of the reference sees the change.
						if(vTargetValue == null){
							continue;
						}
						// The branch depends on the target value's class: a BZObject target takes
						// an id from whatever the source holds.
						Boolean vIsBZObject = BZObject.class.isAssignableFrom(vTargetValue.getClass());
						if(vIsBZObject){
							Class<?> vSourceValueClass = vSourceValue.getClass();
							// A Long sets one id, a String sets an id list, a filter's BZObject
							// gives its first id, and any other BZObject gives its id plus its id
							// list when it has one.
							if(Long.class.isAssignableFrom(vSourceValueClass)){
								((BZObject)vTargetValue).setID((Long)vSourceValue);
							}else if(String.class.isAssignableFrom(vSourceValueClass)){
								((BZObject)vTargetValue).setIDs((String)vSourceValue);
							}else if(vIsFilters){
								((BZObject)vTargetValue).setID(((BZObject)vSourceValue).getFirstOfIDs());
							}else{
								((BZObject)vTargetValue).setID(((BZObject)vSourceValue).getID());
								if(((BZObject)vSourceValue).hasIDs()){
									((BZObject)vTargetValue).setIDs(((BZObject)vSourceValue).getIDs());
								}
							}
						}else{
							Class<?> vSourceValueClass = vSourceValue.getClass();
							// Calendar and Date values are copied by time into the existing
							// target, which is expected to be of the same kind; any other value
							// replaces the field.
							if(Calendar.class.isAssignableFrom(vSourceValueClass)){
								((Calendar)vTargetValue).setTime(((Calendar)vSourceValue).getTime());
							}else if(Date.class.isAssignableFrom(vSourceValueClass)){
								((Date)vTargetValue).setTime(((Date)vSourceValue).getTime());
							}else{
								setFieldValue(vFieldName, vSourceValue);
							}
						}
					}
				}
				
			}
			// Runs even when no field value was copied.
			copyDetailsFrom(aSource, aContext, aParentName);
		}
	}

	protected void copyDetailsFrom(BZEditable aSource, Context aContext, String aParentName){
	}

	/**
	 * Fills mFields first if it is empty, then marks every editable field as both modified and
	 * user-modified before subclasses mark their details.
	 */
	public void setModified(Context aContext, String aParentName) {
		if(mFields.isEmpty()){
			getEditableFields(aContext, aParentName);
		}
		for(Map.Entry<String, String> entry : mFields.entrySet()) {
			addModifiedField(entry.getKey());
			addUserModifiedField(entry.getKey());
		}
		setDetailsModified(aContext, aParentName);
	}

	public void clearKeyFields(){
		
	}
	
	public void setupButton(Context aContext, ImageView aFieldButton, String aName, BZEditableAdapter aParentAdapter) {
	}

	public boolean getDefaultValuesSetted() {
		return mDefaultValuesSetted;
	}

	public void setDefaultValuesSetted(boolean mDefaultValuesSetted) {
		this.mDefaultValuesSetted = mDefaultValuesSetted;
	}
	
	/**
	 * For each single-object field holding a BZObject with no id yet (id of 0 or less), looks up a
	 * record by conditions from the parent filters, refined for that field, or by an empty
	 * condition when there are no filters. An id of 0 triggers the lookup while an id of 5 is
	 * kept, but setDependendDefaultValues still runs for both.
	 */
	public void setDefaultValuesForEmpty(DatabaseHelper aDatabaseHelper, BZFilters aParentFilters){
		for(Map.Entry<String, String> entry : mFields.entrySet()){
			String vFieldName = entry.getKey();
			Object vValue = getFieldValue(vFieldName);
			if(!isMultiObjectField(vFieldName) && fieldHasDefaultValue(vFieldName) && vValue != null && BZObject.class.isAssignableFrom(vValue.getClass())){
				if(((BZObject)(vValue)).getID() <= 0){
					if(aParentFilters != null){
						((BZObject)(vValue)).findByCondition(aDatabaseHelper,
								improveParentFiltersForField(aDatabaseHelper, vFieldName, aParentFilters)
								.getConditions(aDatabaseHelper.getContext(), false));
					}else{
						((BZObject)(vValue)).findByCondition(aDatabaseHelper,"");
					}
				}
				setDependendDefaultValues(aDatabaseHelper, vFieldName);
			}
		}
	}

	protected void setDependendDefaultValues(DatabaseHelper aDatabaseHelper, String aFieldName){
	}

	/**
	 * Public entry point that delegates to the protected hook; the base hook returns the filters
	 * unchanged.
	 */
	public BZFilters improveParentFiltersForField(DatabaseHelper aDatabaseHelper, String aFieldName, BZFilters aParentFilters){
		return improveParentFilters(aDatabaseHelper, aFieldName, aParentFilters);
	}

	protected BZFilters improveParentFilters(DatabaseHelper aDatabaseHelper, String aFieldName, BZFilters aParentFilters){
		return aParentFilters;
	}

	public boolean fieldHasDefaultValue(String aFieldName) {
		return true;
	}

	protected int getFieldsHelpResourceId(String aParentName){
		return -1;
	}

	/**
	 * Builds an HTML anchor whose href is the help resource string and whose text is the help menu
	 * label; a resource id of 0 or less, the base default of -1 included, gives null.
	 */
	public String getFieldsHelpLink(Context aContext, String aParentName){
		int vHelpResourceId = getFieldsHelpResourceId(aParentName);
		if(vHelpResourceId > 0){
			Resources vRes = aContext.getResources();
			String vHelpLink = "<a href=\'";
			vHelpLink += vRes.getString(vHelpResourceId);
			vHelpLink += "\'> ";
			vHelpLink += vRes.getString(R.string.context_menu_group_help); 
			vHelpLink += " </a>";
			return vHelpLink;
		}else{
			return null;
		}
	}

	public boolean isFieldCompletionable(String aName) {
		return true;
	}

	private long getLastOfIDs(String aTypeIds) {
		long vReturn = -1;
		if(!aTypeIds.isEmpty()) {
			aTypeIds += ",";
			String[] vIdsList = aTypeIds.split(",");
			if (vIdsList.length > 0) {
				vReturn = Long.valueOf(vIdsList[vIdsList.length-1]);
			}
		}
		return vReturn;
	}

	/**
	 * Parses the first id of a comma list, falling back to the second when the first is 0: "5,9"
	 * gives 5 and "0,9" gives 9. An empty string gives -1; a parse failure is printed and leaves
	 * the value as it was.
	 */
	private long getFirstOfIDs(String aTypeIds) {
		long vReturn = -1;
		if(!aTypeIds.isEmpty()) {
			aTypeIds += ",";
			String[] vIdsList = aTypeIds.split(",");
			if (vIdsList.length > 0) {
				try{
					vReturn = Long.valueOf(vIdsList[0]);
				}catch(Exception e){
					e.printStackTrace();
				}
			}
			if (vIdsList.length > 1 && vReturn == 0) {
				try{
					vReturn = Long.valueOf(vIdsList[1]);
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}
		return vReturn;
	}

	/**
	 * Applies filter defaults, then sets the flag that getDefaultValuesSetted reports;
	 * aDatabaseHelper must be non-null because its context is taken.
	 */
	public void setDefaultValues(BZEditableAdapter aParentAdapter, DatabaseHelper aDatabaseHelper, BZFilters aParentFilters){
		setDefaultValuesFromFilters(aParentFilters, aDatabaseHelper.getContext());
		mDefaultValuesSetted = true;
	}
	/**
	 * For each editable field, an active filter is used when there is one, and otherwise the
	 * filter set's default-value entry for that name.
	 */
	private void setDefaultValuesFromFilters(BZFilters aParentFilters, Context aContext) {
		if (aParentFilters != null) {
			for(Map.Entry<String, String> entry : mFields.entrySet()) {
				String vFieldName = entry.getKey();
				BZFilter vFilter = aParentFilters.getFilter(vFieldName);
				if(vFilter == null || !vFilter.getActive()){
					vFilter = aParentFilters.getDefaultValue(vFieldName);
				}
				if(vFilter != null && vFilter.getActive()){
					Object vValue = vFilter.getValue();
					if (vValue != null) {
						Object vField = getFieldValue(vFieldName);
						// Only fields that already hold a value are set: a BZObject field gets an
						// id (a String like "0,12" gives 12 through getFirstOfIDs), and any other
						// field is replaced.
						if(vField != null){
							Boolean vFieldIsBZObject = BZObject.class.isAssignableFrom(vField.getClass());
							Class<?> vValueClass = vValue.getClass();
							if(vFieldIsBZObject){
								if(Long.class.isAssignableFrom(vValueClass)){
									((BZObject) vField).setID((Long) vValue);
								} else if (String.class.isAssignableFrom(vValueClass)) {
									((BZObject) vField).setID(getFirstOfIDs((String) vValue));
								} else {
									((BZObject) vField).setID(((BZObject) vValue).getFirstOfIDs());
								}
							}else{
								setFieldValue(vFieldName, vValue);
							}
						}
						// A user-modified default marks the field once and is then turned back
						// into a plain default, so applying the same filters again does not mark
						// it again.
						if(BZFilter.DEFAULT_VALUE_USER_MODIFIED.equals(vFilter.getCondition())){
							addModifiedField(vFieldName);
							addUserModifiedField(vFieldName);
							vFilter.setCondition(BZFilter.DEFAULT_VALUE);
						}
					}
				}
			}
			// Cкопируем детали
			copyDetailsFrom(aParentFilters, aContext, "");
		}
	}

	/**
	 * One preferences key per runtime class, e.g. a subclass named Foo gives
	 * "settings_object_fields_Foo".
	 */
	public String getFieldPreferencesKey(){
		return "settings_object_fields_" + this.getClass().getSimpleName();
	}
	
	public String getDefaultEditableField() {
		return null;
	}
	
	public void afterViewCreate(BZEditableAdapter aAdapter) {
	}
	
	public void onCreateOptionsMenu(Context aContext, Menu aMmenu, int aGroupId) {
	}
	
	public void onRefreshOptionsMenu(Menu aMenu) {
	}
	
	public boolean onOptionsItemSelected(Activity aContext, MenuItem aItem, BZEditableAdapter aEditableAdapter) {
		return false;
	}
	
	public void afterSelectExistedObjectInEditor(BZEditableAdapter aEditableAdapter, BZFilters aFilters) {
	}
	
	public void activityResult(BZEditableAdapter aParentAdapter, Intent aIntent) {
	}

    /**
     * Base calculator hooks pass their input through unchanged.
     */
    public CharSequence beforeInitializeCalculatorSymbol(DatabaseHelper aDatabaseHelper, String aFieldName, CharSequence aSymbolsForRecord) {
		return aSymbolsForRecord;
    }

    public String beforeApplyCalculatorSymbol(DatabaseHelper aDatabaseHelper, String aFieldName, String aActionText) {
		return aActionText;
    }

    public void afterFieldChanged(BZEditableAdapter aBZEditableAdapter, String aFieldName) {
    }

	public String getAutoCompleteFieldRequiredPermission(String fieldName) {
		return null;
	}

}
