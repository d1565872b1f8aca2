/*
 * Cursor adapter for autocomplete text fields that searches one column of a configurable content
 * provider query. The setters supply the base select text, the field to match, the content URI,
 * and whether the base already has a condition or needs GROUP BY; they must be set before
 * filtering runs. runQueryOnBackgroundThread appends a case-varied LIKE condition, an optional
 * GROUP BY and an ORDER BY to the base text. It then passes the whole string to the provider as
 * the selection. Rows are displayed and converted to text from column 1.
 */
package bme.database.adapters;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filterable;
import android.widget.TextView;

import biz.velrilix.budgetlib.R;

public class AutocompleteTextAdapter extends CursorAdapter implements Filterable {
    private final ContentResolver mContentResolver;
    private String mConstraintFieldName;
    private String mSelectQuery;
    /**
     * True when mSelectQuery already carries a condition, so the LIKE clause is joined with AND
     * instead of starting a WHERE.
     */
    private boolean mHasCustomCondition;
    private boolean mHasGroupBy;
    private Uri mContentUri;
    private Context mContext;
    
    public AutocompleteTextAdapter(Context context, Cursor cur, boolean autoRequery) {
        super(context, cur, autoRequery);
        mContext = context;
        mContentResolver = context.getContentResolver();
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ((TextView) view.findViewById(R.id.item_name)).setText(cursor.getString(1));
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.spinner_multi_item_single, parent, false);
    }
    
    @Override
    public String convertToString(Cursor cursor) {
        return cursor.getString(1);
    }

    /**
     * Produces upper, lower and, for two or more characters, first-letter-upper and
     * first-letter-lower variants, with the rest left as typed.
     */
    private String[] caseInsensitiveConstraint(String constraint, String beforePattern, String afterPattern) {
        int constraintLen = constraint.length(); 
        String[] result = new String[(constraintLen>1 ? 4 : 2)];
        result[0] = constraint.toUpperCase();
        result[1] = constraint.toLowerCase(); 
        
        if (constraintLen>1) {
            result[2] = constraint.substring(0, 1).toUpperCase().concat(constraint.substring(1, constraintLen));
            result[3] = constraint.substring(0, 1).toLowerCase().concat(constraint.substring(1, constraintLen));
        }
        return result;
    }
    
    /**
     * Column names are passed as literal strings; column 1, DISPLAY_NAME, is what bindView and
     * convertToString read.
     */
    protected String[] getProjection() {
        return new String[] {
        		"_ID",
        		"DISPLAY_NAME"
        };
    }
    
    @Override
    public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
        if (getFilterQueryProvider() != null) {
            return getFilterQueryProvider().runQuery(constraint);
        }

        Cursor result = null;
        
        if (constraint != null) {
            String[] constraintList = caseInsensitiveConstraint(constraint.toString(), "%", "%");
            StringBuilder whereClause = new StringBuilder();
            for (int i = 0; i < constraintList.length; i++) {
                if (i > 0) {
                    whereClause.append(" OR ");
                }
                whereClause.append(mConstraintFieldName).append(" LIKE ");
                // Values are inlined as SQL string literals rather than bound, so single quotes
                // are doubled; for example, O'Brien becomes '%O''BRIEN%' for the upper variant.
                whereClause.append("'%").append(constraintList[i].replace("'", "''")).append("%'");
            }
            
            String query = mSelectQuery;
            // The clause is never empty here, since at least two variants are produced.
            if (whereClause.length()>0) {
            	if (mHasCustomCondition) {
            		query = query.concat(" AND (").concat(whereClause.toString()).concat(")");
            	} else {
                	query = query.concat(" WHERE ").concat(whereClause.toString());
            	}
            }

            // GROUP BY on the matched field collapses rows sharing the same value into one
            // suggestion.
            if (mHasGroupBy) {
            	query = query.concat(" GROUP BY ").concat(mConstraintFieldName);
            }
            // With field "name", no custom condition and input "a", the base text gains " WHERE
            // name LIKE '%A%' OR name LIKE '%a%' ORDER BY name".
            query = query.concat(" ORDER BY ").concat(mConstraintFieldName);
            
            String[] rawQuery = getProjection();

            // The assembled text, including WHERE, GROUP BY and ORDER BY, goes in as the selection
            // with no selection args and an empty sort order, so how it is applied depends on the
            // provider behind mContentUri.
            result = mContentResolver.query(mContentUri, rawQuery, query, null, "");
        } else {
            // A null constraint keeps the current cursor and makes no query.
            result = getCursor();
        }
        return result;
    }

    public void setConstraintFieldName(String fieldName) {
    	mConstraintFieldName = fieldName;
    }

    public void setSelectQuery(String query) {
    	mSelectQuery = query;
    }
    
    public void setContentUri(Uri uri) {
    	mContentUri = uri;
    }

    public void setHasCustomConition(boolean value) {
    	mHasCustomCondition = value;
    }
    
    public void setHasGroupBy(boolean value) {
    	mHasGroupBy = value;
    }
    
}
