/*
 * Binds named database objects to list rows, spinner items and drop-down entries. A mapping
 * listener fills each object from a cursor row. It reads the row either as a listed object or as a
 * plain named object. getView chooses a layout from the parent type and from the resources set on
 * the adapter and the object collection. Layouts owned by the collection and the multi-spinner
 * layouts get a checkbox and collection-specific setup; any other layout is shown as a single
 * TextView with the name. refresh reloads silently, adds a placeholder item when nothing came
 * back, and then notifies once.
 */
package bme.database.adapters;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import biz.velrilix.budgetlib.R;

import bme.database.filter.BZFilters;
import bme.database.sqlbase.BZNamedObject;
import bme.database.sqlbase.BZObject;
import bme.database.sqlbase.BZObjectMappingListener;
import bme.database.sqlbase.BZObjects;

public class BZNamedObjectsAdapter extends BZObjectsAdapter {
    private BZNamedObjectsAdapterListener mBZNamedObjectsAdapterListener;
    private boolean mIsDropdown = false;
    private boolean mIsCheckBoxVisible;
    public interface BZNamedObjectsAdapterListener{
        void onGetView(View view);
    }

    @Override
    protected BZObjectMappingListener createObjectMappingListener() {
        return new BZObjectMappingListener() {

            @Override
            public void onMap(BZObject object, Cursor cursor,
                              DatabaseHelper databaseHelper, boolean multyCall) {
                // The object decides which columns it reads: listed objects load their
                // listed-object fields from the row, all others only their named-object fields.
                if(object.hasListedObject())
                    object.setAsListedObjectFromResultSet(cursor);
                else
                    object.setAsNamedObjectFromResultSet(cursor);

            }

            // Nested objects are not mapped by this adapter; the empty body leaves them as they
            // are, so only the flat row fields set in onMap are filled.
            @Override
            public void onMapNested(BZObject object,
                                    DatabaseHelper databaseHelper, String nestedFieldName,
                                    BZObject nestedObject, long nestedColumnValue,
                                    boolean multyCall) {

            }
        };
    }

    public BZNamedObjectsAdapter(Context context) {
        super(context);
    }

    public void setIsDropdown(boolean value) {
        mIsDropdown = value;
    }

    /**
     * Both of these constructors show the checkbox by default; the context-only constructor leaves
     * mIsCheckBoxVisible at its false default.
     */
    public BZNamedObjectsAdapter(Context context, BZObjects objects, String searchText, String customFilterSQL) {
        super(context, objects, searchText, customFilterSQL);
        mIsCheckBoxVisible = true;
    }
    public BZNamedObjectsAdapter(Context context, BZFilters filters, BZObjects objects, String searchText, String customFilterSQL) {
        super(context, filters, objects, searchText, customFilterSQL);
        mIsCheckBoxVisible = true;
    }

