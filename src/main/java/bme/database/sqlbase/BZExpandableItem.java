/*
 * Abstract base for list rows that own a collection of child objects, created by the subclass
 * factory when the item is constructed. Children arrive in one of two ways: a query run by
 * selectChildren or getChildrenCount, or row by row from a joined cursor through
 * addChildFromResultSet, which reuses already hashed children and either nests deeper rows or
 * keeps "flat" children beside their owner. Checked totals are recomputed from the children on
 * every bind, and bindViewHolder wires click, long-click, expand and flip handlers that report
 * check changes to a BZFlexibleExpandableAdapter and refresh parent rows.
 */
package bme.database.sqlbase;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.BZFlexibleAdapter;
import bme.database.adapters.BZFlexibleExpandableAdapter;
import bme.database.adapters.DatabaseHelper;
import bme.database.filter.BZFilters;
import bme.database.reporttotals.ExpandableReportTotals;
import bme.database.sqlflexible.BZExpandableHeader;
import bme.ui.flexibleadapter.BZExpandableViewHolder;
import bme.ui.preferences.BZAppPreferences;
import bme.ui.view.BZAppColors;
import bme.ui.view.IconTextView;
import bme.utils.android.BZTheme;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.Payload;
import eu.davidea.flexibleadapter.items.IFlexible;

import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 *
 * The Class BZExpandableItem
 *
 * @param <ChildrensClass> the type of the children collection
 *
 * BZExpandableItem is the base class for objects derived from BZExpandableHeader
 * which can have children. The FlexibleAdapter serves
 * as container for the list of these objects.
 *
 */
