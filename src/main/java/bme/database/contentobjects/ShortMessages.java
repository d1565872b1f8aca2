/*
 * Lists SMS inbox messages for the app's list and expandable views. getSelectQuery, getSortOrder
 * and getTableAliasForField supply the selection text, order and column naming used when the inbox
 * is queried. afterSelect then adds app notifications converted into messages and re-sorts the
 * whole list by date, so both sources interleave. The view setup methods fill list rows with the
 * message body and child rows with tagged text colored per series.
 */
package bme.database.contentobjects;

import android.view.View;
import android.widget.TextView;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.BZExpandableListAdapter;
import bme.database.adapters.BZObjectsAdapter;
import bme.database.adapters.DatabaseHelper;
import bme.database.colors.SeriesReadableColors;
import bme.database.contentbase.BZContentObjects;
import bme.database.cursor.BZCursorColumnsIndexes;
import bme.database.cursor.ShortMessageIndexes;
import bme.database.filter.BZFilters;
import bme.database.sqlbase.BZEditable;
import bme.database.sqlbase.BZNamedObject;
import bme.database.sqlbase.BZObject;
import bme.database.sqlobjects.AppNotification;
import bme.database.sqlobjects.AppNotifications;
import bme.ui.view.BZAppColors;
import bme.ui.view.TaggedTextView;

import java.util.Collections;
import java.util.Comparator;

public class ShortMessages extends BZContentObjects {
    /**
     * Whitespace and punctuation characters written in regex-escaped form, handed to the tagged
     * text view as its tag pattern.
     */
    public static String TAG_PATTERN = "\\s\\.,:;\\(\\)\\[\\]\\\"";

    @Override
    public int getTitleId() {
        return R.string.bz_sms_messages;
    }

    public ShortMessages(){
        super();

        setTableName("content://sms/inbox");
    }

    @Override
    protected BZCursorColumnsIndexes getColumnsIndexesInstance(){
        return new ShortMessageIndexes();
    }

    @Override
    public int getListViewItemResource() {
        return R.layout.namedobjects_item_sms;
    }

    public int getChildViewItemResource() {
        return R.layout.spinner_tagged_child;
    }

    @Override
    protected String getSortOrder() {
        // Uses the provider's column name, so the newest messages come first.
        return "date DESC";
    }
    @Override
    protected String getTableAliasForField(String iFieldName) {
        // Inbox columns are named without any table alias prefix.
        return "";
    }
    @Override
    protected String getSelectQuery(DatabaseHelper iDatabase, BZEditable iParent, String iConnectedTableName, String iConnectedTableIdField) {
        // Returns only a selection condition, not a full query, and stays empty when a parent is
        // given that is not a filter set.
        String where = "";
        if (iParent != null) {
            if (BZFilters.class.isAssignableFrom(iParent.getClass())) {
                where = ((BZFilters) iParent).getConditions(iDatabase.getContext(), false, iConnectedTableIdField);
            }
        }
        else{
            // With no parent, the connected id field text itself becomes the condition, wrapped in
            // parentheses.
            if (iConnectedTableIdField!=null && !iConnectedTableIdField.isEmpty())
                where = " (" + iConnectedTableIdField + ")";
        }
        return where;
    }

    @Override
    protected void afterSelect(DatabaseHelper iDatabase, BZEditable iParent, String iConnectedTableName, String iConnectedTableIdField, String[] iAdditionalFields, Boolean iSetDetails) {
        // Notifications are loaded with the same filter listener and selection arguments, so they
        // match the same criteria as the messages.
        AppNotifications nf = new AppNotifications();
        nf.setSQLQueryCustomFilterListener(getSQLQueryCustomFilterListener());
        nf.getSimpleObjects(iDatabase, iParent, iConnectedTableName, iConnectedTableIdField, iAdditionalFields);
        for(BZObject nfo : nf.getObjects()){
            ShortMessage sm = new ShortMessage();
            // Each notification becomes a message carrying its name, its date in milliseconds and
            // its address, and is appended after the inbox rows.
            sm.copyAsNamedObject(nfo);
            AppNotification nfo2 = (AppNotification) nfo;
            sm.setDate(nfo2.getDate().getTime());
            sm.setAddress(nfo2.getAddress());
            this.mObjects.add(sm);
        }

        // Newest messages first
        Collections.sort(mObjects, new Comparator<BZObject>() {
            // The casts need every entry in mObjects to be a ShortMessage. A later date sorts
            // first: dates 100 and 200 compare as 1, which puts 200 ahead. Equal dates keep their
            // order because Collections.sort is stable.
            public int compare(BZObject a, BZObject b) {
                if (((ShortMessage)a).getDate() < ((ShortMessage)b).getDate())
                    return 1;
                else
                    if (((ShortMessage)a).getDate() == ((ShortMessage)b).getDate())
                        return 0;
                    else
                        return -1;
            }
        });

    }

    @Override
    public void setupListViewItem(BZObjectsAdapter iAdapter, int iPosition, View iView, int iCurrentTitleId, BZNamedObject iObject) {
        super.setupListViewItem(iAdapter, iPosition, iView, iCurrentTitleId, iObject);

        ShortMessage m = (ShortMessage) iObject;
        // The summary view is optional in the layout, and when present it shows the body in the
        // secondary text color.
        TextView tv = (TextView) iView.findViewById(R.id.item_summary);
        if (tv!=null) {
            tv.setText(m.getName());
            tv.setTextColor(BZAppColors.SECONDARY_TEXT_COLOR);
        }
    }

    @Override
    public void setupChildViewItem(BZExpandableListAdapter iAdapter,
                                   int iGroupPosition,
                                   View iView, BZNamedObject iObject,
                                   int iChildPosition,
                                   int iSeriesCount) {
        TaggedTextView tv = (TaggedTextView) iView.findViewById(R.id.item_name);
        // The tag color depends on the series count and wraps after eleven series.
        tv.setTagBackgroundColor(SeriesReadableColors.getColor(iSeriesCount));
        tv.setTagPattern(TAG_PATTERN);
        tv.setTaggedText(iObject.getName());
    }
}
