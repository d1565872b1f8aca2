/*
 * Named-object adapter whose filter narrows the listed objects to names containing the typed text,
 * for autocomplete fields. The filter's worker step only hands back the current objects; the real
 * work happens when results are published. At that point an optional listener strips a leading
 * icon from the input and supplies parent filters, and the text becomes a case-varied LIKE
 * condition on the name field. The adapter then reloads without notifying, and observers are told
 * the data changed or became invalid depending on the row count.
 */
package bme.database.adapters;

import android.content.Context;
import android.widget.Filter;
import android.widget.Filterable;

import bme.database.filter.BZFilters;
import bme.database.sqlbase.BZNamedObjects;
import bme.database.sqlbase.BZObjects;

import java.util.Locale;

public class BZAutoCompleteObjectsAdapter extends BZNamedObjectsAdapter implements Filterable {
    
    public BZAutoCompleteObjectsAdapter(Context context) {
        super(context);
    }

    public BZAutoCompleteObjectsAdapter(Context context, BZFilters filters, BZObjects objects, String text1, String text2) {
        super(context, filters, objects, text1, text2);
    }

    public BZAutoCompleteObjectsAdapter(Context context, BZObjects objects, String text1, String text2) {
        super(context, objects, text1, text2);
    }
    
    /**
     * Doubles single and double quotes so the text can sit inside a quoted SQL literal; for
     * example, it's becomes it''s.
     */
    private String escapeQuotesInConstraint(String constraint) {
        if (constraint.length()>0) {
            constraint = constraint.replace("'", "''");
            constraint = constraint.replace("\"", "\"\"");
        }
        return constraint;
    }
    
    /**
     * Returns "" for empty input, otherwise a parenthesised OR of LIKE tests on the name field.
     * For example, with name field "name", "ab" gives (name LIKE '%AB%' OR name LIKE '%ab%' OR
     * name LIKE '%Ab%' OR name LIKE '%ab%'). Case is changed with Locale.US rules, so the variants
     * do not shift with the device locale.
     */
    private String caseInsensitiveConstraint(String constraint, String beforePattern, String afterPattern) {
        String result = "";
        
        String normalizeConstraint = escapeQuotesInConstraint(constraint);

        int constraintLen = normalizeConstraint.length(); 
        if (constraintLen>0) {
            String[] words = new String[(constraintLen>1 ? 4 : 2)];
            words[0] = normalizeConstraint.toUpperCase(Locale.US);
            words[1] = normalizeConstraint.toLowerCase(Locale.US); 
            
            if (constraintLen>1) {
                words[2] = normalizeConstraint.substring(0, 1).toUpperCase(Locale.US).concat(normalizeConstraint.substring(1, constraintLen));
                words[3] = normalizeConstraint.substring(0, 1).toLowerCase(Locale.US).concat(normalizeConstraint.substring(1, constraintLen));
            }

            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < words.length; i++) {
                if (i > 0) {
                    sb.append(" OR ");
                }
                // mObjects must be a BZNamedObjects for this cast to succeed.
                sb.append(((BZNamedObjects)mObjects).getNameFieldName()).append(" LIKE ");
                sb.append("'%").append(words[i]).append("%'");
            }
            
            if (sb.length()>0) {
                sb.insert(0, "(");
                sb.append(")");
            }
            result = sb.toString();
        }

        return result;
    } 
    
    /**
     * Strips the icon only when the input starts with it, and trims what follows; for example,
     * icon "#" and input "# food" give "food". Otherwise the input is returned unchanged.
     */
    private String removeIcon(String userInput, String icon) {
        if (icon==null||icon.isEmpty())
            return userInput;
        if (userInput.isEmpty())
            return userInput;
        if (userInput.startsWith(icon)) {
            return userInput.substring(icon.length()).trim();
        }
        return userInput;
    }
    
    @Override
    public Filter getFilter() {
        // A new filter instance is created on each call.
        return new AutoCompleteFilter();
    }
    
    // ======================= AUTOCOMPLETE FILTER ==============================

    private class AutoCompleteFilter extends Filter {
        
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // Runs on the filter's worker thread but does no querying; a non-null constraint just
            // returns the current objects with a nominal count of 1.
            FilterResults queryResults = new FilterResults();
                
            if (constraint != null) {
                // Store queryied values
                queryResults.values = ((BZAutoCompleteObjectsAdapter)BZAutoCompleteObjectsAdapter.this).getObjects();
                queryResults.count = 1;
            }

            return queryResults;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            
            // publishResults runs on the UI thread, so the reload below happens there; a null
            // constraint skips it and only re-notifies based on the current count.
            if (constraint!=null) {
                
                BZFilters filter = null;
                String normalizedConstraint = constraint.toString();
                
                // Set filter by the original settings
                // and get additional value for input string
                if (mOnPrepareFiltering!=null) {
                    
                    String icon = mOnPrepareFiltering.getTextIcon();
                    normalizedConstraint = removeIcon(normalizedConstraint, icon);
                    
                    // Parent filters come from the listener and are set before the name condition
                    // is applied.
                    filter = mOnPrepareFiltering.onSetParentFilters();
                    BZAutoCompleteObjectsAdapter.this.setParentFilters(filter, false);
                }

                // Set Custom Filter for autocomplete target field
                String customCondition = caseInsensitiveConstraint(normalizedConstraint, "%", "%");
                BZAutoCompleteObjectsAdapter.this.setCustomCondition(customCondition);

                // Reloads with the new condition without notifying, so only the single
                // notification below reaches observers.
                BZAutoCompleteObjectsAdapter.this.refreshNoNotify();
            }
            
            // Zero rows report the data set as invalidated; any rows report it as changed.
            if (BZAutoCompleteObjectsAdapter.this.getCount() > 0) {
                BZAutoCompleteObjectsAdapter.this.notifyDataSetChanged();
            } else {
                BZAutoCompleteObjectsAdapter.this.notifyDataSetInvalidated();
            }
        }
        
    }

    /**
     * Optional hook; when unset, parent filters are left as they are and the typed text is used
     * with no icon removed.
     */
    OnPrepareFilteringListener mOnPrepareFiltering;
    
    public void setOnPrepareFiltering(OnPrepareFilteringListener onPrepareFiltering) {
        mOnPrepareFiltering = onPrepareFiltering;
    }

    public interface OnPrepareFilteringListener {
       public BZFilters onSetParentFilters();
       public String getTextIcon();
    }
}
