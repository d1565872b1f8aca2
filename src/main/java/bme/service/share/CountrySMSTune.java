package bme.service.share;

import bme.database.adapters.DatabaseHelper;
import bme.database.sqlbase.BZExpandableItem;
import bme.database.sqlbase.BZExpandableItems;
import bme.database.sqlbase.BZObject;
import bme.database.sqlobjects.SMSTunes;

import java.util.Locale;

/**
 * Шаблоны SMS одной страны: группа с именем страны, дети - шаблоны из загруженного списка.
 */
public class CountrySMSTune extends BZExpandableItem<ShareableSMSTunes> {

	private String mCountryCode;

	public CountrySMSTune(String countryCode) {
		super();
		mCountryCode = countryCode;
		String countryName = new Locale("", countryCode).getDisplayCountry();
		setName(countryName.isEmpty() ? countryCode : countryName);
	}

	public String getCountryCode() {
		return mCountryCode;
	}

	/**
	 * Дети не читаются из базы, они добавляются при разборе загруженного списка.
	 */
	@Override
	protected String getChildrenCondition(BZExpandableItems dataLevel, String condition) {
		return condition;
	}

	@Override
	protected ShareableSMSTunes instaniateChildren() {
		return new ShareableSMSTunes();
	}

	public void prepareForBackup(boolean onlyChecked) {
		getChildren().prepareForBackup(onlyChecked);
	}

	/**
	 * Сопоставляет шаблоны с локальными и раскладывает их: более новые версии локальных - в
	 * tunesToAdd, прочие с локальным двойником - в tunesToRemove, шаблоны без двойника - в
	 * tunesToBackup.
	 */
	public void synchronize(ShareablePackageSMSTunes shareablePackageSMSTunes, DatabaseHelper db, SMSTunes localSMSTunes,
			CountrySMSTune tunesToAdd, CountrySMSTune tunesToRemove, CountrySMSTune tunesToBackup) {
		for (BZObject object : getChildren().getObjects()) {
			ShareableSMSTune shareableSMSTune = (ShareableSMSTune) object;
			shareableSMSTune.synchronize(shareablePackageSMSTunes, db, localSMSTunes);

			if (shareableSMSTune.getLocalSMSTune() == null) {
				tunesToBackup.add(shareableSMSTune);
			} else if (shareableSMSTune.isUpdated()) {
				tunesToAdd.add(shareableSMSTune);
			} else {
				tunesToRemove.add(shareableSMSTune);
			}
		}
	}
}