public abstract class BZExpandableItem<ChildrensClass extends BZNamedObjects> extends BZExpandableHeader
{
	/**
	 * The Interface onSelectChildrenListener.
	 */
	public interface onSelectChildrenListener
	{
			/**
			 * Select children.
			 *
			 * @param item the item
			 */
			void selectChildren(BZExpandableItem item);
	}
	/**
	 * Both factories are overridable methods called from this constructor, so subclass overrides
	 * run before the subclass's own field initializers and must not depend on them; with the
	 * default instaniateTotals the totals stay null.
	 */
	public BZExpandableItem()
	{
		this.mChildren = this.instaniateChildren();
		this.mCheckedTotals = this.instaniateTotals();
		this.mFlatChildrenIds = new ArrayList<Long>();

	}
	public ChildrensClass getChildren()
	{
		return this.mChildren;
	}
	/**
	 * When the children are themselves a BZExpandableItems, they take the children's mode and
	 * master id from the current data level before loading. Each loaded child gets this item as
	 * its expandable parent.
	 */
	public void selectChildren(DatabaseHelper dbh, BZExpandableItems dataLevel, BZFilters filters, String sort, String condition)
	{
		if(BZExpandableItems.class.isAssignableFrom(mChildren.getClass()) )
		{
			((BZExpandableItems) this.mChildren).setMode(dataLevel.getChildrensMode());
			((BZExpandableItems) this.mChildren).setMasterId(dataLevel.getMasterId());
		}
		this.mChildren.getSimpleObjects(dbh, filters, sort, getChildrenCondition(dataLevel,condition));
		for (BZObject bo : this.mChildren.getObjects())
		{
			bo.setExpandableParent(this);
		}
	}
	/**
	 * Lazy variant of selectChildren: the query runs only while the collection is empty, so a
	 * count of zero triggers the load again on each call, while a non-empty collection is returned
	 * as is.
	 */
	public int getChildrenCount(DatabaseHelper dbh, BZExpandableItems dataLevel, BZFilters filters, String sort, String condition)
	{
		if(this.mChildren.getCount()==0)
		{
			if(BZExpandableItems.class.isAssignableFrom(mChildren.getClass()) )
			{
				((BZExpandableItems) this.mChildren).setMode(dataLevel.getChildrensMode());
				((BZExpandableItems) this.mChildren).setMasterId(dataLevel.getMasterId());
			}
			this.mChildren.getSimpleObjects(dbh, filters, sort, getChildrenCondition(dataLevel,condition));
			for (BZObject bo : this.mChildren.getObjects())
			{
				bo.setExpandableParent(this);
			}
		}
		return this.mChildren.getCount();
	}
	/**
	 * Builds the SQL condition that restricts the child query to this item, given the current
	 * level and the caller's condition.
	 */
	protected abstract String getChildrenCondition(BZExpandableItems dataLevel, String condition);
	protected abstract ChildrensClass instaniateChildren();
	/*
	 * Call the base implementation storing the object itself, then store its children.
	 */
	@Override
	public void saveToFile(Context ctx, DatabaseHelper dbh, BZObjectMappingListener mapping,
			PrintWriter fileWriter, boolean isXml, DecimalFormat df)
	{
		super.saveToFile(ctx, dbh, mapping, fileWriter, isXml, df);
		// Children are written after the item itself, and only when there is at least one.
		if(mChildren.getCount() > 0)
		{
			mChildren.saveToFile(ctx, dbh, fileWriter, isXml);
		}
	}
	public void add(BZObject bzObject)
	{
		// The parent link is set here as in selectChildren, so children added one by one are
		// treated the same as loaded ones.
		mChildren.add(bzObject);
		bzObject.setExpandableParent(this);
	}
	/**
	 * getCheckedOrChildrenChecked overrides the base
	 * implementation to return true when either the object or it children is checked
	 *
	 * @return   true if this object or any of its children is checked
	 */
	@Override
	public boolean getCheckedOrChildrenChecked()
	{
		return super.getCheckedOrChildrenChecked() || mChildren.getCheckedCount() > 0;
	}
	/**
	 * With three children of which two are checked or hold checked descendants, the count ends at
	 * 2 after the reset, and evaluateChildTotals is called once for each of those two. Nothing
	 * happens when the subclass supplies no totals object.
	 */
	public void evaluateCheckedValues()
	{
		if(this.mCheckedTotals != null)
		{
			// reset the checked totals and evaluate the children, which are checked or have children,
			// which are checked
			this.mCheckedTotals.init();
			ChildrensClass objects = this.getChildren();
			for(BZObject bzObject : objects.getObjects())
			{
				if(bzObject.getCheckedOrChildrenChecked() )
				{
					// update checked count
					this.mCheckedTotals.mCount++;
					evaluateChildTotals(objects, bzObject, this.mCheckedTotals);
				}
			}
		}
	}
	// to override
	protected double evaluateChildTotals(ChildrensClass bzObjects, BZObject bzObject, ExpandableReportTotals totals)
	{
		return 1.0;
	}
	/**
	 * Gets the checked sums.
	 *
	 * @return the checked sums
	 */
	public  ExpandableReportTotals getCheckedTotals()
	{
		return this.mCheckedTotals;
	}
	/**
	 * A null result turns off checked totals, since evaluateCheckedValues skips its work when
	 * mCheckedTotals is null.
	 */
	protected ExpandableReportTotals instaniateTotals()
	{
		return null;
	}
	/**
	 * Two items are equal only when they have the same runtime class, the same id and the same
	 * children class, and, for BZExpandableItems children, the same children mode, so one record
	 * shown under two branch modes counts as two items.
	 */
	@Override
	public boolean equals(Object obj)
	{
		boolean retVal = (getClass() == obj.getClass());
		if(retVal)
		{
			retVal = getID() == ((BZObject)obj).getID();
		}
		if(retVal)
		{
			retVal = mChildren.getClass() == ((BZExpandableItem)obj).mChildren.getClass();
		}
		if(retVal && BZExpandableItems.class.isAssignableFrom(mChildren.getClass()))
		{
			retVal = ((BZExpandableItems)mChildren).getMode() == ((BZExpandableItems) (((BZExpandableItem)obj).getChildren())).getMode();
		}

		return retVal;
	}
	@Override
	public List getSubItems()
	{
		// Null when the item has no children collection; otherwise the children's object list.
		List retVal = null;
		if(mChildren!=null)
		{
			retVal = mChildren.getObjects();
		}
		return retVal;
	}

