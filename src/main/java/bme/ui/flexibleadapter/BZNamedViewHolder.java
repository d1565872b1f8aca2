/*
 * Abstract base for list rows that show a name, a summary and a flip view on top of the SQL-driven
 * binding it inherits. Only the three-argument constructor looks these views up, and every row
 * built from it tells its parent adapter about clicks.
 */
package bme.ui.flexibleadapter;

import android.view.View;

import biz.velrilix.budgetlib.R;

import bme.ui.view.IconTextView;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flipview.FlipView;

public abstract class BZNamedViewHolder extends BZSQLBindableViewHolder
{
	public IconTextView mName;
	public IconTextView mSummary;
	public FlipView mFlipView;

	/**
	 * This constructor does not look up mName, mSummary or mFlipView, so they stay null for rows
	 * built through it.
	 */
	public BZNamedViewHolder(View view, FlexibleAdapter adapter)
	{
		super(view, adapter);
	}
	
	public BZNamedViewHolder(View view, FlexibleAdapter adapter, boolean stickyHeader)
	{
		super(view, adapter, stickyHeader);
		mName = (IconTextView)view.findViewById(R.id.item_name);
		mSummary = (IconTextView)view.findViewById(R.id.item_summary);
		mFlipView = (FlipView)view.findViewById(R.id.item_flip_view);
	}

	@Override
	protected boolean shouldNotifyParentOnClick()
	{
		return true;
	}
}
