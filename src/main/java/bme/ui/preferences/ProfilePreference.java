/*
 * Base for preferences whose values are fields of the active Profile record in the database rather
 * than preference entries. Each instance owns a DatabaseHelper and finds the active profile
 * through the hosting SettingsActivity, caching it there, or loads it from the database when there
 * is none. It reads and writes the field named by the preference key and saves only that key. At
 * construction it asks the profile whether the key is unavailable or semi-unavailable for the
 * current package id; if so, it sets a lock icon that opens ToProDialog when tapped.
 */
package bme.ui.preferences;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.ImageView;

import biz.velrilix.budgetlib.R;
import biz.velrilix.budgetlib.SettingsActivity;

import bme.activity.dialogs.ToProDialog;
import bme.database.adapters.DatabaseHelper;
import bme.database.sqlbase.BZNamedObject;
import bme.database.sqlobjects.Profile;
import bme.ui.view.BZAppColors;
import bme.utils.android.BZTheme;
import bme.utils.io.BZProfiles;

import java.util.ArrayList;
import java.util.Calendar;

public class ProfilePreference extends Preference {

	private DatabaseHelper mDatabaseHelper;
	/**
	 * Both flags are read once at construction; if both are true, the open-lock icon is set last
	 * and wins.
	 */
	private boolean mIsUnavailableField;
	private boolean mIsSemiUnavailableField;
	/**
	 * Lazily built list holding only this preference's key; it is passed to every save so that
	 * only that field is written.
	 */
	private ArrayList<String> mModifiedFields;


	
	public ProfilePreference(Context context, AttributeSet attrs,int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		initialize();
	}

	public ProfilePreference(Context context, AttributeSet attrs,int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initialize();
	}

	public ProfilePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	public ProfilePreference(Context context) {
		super(context);
		initialize();
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return a.getInt(index, 0);
	}
	
	@Override
	public void onBindViewHolder(PreferenceViewHolder view) {
		super.onBindViewHolder(view);
		// Only flagged fields turn the icon into a clickable button; other rows keep the default
		// icon.
		if(mIsUnavailableField || mIsSemiUnavailableField){
            ImageView imageView = (ImageView) view.findViewById(android.R.id.icon);
            if(imageView!=null){
            	// Gives the icon touch feedback because it now acts as a button.
            	imageView.setBackgroundResource(BZAppColors.SELECTABLE_ITEM_BACKGROUND);
            	imageView.setClickable(true);
            	imageView.setOnClickListener(new View.OnClickListener() {					
					@Override
					public void onClick(View v) {
						ToProDialog.show(getContext());
					}
				});
            }
		}
	}

	private void initialize(){
		// Runs from every constructor, before the subclass initialize methods, so those can
		// already use the helper and the active profile.
		mDatabaseHelper = new DatabaseHelper(getContext());
		int packageId = BZProfiles.getPackageId(getContext());
		Profile activeProfile = getActiveProfile();
		mIsUnavailableField = activeProfile.isUnavailableField(packageId,getKey());
		mIsSemiUnavailableField = activeProfile.isSemiUnavailableField(packageId,getKey());
		if(mIsUnavailableField){
			setIcon(BZTheme.getResourceId(getContext(),R.attr.ic_action_lock_outline,R.drawable.ic_action_lock_outline));				
		}
		if(mIsSemiUnavailableField){
			setIcon(BZTheme.getResourceId(getContext(),R.attr.ic_action_lock_open,R.drawable.ic_action_lock_open));				
		}
	}

	protected SettingsActivity getSettingsActivity(){
		Context context = getContext();
		SettingsActivity sa = null;
		// Preference contexts are often a ContextThemeWrapper, so one level of unwrapping is
		// tried; a wrapper whose base context is not a SettingsActivity yields null.
		if(context instanceof ContextThemeWrapper){
			context = ((ContextThemeWrapper)context).getBaseContext();
			if(context instanceof SettingsActivity){
				sa = (SettingsActivity)context;
			}
		}else if(context instanceof SettingsActivity){
			sa = (SettingsActivity)context;
		}
		return sa;
	}

	protected Profile instaniateActiveProfile(){
		return BZProfiles.getActiveProfile(mDatabaseHelper);
	}

	protected Profile getActiveProfile(){
		SettingsActivity sa = getSettingsActivity();
		// Without a SettingsActivity, each call loads the profile afresh from the database, so
		// separate calls don't share one object.
		if(sa==null){//if not found settings activity
			return instaniateActiveProfile();//load active profile from db
		}else{			//else get active profile of settings activity
			Profile activeProfile = sa.getActiveProfile();
			// The first preference that finds no profile loads it and stores it on the activity,
			// so later reads and saves work on that same object.
			if(activeProfile==null){// if profile is null	
				activeProfile = instaniateActiveProfile();	//load profile from db
				sa.setActiveProfile(activeProfile);		//set to settings
			}
			return activeProfile;
		}
	}

	protected boolean getProfileBoolean(Boolean defaultValue){
		Boolean value = (Boolean) getActiveProfile().getFieldValue(getKey());
		// A null field gives the caller's default, for example false when false is passed; a
		// non-Boolean value throws ClassCastException.
		return (value!=null)?value:defaultValue;
	}

	protected String getProfileString(){
		String value = (String) getActiveProfile().getFieldValue(getKey());
		return (value!=null)?value:"";
	}

	protected BZNamedObject getProfileObject(Integer defaultValue){
		// Returns the field as it is, possibly null; defaultValue is not used.
		return (BZNamedObject) getActiveProfile().getFieldValue(getKey());
	}
	
	protected Calendar getProfileCalendar(){
		Calendar value = (Calendar) getActiveProfile().getFieldValue(getKey());
		// A missing field yields a new Calendar set to the current date and time on each call.
		return (value!=null)?value:Calendar.getInstance();
	}

	private ArrayList<String> getModifiedFields(){
		if(mModifiedFields==null){
			mModifiedFields = new ArrayList<String>();
			mModifiedFields.add(getKey());
		}
		return mModifiedFields;
	}
	
	protected void setProfileBoolean(boolean value) {
		Profile activeProfile = getActiveProfile();
		activeProfile.setFieldValue(getKey(), value);
		activeProfile.save(mDatabaseHelper,getModifiedFields());
    }

	protected void setProfileString(String value) {
		Profile activeProfile = getActiveProfile();
		activeProfile.setFieldValue(getKey(), value);
		activeProfile.save(mDatabaseHelper,getModifiedFields());
    }

	/**
	 * For subclasses that changed a field object directly; it writes only this key's field.
	 */
	protected void saveProfile() {
		getActiveProfile().save(mDatabaseHelper,getModifiedFields());
    }
	
	protected DatabaseHelper getDatabaseHelper() {
		return mDatabaseHelper;
	}

	@Override
	protected boolean shouldPersist(){
		// Returns true whether or not the persistent attribute or a key is set, so the framework's
		// persist and getPersisted helpers are never skipped for these preferences.
		return true;
	}
}
