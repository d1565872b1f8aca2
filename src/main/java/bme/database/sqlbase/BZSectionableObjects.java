/*
 * Groups sectionable objects under section headers. While results load, addSection inserts one
 * BZSection entry the first time each positive section ID appears, tracking the IDs already seen
 * in mSections. mSections is reset before each load. When list or group rows are bound, the
 * section caption shows only on the first row of each run of rows that share a section ID.
 */
package bme.database.sqlbase;

import android.content.Context;
import android.view.View;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.BZExpandableListAdapter;
import bme.database.adapters.BZObjectsAdapter;
import bme.database.cursor.BZCursorColumnsIndexes;
import bme.database.cursor.BZSectionableObjectIndexes;
import bme.database.sqlflexible.BZSection;
import bme.ui.view.BZAppColors;
import bme.ui.view.IconTextView;

import java.util.ArrayList;

public class BZSectionableObjects extends BZIconObjects {

	/**
	 * Section IDs that already got a header row during the current load.
	 */
	private ArrayList<Long> mSections;

	public BZSectionableObjects() {
		super();
		mSections = new ArrayList<Long>();
	}
	
	public BZSectionableObjects(String aTableName) {
		super(aTableName);
		mSections = new ArrayList<Long>();
	}
	
	// граница работы с провайдером БД

	@Override
	protected BZCursorColumnsIndexes getColumnsIndexesInstance() {
		return new BZSectionableObjectIndexes();
	}
	
	/**
	 * For rows at positions 0 to 2 with section IDs 5, 5 and 8, the caption shows on rows 0 and 2
	 * and is hidden on row 1. Layouts without item_section_name are left untouched, and
	 * aDoIndentSection is not used.
	 */
	public void setupSectionView(Context context, View aView, int aPosition, BZNamedObject aNamedObject,boolean aDoIndentSection) {
		IconTextView sectionNameView = (IconTextView) aView.findViewById(R.id.item_section_name);
		if (sectionNameView!=null) {
			BZSectionableObject curItem = (BZSectionableObject)aNamedObject;
			if (curItem.getSectionId()>0) {
				// Compares with the row above through getObject(aPosition-1), so the caption logic
				// depends on the list order matching the adapter positions.
				BZSectionableObject prevItem = (aPosition>0)?(BZSectionableObject)this.getObject(aPosition-1):null;
				if ((prevItem==null) || (prevItem.getSectionId()!=curItem.getSectionId())) {
					sectionNameView.setText(curItem.formatSectionName(context)); 
					sectionNameView.setTextColor(BZAppColors.SECTION_CAPTION_COLOR);
					sectionNameView.setVisibility(View.VISIBLE);
				} else {
					sectionNameView.setVisibility(View.GONE);
				}
			} else { // Без раздела
				sectionNameView.setVisibility(View.GONE);
			}
		}
	}
	
	@Override
	public void setupListViewItem(BZObjectsAdapter anAdapter, int aColor, View aView, int aPosition, BZNamedObject aNamedObject) {
		super.setupListViewItem(anAdapter, aColor, aView, aPosition, aNamedObject);
		setupSectionView(anAdapter.getContext(), aView, aPosition, aNamedObject, true);
	}

	@Override
	public void setupGroupViewItem(BZExpandableListAdapter anAdapter, int aColor, View aView, BZNamedObject aNamedObject,
			int aPosition) {
		super.setupGroupViewItem(anAdapter, aColor, aView, aNamedObject, aPosition);
		setupSectionView(anAdapter.getContext(), aView, aPosition, aNamedObject, false);
	}

	@Override
	protected void beforeGetObjectsFromResultSet() {
		// Раздел может повторяться в разных фильтрах (типах), следует вывести его только 1 раз.
		super.beforeGetObjectsFromResultSet();
		// Clearing here limits deduplication to one load, so a reload inserts the headers again.
		mSections.clear();
	}

	@Override
	protected void addSection(ArrayList<BZObject> result, BZObject curObj) {
		BZSectionableObject lCurObj = (BZSectionableObject)curObj;
		long lSectionId = lCurObj.getSectionId();	
		// Objects with no section (ID 0 or below) add no header row.
		if (lSectionId>0) {
			// The long is autoboxed, and ArrayList.contains compares with equals, so equal IDs
			// match by value.
			if (!mSections.contains(lSectionId)) {
				// The header is built from the object's own cached section name, ID and color.
				BZSection lSection = new BZSection();
				lSection.setName(lCurObj.getSectionName());
				lSection.setID(lCurObj.getSectionId());
				lSection.setIconColor(lCurObj.getSectionColor());
				result.add(lSection);
				mSections.add(lSectionId);
			}
		}
	}
	
}