	/**
	 * Handles one cursor row of a joined tree query. A row whose child is already in the hash
	 * index reuses it, so several rows for one child build one object. For example, the first row
	 * for a child creates, adds, links and hashes it with isNew true, and later rows find it with
	 * isNew false. The children's level becomes level + 1.
	 */
	public void addChildFromResultSet(Cursor dataRow, DatabaseHelper dbHelper, String where, Boolean deleted, int branchType, boolean selectTreeAtOnce, int level)
	{
		if(this.mChildren!=null)
		{
			if (BZExpandableItems.class.isAssignableFrom(mChildren.getClass()))
			{
				((BZExpandableItems) this.mChildren).setMode(branchType);
				((BZExpandableItems) this.mChildren).setSelectTreeAtOnce(selectTreeAtOnce);
				((BZExpandableItems) this.mChildren).setLevel(level+1);
			}
			boolean isNew = false;
			BZObject bzObject = this.mChildren.getHashedObject(dataRow);
			if(bzObject==null)
			{
				isNew = true;
				bzObject  = this.mChildren.getObjectFromResultSet(dataRow, dbHelper, where, deleted);
				// Store the created object in the list
				this.mChildren.add(bzObject);
				bzObject.setExpandableParent(this);
				// add created object to the hash index
				this.mChildren.putHashedObject(bzObject);
			}
			// Only expandable children can take part of the row further down.
			if (BZExpandableItem.class.isAssignableFrom(bzObject.getClass()))
			{
				BZExpandableItem item = (BZExpandableItem)bzObject;
				if (item.getIsChildrensFlat())
				{
					// A flat child is kept in this item's collection, beside its owner, and the
					// owner records only its id; rows that are not admitted add the id alone.
					if (item.getIsFlatChildAdmitted(dataRow, isNew))
					{
						// flat children are added at this level, the item only keeps their ids
						BZObject flatChild = item.getChildren().getObjectFromResultSet(dataRow, dbHelper, where, deleted);
						this.mChildren.add(flatChild);
						flatChild.setExpandableParent(this);
						item.getFlatChildrenIds().add(flatChild.getID());
					}
					else
					{
						long flatChildId = item.getChildren().getObjectIdFromResultSet(dataRow);
						item.getFlatChildrenIds().add(flatChildId);
					}
				}
				else
				{
					// Non-flat children pass the row on so the children collection can build the
					// next level down.
					this.mChildren.addChildFromResultSet(bzObject, dataRow, dbHelper, where, deleted);
				}
			}
			// Runs for every row, new or reused child, so subclasses can sum row values into this
			// parent.
			accumulateParentTotals(dbHelper, dataRow, bzObject);
		}
	}
	/**
	 * Subclasses return true to have addChildFromResultSet keep this item's children beside it
	 * instead of below it.
	 */
	public boolean getIsChildrensFlat()
	{
		return false;
	}
	protected void accumulateParentTotals(DatabaseHelper dbHelper, Cursor dataRow, BZObject childObject)
	{
	}
	/**
	 * Called with isNew from addChildFromResultSet, letting subclasses admit a flat child object
	 * only on some rows; the default admits all.
	 */
	public boolean getIsFlatChildAdmitted(Cursor dataRow, boolean isNew)
	{
		return true;
	}
	public ArrayList<Long> getFlatChildrenIds()
	{
		return mFlatChildrenIds;
	}

	@Override
	public int getExpansionLevel()
	{
		// For BZExpandableItems children this is the level stored by addChildFromResultSet, e.g. a
		// call with level 0 makes this return 1.
		return BZExpandableItems.class.isAssignableFrom(mChildren.getClass()) ? ((BZExpandableItems)mChildren).getLevel() : super.getExpansionLevel();
	}

	/**
	 * Method called by the UI to determine if this item can be set checked.
	 * Only items without (loaded) children are checkable.
	 */
	@Override
	public boolean isCheckable()
	{
		boolean retVal = true;
		ChildrensClass children = getChildren();
		if(children!=null)
		{
			// A null collection or one with no entries leaves the item checkable.
			retVal = children.getCount() <= 0;
		}
		return retVal;
	}

	@Override
	public int getLayoutRes()
	{
		// Child layout by default; flex_item_group once any child is present.
		int retVal = getFlexChildLayoutResource();
		ChildrensClass children = getChildren();
		if (children != null)
		{
			if (children.getCount() > 0)
			{
				retVal = R.layout.flex_item_group;
			}

		}
		return retVal;
	}
	public boolean updateRequiredAfterChildCheckChanged()
	{
		return true;
	}
	protected int getFlexChildLayoutResource()
	{
		return R.layout.flex_item_child;
	}
	public int getChildLayoutResource()
	{
		return R.layout.flex_namedobject;
	}
	public int getGroupLayoutResource()
	{
		return R.layout.flex_namedobject;
	}
	/**
	 * hasReadOnlyIcon
	 *
	 * @return   true by default
	 */
	@Override
	protected boolean hasReadOnlyIcon()
	{
		return true;
	}
	
