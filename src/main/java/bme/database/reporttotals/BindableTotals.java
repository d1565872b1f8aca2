/*
 * Keeps running totals for a set of selected record ids, filled from SQL through reflection on the
 * runtime class's annotated double fields. Callers build the id list with the add and remove
 * methods. bindFromQuery then runs the class-level query for those ids and copies the first row
 * into fields marked as totals. accumulateFromCursor can instead be called once per row to add
 * values into fields marked as cumulative, while mMaximum tracks the largest absolute value that
 * was added.
 */
package bme.database.reporttotals;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import biz.velrilix.budgetlib.DatabaseProvider;

import bme.database.adapters.DatabaseHelper;
import bme.database.binding.BindableSQLQuery;
import bme.database.binding.CumulativeSQLField;
import bme.database.binding.FastTotalSQLField;
import bme.database.binding.TotalSQLField;
import bme.utils.annotations.FastAnnotationsReader;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;

public class BindableTotals
{
	/**
	 * Largest absolute value accepted by accumulateFromCursor; it starts at 0 and is never reset
	 * here.
	 */
	public double mMaximum;

	/**
	 * Annotation values for one cumulative field: the cursor column to read and the sign rule that
	 * decides which values count.
	 */
	private class CumulativeSQLFieldValue
	{	
		public int mIndex;
		public int mSignFilter;
	}
	
	/**
	 * Ids may repeat, and each repeat is written into the query's id list.
	 */
	private ArrayList<Long> mSelectedIDs;
	/**
	 * Filled on first use; only fields that carry the cumulative annotation get an entry.
	 */
	private HashMap<Field, CumulativeSQLFieldValue> mCumulativeAnnotations;
	
	public BindableTotals() 
	{
		mSelectedIDs = new ArrayList<Long>();
	}

	public void addSelection(ArrayList<Long> ids)
	{
		mSelectedIDs.addAll(ids);
	}

	public void addSelection(long id)
	{
		mSelectedIDs.add(id);
	}
	
	public void removeSelection(ArrayList<Long> ids)
	{
		mSelectedIDs.removeAll(ids);
	}
	
	public void removeSelection(long id)
	{
		mSelectedIDs.remove(Long.valueOf(id));
	}

	/**
	 * Queries the provider's content URI, with the whole SQL text passed as the selection
	 * argument.
	 */
	private Cursor getCursor(Context context, String query, String[] params)
	{
		Uri uri = Uri.withAppendedPath(DatabaseProvider.getContentUri(), "");
		ContentResolver contentResolver = context.getContentResolver();

		return contentResolver.query(uri, null, query, params, "");
	}
	
	/**
	 * Does nothing when no id is selected or the runtime class has no query annotation.
	 */
	public void bindFromQuery(DatabaseHelper databaseHelper)
	{
		if(mSelectedIDs.size() > 0)
		{
			BindableSQLQuery bindableSQLQuery = (BindableSQLQuery)getClass().getAnnotation(BindableSQLQuery.class);
			if(bindableSQLQuery != null)
			{
				String query = bindableSQLQuery.query();
				String ids = TextUtils.join(",", mSelectedIDs);
				// The selected ids go in parentheses at the end of the annotation's query, so ids
				// 3 and 7 append "(3,7)".
				query = query.concat("(").concat(ids).concat(")");
				
				Cursor cursor = getCursor(databaseHelper.getContext(), query, new String[]{});
				if(cursor != null)
				{
					// Only the first row is bound; an empty result leaves every field unchanged.
					if(cursor.moveToFirst())
						bindFromCursor(cursor);

					cursor.close();
				}
			}
		}
	}

	private void initCumulativeAnnotationsCache()
	{
		if(mCumulativeAnnotations == null)
			mCumulativeAnnotations = new HashMap<Field, CumulativeSQLFieldValue>();
	}
	
	/**
	 * Reads the elements through the fast reader and falls back to the annotation's own methods if
	 * that throws.
	 */
	private CumulativeSQLFieldValue getAnnotationValue(CumulativeSQLField annotation)
	{
		CumulativeSQLFieldValue result = new CumulativeSQLFieldValue();
		
		try 
		{
			HashMap<String, Object> annotationValues = FastAnnotationsReader.getElements(annotation);
			
			result.mIndex = (Integer)annotationValues.get("index");
			result.mSignFilter = (Integer)annotationValues.get("signFilter");
		} 
		catch (Exception e) 
		{
			e.printStackTrace();

			result.mIndex = annotation.index();
			result.mSignFilter = annotation.signFilter();
		}
		
		return result;
	}
	
	/**
	 * Adds one row's values into each cumulative field of the runtime class, using declared fields
	 * only, so inherited fields are skipped.
	 */
	public void accumulateFromCursor(Cursor cursor)
	{
		Field[] fields = getClass().getDeclaredFields();
		initCumulativeAnnotationsCache();
		
		if(fields != null && fields.length > 0)
		{
			for(Field field : fields)
			{
				// Fields without the annotation are never cached, so they are looked up again on
				// every call.
				CumulativeSQLFieldValue value = mCumulativeAnnotations.get(field);
				if(value == null)
				{
					CumulativeSQLField annotation = field.getAnnotation(CumulativeSQLField.class);
					if(annotation != null)
					{
						value = getAnnotationValue(annotation);
						mCumulativeAnnotations.put(field, value);
					}
				}
				
				if(value != null)
				{
					double res = cursor.getDouble(value.mIndex);
					
					// A negative filter keeps only negative values, a positive one only positive
					// values, and zero keeps all; with filter 1, a row value of -5 is skipped and
					// 5 is added, while 0 is skipped under either non-zero filter.
					if( (value.mSignFilter < 0 && res < 0)
							|| (value.mSignFilter > 0 && res > 0)
							|| value.mSignFilter == 0)
					{
						// With mMaximum at 3 and an accepted value of -5, mMaximum becomes 5.
						mMaximum = Math.max(mMaximum, Math.abs(res));
						
						double value_field = 0;
						
						try
						{
							value_field = field.getDouble(this);
						} 
						catch (IllegalAccessException e1)
						{
							e1.printStackTrace();
						}
						
						// If the read above failed, the sum starts from 0, so the field ends up
						// holding only this row's value.
						res += value_field;
						
						try
						{
							field.setDouble(this, res);
						} 
						catch (IllegalAccessException e)
						{
							e.printStackTrace();
						}
					}
				}
			}
		}
	}
	
	/**
	 * Overwrites each total field with its column from the current row instead of adding to it.
	 */
	private void bindFromCursor(Cursor cursor)
	{
		Field[] fields = getClass().getDeclaredFields();
		
		if(fields != null && fields.length > 0)
		{
			for(Field field : fields)
			{
				TotalSQLField annotation = field.getAnnotation(TotalSQLField.class);
				if(annotation != null)
				{
					FastTotalSQLField fastAnnotation = new FastTotalSQLField(annotation);
					double res = cursor.getDouble(fastAnnotation.index());
					
					try
					{
						field.setDouble(this, res);
					} 
					catch (IllegalAccessException e)
					{
						e.printStackTrace();
					}
				}
			}
		}
	}

	public int size()
	{
		return mSelectedIDs.size();
	}
}
