/*
 * Groups shareable SMS tunes by country code. The static loaders read a ShareableSMSTunes XML
 * document from a web address, a file or a raw resource. convertToCountrySMSTunes then builds one
 * CountrySMSTune per country, holding every tune that lists that code, and
 * convertToShareableSMSTunes flattens the groups back into a single shareable list. synchronize
 * compares each country group with the locally stored shared package and sorts the results into
 * caller-supplied collections for adding, removing and backing up. saveChecked stores the checked
 * children of every group.
 */
package bme.service.share;

import android.content.Context;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.DatabaseHelper;
import bme.database.sqlbase.BZEditable;
import bme.database.sqlbase.BZExpandableItems;
import bme.database.sqlbase.BZObject;
import bme.database.sqlobjects.SMSTunes;
import bme.database.xmlbase.CalendarTransform;
import bme.utils.io.BZHTTP;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.List;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.transform.Matcher;
import org.simpleframework.xml.transform.Transform;

public class CountrySMSTunes extends BZExpandableItems {
	
	public static String SHAREABLE_FILENAME = "smstunes.xml";
	public static String SHAREABLE_SHARE_ADDRESS = "http://sync-host.example/share";
	
	public CountrySMSTunes(){
		super();
	}

	/**
	 * Returns the in-memory list filled by add and ignores the helper, filter and ordering, so the
	 * contents come only from conversion, not from a query.
	 */
	@Override
	public List<BZObject> getSimpleObjects(DatabaseHelper dbh, BZEditable SQLEditable, String filter, String ordering) {
		return mObjects;
	}

	@Override
	public int getEmptyDescriptionResourceId() {
		return R.string.content_dialog_import_sms_tunes;
	}

