/*
 * Fills a list row's views from one database row chosen by the bound object's ID, using
 * annotations on the holder's own fields. bindFromQuery reads the class-level query annotation,
 * appends the object ID, runs it through the content provider, and then walks the fields. Each
 * annotated field is bound as a scale bar, a money value, a percent or plain or icon text.
 * mTextMainColor is set once per bind and then used by every plain text field bound in that pass.
 * Subclasses change colours, empty checks and complex formatting through the protected hooks.
 */
package bme.ui.flexibleadapter;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import biz.velrilix.budgetlib.DatabaseProvider;

import bme.database.adapters.DatabaseHelper;
import bme.database.binding.BindableSQLQuery;
import bme.database.binding.FastBindableSQLQuery;
import bme.database.binding.FastViewHolderSQLField;
import bme.database.binding.ViewHolderSQLField;
import bme.database.sqlbase.BZObject;
import bme.ui.layout.BarsLinearLayout;
import bme.ui.view.BZAppColors;
import bme.ui.view.IconTextView;
import bme.ui.view.ViewsHelper;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.viewholders.ExpandableViewHolder;

import java.lang.reflect.Field;

public class BZSQLBindableViewHolder extends ExpandableViewHolder
{
	public int mTextMainColor;

	public BZSQLBindableViewHolder(View view, FlexibleAdapter adapter)
	{
		super(view, adapter);
	}

	public BZSQLBindableViewHolder(View view, FlexibleAdapter adapter, boolean stickyHeader)
	{
		super(view, adapter, stickyHeader);
	}
	
    /**
     * The query text travels in the selection argument, and the empty array is passed both as
     * projection and as selection arguments; the provider at DatabaseProvider's content URI
     * decides how to run it.
     */
    private Cursor getCursor(Context context, String selection, String[] selectionArgs)
    {
        Uri moneyUri = Uri.withAppendedPath(DatabaseProvider.getContentUri(), "");

        ContentResolver cr = context.getContentResolver();

        return cr.query(moneyUri, selectionArgs, selection, selectionArgs, "");
    }
	
    /**
     * Does nothing when the runtime class has no BindableSQLQuery annotation, when the provider
     * returns no cursor, or when the result has no rows. In the last two cases the views keep
     * whatever the previous bind left in them.
     */
    public void bindFromQuery(DatabaseHelper ADatabaseHelper, BZObject AObject)
    {
		BindableSQLQuery query = getClass().getAnnotation(BindableSQLQuery.class);
		if (query != null)
		{
			FastBindableSQLQuery mQueryProperties = new FastBindableSQLQuery(query);
			String queryString = mQueryProperties.query();
			// The annotation's query must end so that the raw ID completes it; a query ending in
			// "= " for an object with ID 42 becomes "... = 42".
			queryString += AObject.getID();
			
            Context context = ADatabaseHelper.getContext();
			Cursor cursor = getCursor(context, queryString, new String[0]);
			if (cursor != null)
			{
				if (cursor.moveToFirst())
				{
					// This is computed before the field loop because the plain text branch of
					// bindViewFromCursor reads it for every text field.
					mTextMainColor = getTextMainColor(cursor, AObject);
					//  Получаем поля для связывания
					Field[] fields = getClass().getDeclaredFields();
					if (fields != null && fields.length > 0)
					{
						Field field;
						for (int i = 0, size = fields.length; i < size; ++i)
						{
							field = fields[i];
							// The view holders are nested classes of other packages, often not public.
							field.setAccessible(true);
							ViewHolderSQLField annotation = field.getAnnotation(ViewHolderSQLField.class);
							if (annotation != null)
							{
								// The scale branch is checked before any view type, so a field
								// marked as scale is always treated as a BarsLinearLayout.
								FastViewHolderSQLField mProperties = new FastViewHolderSQLField(annotation);
								//  Находим view, связанный с данным полем
								if (mProperties.isScale())
								{
									BarsLinearLayout scaleLayout = null;
									try
									{
										scaleLayout = (BarsLinearLayout) field.get(this);
									} catch (IllegalAccessException e)
									{
										e.printStackTrace();
									}
									// A field that is still null, or whose read failed, is
									// skipped, and the remaining fields are still bound.
									if (scaleLayout != null)
										bindScalelayoutFromCursor(ADatabaseHelper, scaleLayout, cursor, mProperties, AObject);
								}
                                else
								{
									TextView view = null;
									try
									{
										view = (TextView) field.get(this);
									} catch (IllegalAccessException e)
									{
										e.printStackTrace();
									}
									if (view != null)
										bindViewFromCursor(ADatabaseHelper, view, cursor, mProperties, AObject);
								}
							}
						}
					}
				}
				// The cursor is closed even when it had no rows; the field loop reads it only
				// while it is positioned on the first row.
				cursor.close();
			}
		}
    }

	/**
	 * Hook for the scale bar colour; it receives the signed value, while the bar itself is given
	 * the absolute value.
	 */
	protected int getScaleColor(Cursor cursor, BZObject object, double value)
	{
		return BZAppColors.BACKGROUND_BAR_COLOR_ELIMINABLE;
	}

	protected int getTextMainColor(Cursor cursor, BZObject object)
	{
		return BZAppColors.PRIMARY_TEXT_COLOR;
	}