    public void setIsCheckboxVisible(boolean value) {
        mIsCheckBoxVisible = value;
    }
    public boolean isCheckboxVisible() {
        return mIsCheckBoxVisible;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = null;
        BZNamedObject namedObject = (BZNamedObject) getItem(position);
        int listViewResource;

        // The class is compared exactly, so a subclass of Spinner as parent takes the list branch.
        // Example: parent is a Spinner and getItemViewResource returns 0, so the row uses
        // namedobjects_item.
        if (parent.getClass() == Spinner.class) {
            if (getItemViewResource() > 0)
                listViewResource = getItemViewResource();
            else {
                listViewResource = R.layout.namedobjects_item;
            }
        } else {

            // A drop-down resource only replaces the collection's layout when the collection still
            // uses the default namedobjects_item; a collection with its own layout keeps it.
            if (getDropDownViewResource() > 0) {
                if(mObjects.getListViewItemResource() == R.layout.namedobjects_item) {
                    listViewResource = getDropDownViewResource();
                }
                else {
                    listViewResource = mObjects.getListViewItemResource();
                }
            }
            else
                listViewResource = mObjects.getListViewItemResource();

        }


        // Only these layouts get the checkbox and collection setup; any other layout must inflate
        // to a TextView root because of the casts in the else branch.
        if (listViewResource == mObjects.getListViewItemResource() ||
                listViewResource == R.layout.spinner_multi_item_single ||
                listViewResource == R.layout.spinner_multi_item_multi

        ) {
            if (convertView == null) {
                String service = Context.LAYOUT_INFLATER_SERVICE;
                LayoutInflater li = (LayoutInflater) mContext
                        .getSystemService(service);
                // Inflating with a null parent means layout params on the XML root are not applied
                // to the row.
                convertView = li.inflate(listViewResource, null);
            }
            CheckBox itemChecked = mObjects.getListViewCheckBox(convertView);
            if (itemChecked != null) {
                // The placeholder item that refresh adds with ID_EMPTY never shows a checkbox, and
                // neither does a null item.
                if (mIsCheckBoxVisible  && namedObject != null && namedObject.getID() != BZObject.ID_EMPTY) {
                    // The object is stored as the tag, so a recycled checkbox is tied to the item
                    // now shown in this row.
                    itemChecked.setTag(namedObject);
                    // The listener is detached before restoring the checked state, so setChecked
                    // on a recycled row cannot fire a change event. It is attached again
                    // afterwards.
                    itemChecked.setOnCheckedChangeListener(null);
                    if (namedObject != null)
                        itemChecked.setChecked(namedObject.getChecked());
                    itemChecked.setOnCheckedChangeListener(getCheckBoxOnCheckedChangeListener());

                    itemChecked.setVisibility(View.VISIBLE);
                } else {
                    itemChecked.setVisibility(View.GONE);
                }
            }

            if (namedObject != null) {
                mObjects.setupListViewItem(this, listViewResource,
                        convertView, position, namedObject);
            }

            view = convertView;

        } else {
            if (convertView == null) {

                view = (TextView) View.inflate(mContext, listViewResource,
                        null);
            } else {
                view = (TextView) convertView;
            }
            ((TextView) view).setText(namedObject.getName());
        }

        // This hook lets a caller adjust every row after it has been bound, in both layout
        // branches.
        if(mBZNamedObjectsAdapterListener != null){
            mBZNamedObjectsAdapterListener.onGetView(view);

        }

        return view;
    }

    /**
     * Drop-down rows inflate with the parent but are not attached to it, so the XML layout params
     * apply. With namedobjects_item the name lives in the item_name child; with any other resource
     * the root itself must be a TextView.
     */
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        TextView view;
        if (convertView == null) {

            LayoutInflater li = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            int VIEW_RESOURCE;
            if (getDropDownViewResource() > 0)
                VIEW_RESOURCE = getDropDownViewResource();
            else
                VIEW_RESOURCE = R.layout.namedobjects_item;

            convertView = li.inflate(VIEW_RESOURCE, parent, false);
            if (VIEW_RESOURCE == R.layout.namedobjects_item)
                view = (TextView) convertView.findViewById(R.id.item_name);
            else
                view = (TextView) convertView;

            // Ellipsizing is set only when the view is first created, because a recycled view
            // already carries it.
            view.setEllipsize(TextUtils.TruncateAt.END);
        } else {
            // A recycled view can come from either kind of layout, so it is told apart by its type
            // rather than by the resource.
            if (convertView instanceof TextView)
                view = (TextView) convertView;
            else
                view = (TextView) convertView.findViewById(R.id.item_name);
        }

        view.setText(((BZNamedObject)getItem(position)).getName());

        // The whole inflated row is returned, not only the TextView that received the name.
        return convertView;
    }

    /**
     * The list is reloaded without notifying so that the placeholder can be added before the
     * single notifyDataSetChanged. Example: the query returns 0 rows, and the list then holds one
     * item with ID ID_EMPTY and the caption string, which getView shows without a checkbox.
     */
    protected void refresh(int emptyItemCaptionResID) {
        refreshNoNotify();
        if (mObjects.getCount() == 0) {
            BZNamedObject item = (BZNamedObject) mObjects.createObject();
            item.setID(BZObject.ID_EMPTY);
            item.setName(mContext.getString(emptyItemCaptionResID));
            mObjects.add(item);
        }
        notifyDataSetChanged();
    }

    public void refreshData(int emptyItemCaptionResID) {
        refresh(emptyItemCaptionResID);

    }

}
