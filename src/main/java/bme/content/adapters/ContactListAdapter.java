/*
 * Cursor adapter that suggests device contacts by display name. runQueryOnBackgroundThread defers
 * to a FilterQueryProvider when one is set. Otherwise, with READ_CONTACTS granted, it queries the
 * contacts provider for id and display name, matching the typed text in up to four letter-case
 * variants; without the permission it keeps the current cursor. Rows are shown and converted to
 * text from column 1, the display name in the projection.
 */
package bme.content.adapters;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filterable;
import android.widget.TextView;

import biz.velrilix.budgetlib.R;

import bme.utils.android.BZPermissions;

public class ContactListAdapter extends CursorAdapter implements Filterable {
    private ContentResolver mCR;
    private Context mContext;
    
    public ContactListAdapter(Context context, Cursor c, boolean autoRequery) {
        super(context, c, autoRequery);
        mCR = context.getContentResolver();
        mContext = context;
    }

    /**
     * Column 1 is DISPLAY_NAME because getProjection lists _ID first; a subclass projection must
     * keep the name second.
     */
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
    
    protected String[] getProjection() {
        return new String[] {
                 ContactsContract.Contacts._ID,
                 ContactsContract.Contacts.DISPLAY_NAME
        };
    }

    /**
     * Builds the case variants to match: all upper, all lower, and, for two or more characters,
     * the first letter upper or lower with the rest as typed. For example, "ab" gives "AB", "ab",
     * "Ab", "ab"; a single character gives two entries, and an empty string gives two empty ones.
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
    
    @Override
    public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
        if (getFilterQueryProvider() != null) {
            return getFilterQueryProvider().runQuery(constraint);
        }

        Cursor result = null;

        if (BZPermissions.hasPermission(mContext, Manifest.permission.READ_CONTACTS) ) {
        
            StringBuilder buffer = null;
            String[] args = null;
            // A null constraint leaves both selection and arguments null, so the query returns all
            // contacts.
            if (constraint != null) {
                String[] constraintList = caseInsensitiveConstraint(constraint.toString(), "%", "%");
                buffer = new StringBuilder();
                args = new String[constraintList.length];

                for (int i = 0; i < constraintList.length; i++) {
                    if (i>0) buffer.append(" OR ");
                    // Each variant becomes its own bound "display_name LIKE ?" test joined with
                    // OR, and its argument is wrapped in % so the text may appear anywhere in the
                    // name.
                    buffer.append("display_name").append(" LIKE ?");
                    args[i] = "%" + constraintList[i] + "%";
                }
            }
            
            String[] rawQuery = getProjection();
            result = mCR.query(
                    ContactsContract.Contacts.CONTENT_URI,
                    rawQuery,
                    buffer == null ? null : buffer.toString(),
                    args, null);
        } else {
            // Without the permission, the existing cursor is returned as it is and no query is
            // made.
            result = getCursor();
        }
        return result;
    }
    
    
}