	/**
	 * Runs a per-field query for the same object and reads column 0 of the first row; it yields 0
	 * when there is no cursor or no row.
	 */
	private double getFromQuery(Context context, String query, BZObject object)
	{
		Cursor cursor = getCursor(context, query + object.getID(), new String[0]);
		double result = cursor != null && cursor.moveToFirst() ? cursor.getDouble(0) : 0.;
		if (cursor != null)
			cursor.close();
		return result;
	}
	
	/**
	 * The default treats the integer in the emptiness column as the flag, and 0 means empty.
	 */
	protected int getEmptyValue(Cursor cursor, int emptyIndex, BZObject object)
	{
		return cursor.getInt(emptyIndex);
	}

	/**
	 * This only ever hides a view; it never makes one visible, which is why each binding path sets
	 * VISIBLE itself after filling the view. With hideEmpty off it always returns false.
	 */
	private boolean isHidden(TextView view, Cursor cursor, FastViewHolderSQLField properties, BZObject object)
	{
		int emptyIndex = properties.emptyIndex();
		int viewIndex = properties.index();
		if (properties.hideEmpty())
		{
			// A negative column index under hideEmpty means the field has no value column, so the
			// view is always hidden.
			if (viewIndex < 0)
			{
				view.setVisibility(View.GONE);
				return true;
			}
			else if (emptyIndex >= 0)
			{
				if (getEmptyValue(cursor, emptyIndex, object) == 0)
				{
					view.setVisibility(View.GONE);
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * A balance of -250 gives a bar value of 250, while getScaleColor still sees -250 and can pick
	 * a colour by sign.
	 */
	private void bindScalelayoutFromCursor(DatabaseHelper ADatabaseHelper, BarsLinearLayout scaleLayout, Cursor cursor, FastViewHolderSQLField properties, BZObject object)
	{
		double value = cursor.getDouble(properties.index());
		scaleLayout.setBarValue(Math.abs(value));
		scaleLayout.setBarColor(getScaleColor(cursor, object, value));
	}

	private void bindViewFromCursor(DatabaseHelper ADatabaseHelper, TextView view, Cursor cursor, FastViewHolderSQLField properties, BZObject object)
	{
		if (properties.isMoney())
		{
			double sum;
			if (isHidden(view, cursor, properties, object))
				return;
			else if (properties.query().isEmpty())
				sum = cursor.getDouble(properties.index());
			else
				sum = getFromQuery(ADatabaseHelper.getContext(), properties.query(), object);
			
			String money = ADatabaseHelper.getMoneyFormat().format(sum);
			if (properties.isComplex())
				view.setText(formatComplexValue(ADatabaseHelper, cursor, money));
			else
				view.setText(money);
			// Only values below the ViewsHelper.ZERO tolerance count as negative, so a tiny
			// negative rounding residue is still coloured as income or positive.
			if (sum < -ViewsHelper.ZERO)
			{
				// Balance fields use total colours, and other money fields use income and outcome
				// colours.
				if (properties.isBalance())
					view.setTextColor(BZAppColors.NEGATIVE_TOTAL_TEXT_COLOR);
				else
					view.setTextColor(BZAppColors.OUTCOME_TEXT_COLOR);
			}
			else
			{
				if (properties.isBalance())
					view.setTextColor(BZAppColors.POSITIVE_TOTAL_TEXT_COLOR);
				else
					view.setTextColor(BZAppColors.INCOME_TEXT_COLOR);
			}
			view.setVisibility(View.VISIBLE);
		}
		else if (properties.isPercent())
		{
			double percent;
			if (isHidden(view, cursor, properties, object))
				return;
			else if (properties.query().isEmpty())
				percent = cursor.getDouble(properties.index());
			else
				percent = getFromQuery(ADatabaseHelper.getContext(), properties.query(), object);
			
			String percentStr = ADatabaseHelper.getPercantFormat().format(percent);
			// Complex fields skip the " %" suffix; formatComplexValue gets the bare formatted
			// number.
			if (properties.isComplex())
				view.setText(formatComplexValue(ADatabaseHelper, cursor, percentStr));
			else
				view.setText(percentStr + " %");
			view.setVisibility(View.VISIBLE);
		}
        else
		{
			if (isHidden(view, cursor, properties, object))
				return;
            else
			{
				// hideEmpty is checked a second time here because isHidden only looks at the
				// emptiness column, not at the text itself.
				String text = cursor.getString(properties.index());
				
				if (properties.hideEmpty() && (text == null || text.isEmpty()))
					view.setVisibility(View.GONE);
				else
				{
					// A non-negative icon() is a column index whose string becomes the icon. That
					// branch and the fixedIcon branch cast to IconTextView, so the field's view
					// must be an IconTextView.
					if (properties.icon() > -1)
						((IconTextView)view).setIconText(cursor.getString(properties.icon()), BZAppColors.SECONDARY_TEXT_COLOR, -1, text);
                    else if (properties.fixedIcon().isEmpty())
						view.setText(text);
					else
						((IconTextView)view).setIconText(properties.fixedIcon(), BZAppColors.SECONDARY_TEXT_COLOR, -1, text);
                    
					// Applied only to plain text fields; money fields keep the sign-based colours
					// set above.
					view.setTextColor(mTextMainColor);
					view.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	/**
	 * Default returns the formatted value unchanged; subclasses can combine it with other columns
	 * from the same cursor.
	 */
	protected String formatComplexValue(DatabaseHelper ADatabaseHelper, Cursor cursor, String value)
	{
		return value;
	}
}
