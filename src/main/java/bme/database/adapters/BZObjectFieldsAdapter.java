/*
 * Lists one object's editable fields as draggable rows, each with a checkbox for visibility. The
 * field order and visibility live in a BZFieldPreferences that is built for the object at
 * construction. Rows change those preferences in place, and moveItem reorders them as the user
 * drags. toJSONArray and fromJSONString save and load that layout. A row's drag handle only works
 * if setTouchHelper was called before the row was bound.
 */
package bme.database.adapters;

import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;

import biz.velrilix.budgetlib.R;

import bme.database.sqlbase.BZFieldPreference;
import bme.database.sqlbase.BZFieldPreferences;
import bme.database.sqlbase.BZObject;
import bme.ui.view.IconTextView;
import bme.utils.android.BZTheme;

import org.json.JSONArray;
import org.json.JSONException;

public class BZObjectFieldsAdapter
        extends RecyclerView.Adapter<BZObjectFieldsAdapter.ViewHolder> {
    /**
     * Row n of the list is preference n of this collection, in its current order.
     */
    BZFieldPreferences mPreferencese = new BZFieldPreferences();
    BZObject mObject;
    Context mContext;

    /**
     * A fresh instance of the class is created only to read its field metadata and preferences.
     */
    public BZObjectFieldsAdapter(Context context, Class<? extends BZObject> objectClass) {
        mContext = context;
        mObject = BZObject.getInstance(objectClass);
        mPreferencese.setObject(context, mObject);
    }
    public BZObjectFieldsAdapter(Context context, BZObject object) {
        mContext = context;
        mObject = object;
        mPreferencese.setObject(context, mObject);
    }


    /**
     * Rows bound before this call get no drag listener.
     */
    public void setTouchHelper(ItemTouchHelper touchHelper) {
        mTouchHelper = touchHelper;
    }

    private ItemTouchHelper mTouchHelper;

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.namedobjects_item_draggable, parent, false);
        return new ViewHolder(view);
    }
    public static class ViewHolder extends RecyclerView.ViewHolder {

        public ViewHolder(View view) {
            super(view);
        }
    }
    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final BZFieldPreference preference = mPreferencese.getPreference(position);
        final CheckBox checkBoxChecked = (CheckBox) holder.itemView.findViewById(R.id.item_checked);
        // The old listener is cleared before setChecked, so rebinding a recycled row cannot write
        // into another field's preference.
        checkBoxChecked.setOnCheckedChangeListener(null);
        checkBoxChecked.setChecked(preference.getVisible());
        // The checkbox is enabled again first, because a recycled row may have been disabled for a
        // required field.
        checkBoxChecked.setEnabled(true);

        // Required fields cannot be hidden: their checkbox shows the stored flag but is disabled
        // and gets no listener.
        if (!mObject.getEditableFieldRequired(preference.getKey()))
        checkBoxChecked.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                preference.setVisible(isChecked);
            }
        });
        else
            checkBoxChecked.setEnabled(false);

        IconTextView nameView = ((IconTextView) holder.itemView.findViewById(R.id.item_name));
        nameView.setText(mObject.getEditableFieldsName(preference.getKey(), "edit"));
        // Tapping the name toggles the checkbox, and the change goes through its listener.
        // Disabled (required) rows ignore the tap.
        nameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (checkBoxChecked.isEnabled())                checkBoxChecked.setChecked(!checkBoxChecked.isChecked());
            }
        });


        ImageView drag = (ImageView) holder.itemView.findViewById(R.id.item_drag);
        if (drag != null && mTouchHelper != null) {
            BZTheme.setImage(drag,  mContext, R.attr.ic_action_drag_handle, R.drawable.ic_action_drag_handle);
            // Dragging starts as soon as the handle is pressed. Returning false lets the touch
            // event continue to other handlers.
            drag.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent ev) {
                    if (MotionEventCompat.getActionMasked(ev) == MotionEvent.ACTION_DOWN) {
                        mTouchHelper.startDrag(holder);
                    }
                    return false;
                }
            });
        }

    }

    @Override
    public int getItemCount()
    {
        if (mPreferencese == null)
            return 0;
        else
            return mPreferencese.getCount();
    }

    /**
     * The data is moved first and then notified with the same indexes, so the animation matches
     * the new order. Example: moveItem(1, 3) puts row 1 at index 3.
     */
    public void moveItem(int i, int targetIndex) {
        mPreferencese.move(i, targetIndex);
        notifyItemMoved(i, targetIndex);
    }

    /**
     * Returns null when serialization throws a JSONException; the exception is only printed.
     */
    public JSONArray toJSONArray() {
        JSONArray jsonArray = null;
        try {
            jsonArray = mPreferencese.toJSONArray();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonArray;
    }

    /**
     * No notify call is made here, so rows already on screen keep the old layout until the adapter
     * is notified.
     */
    public void fromJSONString(String fieldsLayout) {
        mPreferencese.fromJSONString(fieldsLayout);
    }
}
