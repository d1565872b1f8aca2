package bme.database.sqlflexible;

import bme.database.sqlbase.BZNamedObjects;
import bme.database.sqlbase.BZObject;

import java.util.Hashtable;

/**
 * Список об'єктів які на верхньому рівні можуть мати згорнуті або розгорнуті дочірні елементи
 */
public class BZExpandableHeaders extends BZNamedObjects {
	/**
	 * Expanded state per object ID. It is cleared before each reload, filled from the current
	 * objects, then read back so collapsed headers stay collapsed after a refresh.
	 */
	private Hashtable<Long, Boolean> mExpandedState = new Hashtable<Long, Boolean>();


	public BZExpandableHeaders(){
		super();
	}

	public BZExpandableHeaders(String iTableAlias){
		super(iTableAlias);
	}

	/**
	 * Очистка книги зі станами об'єктів, перед тим як заповнити список даними з бази даних
	 */
	@Override
	protected void clearObjectsStatesBeforeSelect() {
		super.clearObjectsStatesBeforeSelect();
		// This must run before the save step, or states from an earlier reload would remain.
		mExpandedState.clear();
	}

	/**
	 * Заповнення книги зі станами об'єктів
	 *
	 * @param object Об'єкт, стан у рядку бази даних якого потрібно зберегти
	 */
	@Override
	protected void saveObjectStatesBeforeSelect(BZObject object) {
		super.saveObjectStatesBeforeSelect(object);
		// The object decides what to record. BZExpandableHeader stores only collapsed entries.
		object.saveObjectStatesBeforeSelect(mExpandedState);
	}


	/**
	 * Відновлення стану об'єкту після заповнення списку з бази даних
	 *
	 * @param object Об'єкт, стан у рядку бази даних якого потрібно відновити
	 */
	@Override
	protected void restoreObjectStatesAfterSelect(BZObject object) {
		super.restoreObjectStatesAfterSelect(object);
		object.restoreObjectStatesAfterSelect(mExpandedState);
	}
}
