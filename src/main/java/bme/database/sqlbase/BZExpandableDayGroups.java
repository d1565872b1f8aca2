package bme.database.sqlbase;

import android.content.Context;
import android.text.format.DateUtils;

import bme.database.adapters.DatabaseHelper;

import java.text.ParseException;
import java.util.Date;

/**
 * Groups the rows of a list by day. The table name is "<Children>Days" without the plural "s"
 * (EventDays, ActionDays, EnvelopeDays, ConnectedTransactionDays): the children's query returns
 * the day (yyyyMMdd) as <table>_ID and <table>_Name, and the children are the list named by the
 * table name without "Days" plus "s" (Events, Actions, ...).
 */
public abstract class BZExpandableDayGroups extends BZExpandableGroups {

	private static final String[] CHILDREN_PACKAGES = new String[] {
			"bme.database.sqlobjects.", "bme.database.sqlexchange." };

	public BZExpandableDayGroups(String tableName) {
		super(tableName);
	}

	/**
	 * The children list, e.g. Events for EventDays, looked up in the packages of the lists.
	 */
	protected BZNamedObjects instaniateDayChildren() {
		String childrenName = mTableName.substring(0, mTableName.length() - "Days".length()).concat("s");
		for (String packageName : CHILDREN_PACKAGES) {
			try {
				return (BZNamedObjects) Class.forName(packageName.concat(childrenName)).newInstance();
			} catch (ClassNotFoundException ignored) {
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * The groups are day rows of this list and not instances of a class named after it.
	 */
	@Override
	public BZObject createObject() {
		return new DayGroup();
	}

	@Override
	public BZObject createObject(boolean loadChildren) {
		return new DayGroup();
	}

	/**
	 * One day. It is an inner class: javac sets the outer instance before the super constructor
	 * runs, so instaniateChildren, called from that constructor, can ask the outer list.
	 */
	public class DayGroup extends BZExpandableGroup<BZNamedObjects> {

		public DayGroup() {
			super(BZExpandableDayGroups.this.mTableName);
		}

		@Override
		protected BZNamedObjects instaniateChildren() {
			return instaniateDayChildren();
		}

		/**
		 * The name holds the day in the database date format. If it cannot be parsed, the current
		 * date is shown.
		 */
		@Override
		protected String getLongName(Context context, DatabaseHelper databaseHelper, BZExpandableItems parent, int mode) {
			Date date;
			try {
				date = databaseHelper.getDatabaseDateFormat().parse(getName());
			} catch (ParseException e) {
				e.printStackTrace();
				date = new Date();
			}
			return DateUtils.formatDateTime(context, date.getTime(),
					DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE
							| DateUtils.FORMAT_ABBREV_WEEKDAY);
		}
	}
}
