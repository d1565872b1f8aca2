package bme.database.sqlflexible;

import bme.database.sqlbase.BZNamedObject;

import eu.davidea.flexibleadapter.items.IExpandable;
import eu.davidea.flexibleadapter.items.IHeader;

import java.util.Hashtable;
import java.util.List;

/**
 * Заголовок списку, який можна згорнути або розгорнути
 */
public class BZExpandableHeader extends BZNamedObject implements IExpandable, IHeader {

	//Init an expanded state flag
	private boolean mExpanded = true;

	public BZExpandableHeader(){
		super();
	}

	/**
	 * Overridden, can return null. Return the subItems list always if you show this Header also
	 * when the list is collapsed.
	 *
	 * @return a List of IFlexible of this Header's children
	 */
	@Override
	public List getSubItems() {
		return null;
	}

	/**
	 * @return true if the item is currently expanded, false otherwise
	 */
	@Override
	public boolean isExpanded() {
		return mExpanded;
	}

	/**
	 * Set to true when this item is expanded, false otherwise
	 *
	 * @param expanded Стан розгортання
	 */
	@Override
	public void setExpanded(boolean expanded) {
		mExpanded = expanded;
	}

	/**
	 * Збереження стану згорнутого запису
	 */
	@Override
	protected void saveObjectStatesBeforeSelect(Hashtable<Long, Boolean> ObjectStates) {
		// Only collapsed headers are recorded. A missing ID therefore means expanded, which is why
		// the restore step below falls back to true.
		if (!isExpanded()){
			ObjectStates.put(getID(), isExpanded());
		}
	}

	/**
	 * Відновлення стану розгортання запису
	 */
	@Override
	protected void restoreObjectStatesAfterSelect(Hashtable<Long, Boolean> ObjectStates) {
		Boolean expanded = ObjectStates.get(getID());
		if (expanded == null) {
			setExpanded(true);
		} else {
			setExpanded(expanded);
		}
	}

	/**
	 * @return The maximum level expanded in cascade
	 */
	@Override
	public int getExpansionLevel() {
		// Expansion reaches one level down only.
		return 1;
	}
}