	/**
	 * Returns null if the download throws or the XML cannot be read. The read is non-strict, so
	 * XML elements without matching fields do not fail parsing.
	 */
	private static ShareableSMSTunes loadSMSTunesFromWebAddress(String aWebAddress, String aFileName){
		
		ShareableSMSTunes loaded_sms_tunes = null;

		ByteArrayOutputStream loadedStream = null;

		try {
			loadedStream = BZHTTP.load(aWebAddress, aFileName);
		} catch (IOException e) {
			e.printStackTrace();
		}

		if(loadedStream != null){
			InputStream source = new ByteArrayInputStream(loadedStream.toByteArray());

			Matcher matcher = new Matcher() {
			   public Transform<?> match(@SuppressWarnings("rawtypes") Class valueType) throws Exception {
			       // Only the exact Calendar type is mapped to CalendarTransform, and other types
			       // get default handling.
			       if (valueType == java.util.Calendar.class)
			           return new CalendarTransform();
			       
			       return null;
			   }
			};
			Serializer serializer = new Persister(matcher);

			try {
				loaded_sms_tunes = serializer.read(ShareableSMSTunes.class, source, false);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return loaded_sms_tunes;
	}

	public static ShareableSMSTunes loadSMSTunesFromFile(java.io.File aDir, String aFileName){
		
		ShareableSMSTunes loaded_sms_tunes = null;
		java.io.File file = new java.io.File(aDir, aFileName);
		// A missing file returns null without trying to parse.
		boolean exist = file.exists();
		
		if(exist){
			Matcher matcher = new Matcher() {
			   public Transform<?> match(@SuppressWarnings("rawtypes") Class valueType) throws Exception {
			       if (valueType == java.util.Calendar.class)
			           return new CalendarTransform();
			       
			       return null;
			   }
			};
			Serializer serializer = new Persister(matcher);

			try {
				loaded_sms_tunes = serializer.read(ShareableSMSTunes.class, file, false);
			} catch (Exception e) {
				e.printStackTrace();
				
				loaded_sms_tunes = null;
			}
		}
		
		return loaded_sms_tunes;
	}

	public static ShareableSMSTunes loadFromRawResource(Context ctx, int resourceId){

		ShareableSMSTunes loaded_sms_tunes = null;
		
		InputStream stream = ctx.getResources().openRawResource(resourceId);
		
		if(stream != null){
			Matcher matcher = new Matcher() {
			   public Transform<?> match(@SuppressWarnings("rawtypes") Class valueType) throws Exception {
			       if (valueType == java.util.Calendar.class)
			           return new CalendarTransform();
			       
			       return null;
			   }
			};
			Serializer serializer = new Persister(matcher);

			try {
				// The raw resource is parsed non-strictly, and the finally block closes the stream
				// after the read succeeds or fails.
				loaded_sms_tunes = serializer.read(ShareableSMSTunes.class, stream, false);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					stream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		return loaded_sms_tunes;
	}

	
	public static CountrySMSTunes loadFromWebAddress(String aWebAddress, String aFileName){
		// A failed load passes null through, which yields an empty CountrySMSTunes instead of
		// null.
		ShareableSMSTunes loaded_sms_tunes = loadSMSTunesFromWebAddress(aWebAddress, aFileName);
		
		return convertToCountrySMSTunes(loaded_sms_tunes);
	}

	public static CountrySMSTunes loadFromFile(java.io.File aDir, String aFileName){
		ShareableSMSTunes loaded_sms_tunes = loadSMSTunesFromFile(aDir, aFileName);
		
		return convertToCountrySMSTunes(loaded_sms_tunes);
	}
	
	public static CountrySMSTunes convertToCountrySMSTunes(ShareableSMSTunes loaded_sms_tunes){
		CountrySMSTunes countrySMSTunes = new CountrySMSTunes();
		
		// With null input the result is an empty collection.
		if(loaded_sms_tunes != null){
			List<String> countries;
			CountrySMSTune sms_tune_of_country;
			ShareableSMSTune loaded_sms_tune_item;
			
			for(BZObject bz_object : loaded_sms_tunes.getObjects()){
				loaded_sms_tune_item = (ShareableSMSTune)bz_object;
				
				countries = loaded_sms_tune_item.getCountryCodes(); 

				// A tune with no country codes is left out of every group.
				if (countries != null){
					for(String country : countries){
						// Groups are created on first use of a code. For example, tune A with
						// codes AA and BB and tune B with code AA give group AA holding A and B,
						// and group BB holding A.
						sms_tune_of_country = countrySMSTunes.getObjectByCountryCode(country);
						
						if(sms_tune_of_country == null){
							sms_tune_of_country = new CountrySMSTune(country);
							
							countrySMSTunes.add(sms_tune_of_country);
						}
						
						sms_tune_of_country.add(loaded_sms_tune_item);
					}
				}
			}
		}
		
		return countrySMSTunes;
	}
	
	public ShareableSMSTunes convertToShareableSMSTunes(boolean isBackup, boolean onlyChecked){
		ShareableSMSTunes countrySMSTunes = new ShareableSMSTunes();
		CountrySMSTune sms_tune_of_country;
		
		for(BZObject bz_object : getObjects()){
			sms_tune_of_country = (CountrySMSTune)bz_object;
			
			// For a backup with onlyChecked, each group first runs prepareForBackup, and only
			// checked children are added. A non-backup call adds the children of every group. A
			// tune that belongs to several countries is offered once per group, so the add-unique
			// calls are what keep one copy.
			if(isBackup){
				if(onlyChecked){
					sms_tune_of_country.prepareForBackup(isBackup);
				}
					
				countrySMSTunes.addUniqueAndChecked(sms_tune_of_country.getChildren());
			} else {
				countrySMSTunes.addUnique(sms_tune_of_country.getChildren());

			}
		}
		
		return countrySMSTunes;
	}
	
	public CountrySMSTune getObjectByCountryCode(String countryCode){
		CountrySMSTune countrySMSTune = null;
		
		for(BZObject object : getObjects()){
			countrySMSTune = (CountrySMSTune)object;
			
			// Lookup is a linear scan that returns the first group whose code matches, or null if
			// none does.
			if(countrySMSTune.getCountryCode().equals(countryCode)){
				return countrySMSTune;
			}
		}
	
		return null;
	}
	
	public void synchronize(Context context, CountrySMSTunes smstunesToAdded, CountrySMSTunes smstunesToRemove, CountrySMSTunes smstunesToBackup){

		// The locally stored shared package is loaded once and passed to every group's synchronize
		// call.
		ShareablePackageSMSTunes imported_package = new ShareablePackageSMSTunes(context);
		
		imported_package.selectObjects();
		
		DatabaseHelper dbh = new DatabaseHelper(context);

		SMSTunes tunes = new SMSTunes();
		
		CountrySMSTune item;
		CountrySMSTune tunes_to_add;
		CountrySMSTune tunes_to_remove;
		CountrySMSTune tunes_to_backup;
		try {
		
		for(BZObject bz_object : getObjects()){
			item = (CountrySMSTune) bz_object;
			
			// Fresh collectors are built per country, and only non-empty ones are added to the
			// caller's collections, so a country with no changes appears in none of them.
			tunes_to_add = new CountrySMSTune(item.getCountryCode());
			tunes_to_remove = new CountrySMSTune(item.getCountryCode());
			tunes_to_backup = new CountrySMSTune(item.getCountryCode());

			item.synchronize(imported_package, dbh, tunes, 
					tunes_to_add,
					tunes_to_remove,
					tunes_to_backup);
			
			if (tunes_to_add.getChildren().getCount() > 0){
				smstunesToAdded.add(tunes_to_add);
			}

			if (tunes_to_remove.getChildren().getCount() > 0){
				smstunesToRemove.add(tunes_to_remove);
			}
			
			if (tunes_to_backup.getChildren().getCount() > 0){
				smstunesToBackup.add(tunes_to_backup);
			}
		}
		} finally {
			// The helper is closed even if a group's synchronize throws.
			dbh.close();
		}
	}
	
	public void saveChecked(Context context){
		// One helper serves every group's saveChecked call and is closed even if a save throws.
		DatabaseHelper dbh = new DatabaseHelper(context);
		try {
		
		for(BZObject bz_object : getObjects()){
			((CountrySMSTune) bz_object).getChildren().saveChecked(dbh);
		}
		} finally {
			dbh.close();
		}
	}
}
