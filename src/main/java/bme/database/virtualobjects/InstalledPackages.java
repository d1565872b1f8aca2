/*
 * Builds an in-memory cursor of installed apps from the PackageManager rather than from a database
 * table, with each row holding a sequence ID, the package name as code and the app label as name.
 * getCursor takes an optional filter from the key text and hands off to setCursor. setCursor picks
 * the apps to list, and addCursorRow decides for each app whether it gets a row. Checked state
 * goes in and out as comma-joined package names. List items show the package name and the app
 * icon.
 */
package bme.database.virtualobjects;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.BZObjectsAdapter;
import bme.database.adapters.DatabaseHelper;
import bme.database.sqlbase.BZCodedObjects;
import bme.database.sqlbase.BZEditable;
import bme.database.sqlbase.BZNamedObject;
import bme.database.sqlbase.BZObject;
import bme.ui.view.IconTextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class InstalledPackages extends BZCodedObjects {

	/**
	 * Column order must match the row arrays built in addCursorRow: sequence ID, package name,
	 * label.
	 */
	public static String[] getColumns() {
		return new String[] {
				"InstalledPackages_ID",
				"InstalledPackages_Code",
				"InstalledPackages_Name"
		};
	}

	/**
	 * Adds a row when one of three cases holds. If selectedKeys is non-null, keyStr must be one of
	 * its comma-separated entries; padding both sides with commas stops "com.a" from matching
	 * inside "com.ab". For example, ",com.a,com.b," contains ",com.b,". Otherwise, if a filter is
	 * set, it does a case-sensitive substring test on package name or label. With neither, every
	 * app is added. Returns selectedKeysStr with keyStr appended whenever a row was added, so
	 * callers must keep the returned string.
	 */
	public static String addCursorRow(MatrixCursor cursor, String selectedKeysStr, long longObjectID, String keyStr, String str, String selectedKeys, String parFilter) {
		if (selectedKeys != null) {
			if ((","+selectedKeys+",").contains(","+keyStr+",")) {
				cursor.addRow(new Object[]{longObjectID, keyStr, str});
				// Adds a separator only after the first key, so the result has no leading comma.
				if (!selectedKeysStr.isEmpty()) {
					selectedKeysStr += ",";
				}
				selectedKeysStr += keyStr;
			}
		} else {
			if (parFilter != null) {
				if (keyStr.contains(parFilter) || str.contains(parFilter)){
					cursor.addRow(new Object[]{longObjectID, keyStr, str});
					if (!selectedKeysStr.isEmpty()) {
						selectedKeysStr += ",";
					}
					selectedKeysStr += keyStr;
				}
			} else {
				cursor.addRow(new Object[]{longObjectID, keyStr, str});
				if (!selectedKeysStr.isEmpty()) {
					selectedKeysStr += ",";
				}
				selectedKeysStr += keyStr;
			}
		}
		return selectedKeysStr;
	}

	/**
	 * With non-empty selectedKeys, looks up each listed package in the given order and prints and
	 * skips names that are not installed. Otherwise it lists all installed apps sorted by label.
	 */
	public static String setCursor(MatrixCursor cursor, Context context, String selectedKeys, String parFilter) {
		final PackageManager pm;
		pm = context.getPackageManager();
		List<ApplicationInfo> appList;
		if (selectedKeys != null && !selectedKeys.isEmpty()) {
			appList = new ArrayList<>();
			for (String key : selectedKeys.split(",")) {
				try {
					appList.add(pm.getApplicationInfo(key, 0));
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
			}
		} else {
			appList = pm.getInstalledApplications(0);
			// Labels are compared with String.compareTo, so the order is case-sensitive.
			Collections.sort(appList, new Comparator<ApplicationInfo>() {
				@Override
				public int compare(ApplicationInfo o1, ApplicationInfo o2) {
					return o1.loadLabel(pm).toString().compareTo(o2.loadLabel(pm).toString());
				}
			});
		}
		String selectedKeysStr = "";
		// The ID counts every app examined, not only those added. With a filter, a match on the
		// third app gets ID 3, so IDs can have gaps and depend on the current app list.
		long longObjectID = 1;
		for(ApplicationInfo info : appList) {
			String keyStr = info.packageName.toString();
			String str = info.loadLabel(pm).toString();
			selectedKeysStr = InstalledPackages.addCursorRow(cursor, selectedKeysStr, longObjectID, keyStr, str, selectedKeys, parFilter);
			longObjectID++;
		}
		return selectedKeysStr;
	}

	@Override
	protected Cursor getCursor(DatabaseHelper parDatabaseHelper, String parSelectedKeys, String [] parSelectArgs) { // Call to get cursor data object

		final String[] fsCols;
		fsCols = getColumns();

		// A filter text may be passed wrapped in '%' signs
		Pattern pattern = Pattern.compile("%(.*?)%");

		String parFilter = null;
		Matcher matcher = pattern.matcher(parSelectedKeys);
		if (matcher.find()) {
				parFilter = matcher.group(1);
		}

		MatrixCursor objectsCursor = new MatrixCursor(fsCols);
		// Passes null keys, so the key text never restricts the list to named packages here.
		setCursor(objectsCursor, parDatabaseHelper.getContext(), null, parFilter);
		return objectsCursor;
	}

	@Override
	protected void closeDatabase(DatabaseHelper parDatabaseHelper) {

	}

	@Override
	protected String getTableAliasForField(String parFieldCode) {
		return "";
	}

	@Override
	protected String getSelectQuery(DatabaseHelper parDatabaseHelper, BZEditable parObjects, String parFilter, String parOrder) {
			if (parOrder != null) {
				return "SELECT * from InstalledPackages " + parOrder;
			} else	{
				return "SELECT * from InstalledPackages ";
			}
	}

	@Override
	public int getTitleId() {
		return R.string.bz_exchangeable_tables;
	}

	public InstalledPackages() {
		super();
		setTableName("InstalledPackages");
	}

	/**
	 * The cast requires list objects to be InstalledPackage. The icon is looked up by package name
	 * only when the layout has an item_icon view. If the package is gone, the error is printed and
	 * the image is left as it was.
	 */
	@Override
	public void setupListViewItem(BZObjectsAdapter poAdapter, int position, View view, int resource, BZNamedObject object) {
		super.setupListViewItem(poAdapter, position, view, resource, object);
		InstalledPackage ip = (InstalledPackage) object;
		IconTextView tv = (IconTextView) view.findViewById(R.id.item_code);
		tv.setText(ip.getCode());
		ImageView iv = (ImageView) view.findViewById(R.id.item_icon);
		if (iv != null) {
			PackageManager pm = poAdapter.getContext().getPackageManager();
			try {
				Drawable d = pm.getApplicationIcon(ip.getCode());
				iv.setImageDrawable(d);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public boolean isReadOnly() {
		return true;
	}

	@Override
	public int getListViewItemResource() {
		return R.layout.installedpackage_item;
	}

	/**
	 * Matches by code, that is by package name, so a selection stays tied to a package rather than
	 * to the position-based ID from setCursor. Unknown codes are skipped.
	 */
	@Override
	public void setCheckedIDs(String parCheckedIDs) {
		for (String id : parCheckedIDs.split(",")) {
			BZObject o = getObjectByCode(id);
			if (o != null) {
				o.setChecked(true);
			}
		}
	}

	/**
	 * The inverse of setCheckedIDs: the package names of checked objects, comma-joined in list
	 * order.
	 */
	@Override
	public String getCheckedIDs() {
		StringBuilder idsBuilder = new StringBuilder();
		for (BZObject object : mObjects) {
			if (object.getChecked()) {
				if (idsBuilder.length() > 0) {
					idsBuilder.append(",");
				}
				idsBuilder.append(((InstalledPackage) object).getCode());
			}
		}
		return idsBuilder.toString();
	}
}
