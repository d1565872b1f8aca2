package bme.database.sqlexchange;

import biz.velrilix.budgetlib.R;

import bme.database.sqlbase.BZNamedObjects;

/**
 * List of scopes, shown when a scope of a node is picked.
 */
public class Scopes extends BZNamedObjects {

	public Scopes() {
		super();
		setTableName("Scopes");
	}

	@Override
	public int getTitleId() {
		return R.string.bz_scopes;
	}
}