	/*
	 * Group layout when children are present, child layout otherwise.
	 */
	@Override
	public int getFlexLayoutResource()
	{
		int retVal = getChildLayoutResource();
		ChildrensClass children = this.getChildren();
		if(children!=null)
		{
			if(children.getCount()>0)
			{
				retVal = getGroupLayoutResource();
			}
		}
		return retVal;
	}
	/**
	 * Default ignores the data level and branch type; subclasses can vary the name by them.
	 */
	protected String getLongName(Context ctx, DatabaseHelper dbh, BZExpandableItems dataLevel, int branchType)
	{
		return this.getLongName(ctx);
	}
	protected String getFirstLetterOfName(String name, BZExpandableItems dataLevel, int branchType)
	{
		return this.getFirstLetterOfName(name);
	}
	/**
	 * Used by bindViewHolder when the item has no icon color of its own.
	 */
	protected int getIconColorForLetter(BZExpandableItems dataLevel, int branchType)
	{
		return BZAppColors.FLIPVIEW_BACKGROUND;
	}
	@Override
	public RecyclerView.ViewHolder createViewHolder(View view, FlexibleAdapter adapter)
	{
		// The content view is set up before the holder wraps it.
		this.setupContentView(view, adapter);
		return new ViewHolder(view, adapter);
	}
	@Override
	public void bindViewHolder(FlexibleAdapter adapter, RecyclerView.ViewHolder holder, int position, List payloads)
	{
		Context ctx = holder.itemView.getContext();
		final BZExpandableViewHolder viewHolder = (BZExpandableViewHolder) holder;
		final View view = viewHolder.getContentView();
		final BZFlexibleExpandableAdapter flexAdapter = ((BZFlexibleExpandableAdapter) adapter);
		// Top-level items take their level from the adapter, and nested items take it from their
		// parent's children, which must be a BZExpandableItems.
		BZExpandableItem parentItem = flexAdapter.getExpandableParent(BZExpandableItem.this);
		BZExpandableItems dataLevel;
		if(parentItem == null)
		{
			dataLevel = flexAdapter.getExpandableItems();
		}
		else
		{
			dataLevel = (BZExpandableItems)parentItem.getChildren();
		}
		// The name depends on the level's mode, so the same object can read differently in
		// different branches.
		String longName = getLongName(ctx, flexAdapter.getDatabaseHelper(), dataLevel, dataLevel.getMode());
		if(viewHolder.mName != null)
		{
			viewHolder.mName.setText(longName);
			// Color priority: the holder's main text color, then, only without a flip view, the
			// item's primary text color when it has an icon color and colored headings are
			// enabled, else the default text color.
			if(viewHolder.mTextMainColor!=0)
			{
				viewHolder.mName.setTextColor(viewHolder.mTextMainColor);
			}
			else if(viewHolder.mFlipView==null)
			{
				if(this.getIconColor()!=0 && BZAppPreferences.getHeadingsColored(ctx))
				{
					viewHolder.mName.setTextColor(this.getTextPrimaryColor());
				}
				else
				{
					viewHolder.mName.setTextColor(BZAppColors.PRIMARY_TEXT_COLOR);
				}
			}
		}
		// Totals are rebuilt on every bind so the row reflects current child check states.
		evaluateCheckedValues();
		// items with children expand/collapse on click, other items
		// are passed to the adapter's click listener
		view.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(getChildren().getCount() <= 0)
				{
					BZFlexibleAdapter.BZFlexibleAdapterClickListener flexListener = flexAdapter.getOnClickListener();
					if (flexListener != null)
					{
						// Check state, activation and parent rows are synced only when the
						// listener reports that it handled the click.
						if (flexListener.onClick(view, BZExpandableItem.this))
						{
							if (viewHolder.mFlipView != null)
								viewHolder.mFlipView.flip(getChecked());
							flexAdapter.onItemCheckChanged(BZExpandableItem.this, getChecked());
							itemCheckChanged(flexAdapter);
							toggleActivation(adapter, viewHolder, position);
							updateParents(adapter);
						}
					}
				}
				else
				{
					// Items with children hand the click to the holder, which expands or collapses
					// them.
					viewHolder.onClick(view);
				}
			}
		});
		view.setOnLongClickListener(new View.OnLongClickListener()
		{
			public boolean onLongClick(View v)
			{
				BZFlexibleAdapter.BZFlexibleAdapterClickListener flexListener = flexAdapter.getOnClickListener();
				if (flexListener != null)
				{
					if (flexListener.onLongClick(view, BZExpandableItem.this))
					{
						if (viewHolder.mFlipView != null)
							viewHolder.mFlipView.flip(getChecked());
						flexAdapter.onItemCheckChanged(BZExpandableItem.this, getChecked());
						itemCheckChanged(flexAdapter);
						toggleActivation(adapter, viewHolder, position);
						updateParents(adapter);
					}
				}
				// The long click is always consumed, whether or not a listener exists or handles
				// it.
				return true;
			}
		});
		if(viewHolder.mActionButton!=null)
		{
			// The arrow shows the action available: expand-less while expanded, expand-more while
			// collapsed.
			if (isExpanded())
			{
				BZTheme.setImage(viewHolder.mActionButton, ctx, R.attr.ic_action_navigation_expand_less, R.drawable.ic_action_navigation_expand_less);
			}
			else
			{
				BZTheme.setImage(viewHolder.mActionButton, ctx, R.attr.ic_action_navigation_expand_more, R.drawable.ic_action_navigation_expand_more);
			}
			viewHolder.mActionButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					viewHolder.onClick(v);
				}
			});
		}
		// Expansion payloads are forwarded so the adapter can react to expand and collapse.
		if (payloads.contains(Payload.EXPANDED))
		{
			// notify the adapter that the item has been expanded
			flexAdapter.onExpand(BZExpandableItem.this);
		}
		if (payloads.contains(Payload.COLLAPSED))
		{
			// notify the adapter that the item has been collapsed
			flexAdapter.onCollapse(BZExpandableItem.this);
		}

		if(viewHolder.mFlipView != null)
		{
			// set view checked or unchecked
			viewHolder.mFlipView.flipSilently(getChecked());
			// turn on/off activation
			toggleActivation(adapter, viewHolder, position);

			// set the on-click listener to check/uncheck the underlying object
			if(isCheckable())
			{
				viewHolder.mFlipView.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						boolean isFlipped = viewHolder.mFlipView.isFlipped();
						// The new state is the inverse of what the flip view shows, and it is
						// written to the item before the adapter is notified.
						isFlipped = !isFlipped;
						viewHolder.mFlipView.flip(isFlipped);
						setChecked(isFlipped);
						((BZFlexibleExpandableAdapter)adapter).onItemCheckChanged(BZExpandableItem.this, isFlipped);
						itemCheckChanged((BZFlexibleExpandableAdapter)adapter);
						toggleActivation(adapter, viewHolder, position);
						updateParents(adapter);
					}
				});
			}
			else
			{
				// Clearing the listener stops a recycled view from keeping a listener bound for an
				// earlier checkable item.
				viewHolder.mFlipView.setOnClickListener(null);
			}

			final IconTextView flipFrontTextView = ((IconTextView)viewHolder.mFlipView.getFrontTextView());
			// Non-empty icon wins; otherwise the front shows a letter taken from the long name in
			// white.
			if(getIcon()!=null && !getIcon().isEmpty() )
			{
				flipFrontTextView.setIcon(getIcon(), -1  , 0);
			}
			else
			{
				flipFrontTextView.setText(getFirstLetterOfName(longName, dataLevel, dataLevel.getMode()));
				flipFrontTextView.setTextColor(Color.WHITE);
			}
			// set the color
			if(getIconColor()!=0)
			{
				// Own icon color first, else the color the subclass picks for the letter.
				viewHolder.mFlipView.setChildBackgroundColor(0, getIconColor());
			}
			else
			{
				int bgColor = getIconColorForLetter(dataLevel, dataLevel.getMode());
				viewHolder.mFlipView.setChildBackgroundColor(0, bgColor);
			}
		}
	}

	private void updateParents(FlexibleAdapter adapter)
	{
		// The row at the sticky position is refreshed first, as it may show totals depending on
		// this item, then the adapter updates this item's parents.
		IFlexible stickyHeader = adapter.getItem(adapter.getStickyPosition());
		if (stickyHeader != null)
			adapter.updateItem(stickyHeader);
		((BZFlexibleExpandableAdapter)adapter).updateParents(BZExpandableItem.this);
	}

	static class ViewHolder extends BZExpandableViewHolder
	{
		public ViewHolder(View view, FlexibleAdapter adapter)
		{
			// Passes true to the base holder; the flag's meaning lies in BZExpandableViewHolder.
			super(view, adapter, true);
		}
	}

	public void setOnSelectChildren(onSelectChildrenListener listener)
	{
		mOnSelectChildren = listener;
	}



	/** The objects children. */
	private ChildrensClass mChildren;

	/** The checked sums. */
	private ExpandableReportTotals mCheckedTotals;

	private ArrayList<Long> mFlatChildrenIds;

	/** The object which is called to select its children. */
	private onSelectChildrenListener mOnSelectChildren;
}
