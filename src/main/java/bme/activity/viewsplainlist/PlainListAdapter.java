/*
 * Binds a list of PlainListItem to a ListView, with each item choosing its own row layout and
 * filling its own view. When items are set, a totals object is reset and fed by every item, and it
 * is handed to each row during getView. Row checkboxes write their state back into the item
 * through one shared listener, and an optional external listener is then notified. Bulk check,
 * toggle and count helpers let a hosting view drive a selection mode.
 */
package bme.activity.viewsplainlist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import biz.velrilix.budgetlib.R;

import bme.database.reporttotals.ExpandableReportTotals;
import bme.ui.preferences.BZAppPreferences;

import java.text.DecimalFormat;
import java.util.List;

public class PlainListAdapter<ItemsType extends PlainListItem> extends BaseAdapter {
    private final Context mContext;
    private List<ItemsType> mItems;
    private LayoutInflater mlayoutInflater;
    /**
     * A single instance serves every row; it finds the item through the checkbox tag set in
     * getView.
     */
    private CheckBoxOnCheckedChangeListener mCheckBoxOnChangeListener;

    public void setOnItemCheckToggled(PlainListAdapterOnItemCheckChangedListener
                                              onItemCheckToggled) {
        this.mOnItemCheckToggled = onItemCheckToggled;
    }

    private PlainListAdapterOnItemCheckChangedListener mOnItemCheckToggled;

    /**
     * Created once from the first non-empty list and reused, then re-initialised on every setItems
     * call.
     */
    private ExpandableReportTotals mTotals;

    public PlainListAdapter(Context context) {
        mContext = context;
        mCheckBoxOnChangeListener = new CheckBoxOnCheckedChangeListener();

    }

    public PlainListAdapter(Context context, List<ItemsType> items) {
        mContext = context;
        mItems = items;
        mCheckBoxOnChangeListener = new CheckBoxOnCheckedChangeListener();
    }

    /**
     * For example, a first call with 3 items creates totals from item 0, calls init and
     * accumulates all 3. A later call with an empty list keeps the same totals, calls init and
     * accumulates nothing, which resets them. A null list leaves the totals untouched.
     */
    public void setItems(List<ItemsType> items) {
        mItems = items;
        if (mItems != null) {
            if (mTotals == null && items.size() > 0) {
                mTotals = items.get(0).instaniateTotals();
            }
            if (mTotals != null) {
                mTotals.init();

                for (ItemsType item : mItems) {
                    item.accumulateinTotals(mTotals);
                }
            }
        }
    }

    @Override
    public int getCount() {
        // A null list is reported as empty, so the ListView can show its empty view.
        return mItems != null ? mItems.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        ItemsType obj = mItems.get(position);
        // A null entry yields id 0.
        return (obj != null) ? obj.getID() : 0;
    }

    private LayoutInflater getlayoutInflater() {
        // The inflater is fetched from the context once and cached.
        if (mlayoutInflater == null) {
            mlayoutInflater = (LayoutInflater) mContext.getSystemService(Context
                    .LAYOUT_INFLATER_SERVICE);
        }
        return mlayoutInflater;
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
        ItemsType item = mItems.get(position);
        if (item != null) {
            // Inflation happens only when no recycled view is supplied.
            if (v == null) {
                LayoutInflater inflater = getlayoutInflater();
                v = inflater.inflate(item.getViewItemResource(), parent, false);
            }

            // The previous item is passed (null for the first row) so an item can render relative
            // to the row above it, along with the shared totals.
            item.setupView(this, position, position > 0 ? mItems.get(position - 1) : null, mTotals,
                    v, parent);

            final CheckBox checkBox = (CheckBox) v.findViewById(R.id.item_checked);
            if (checkBox != null) {
                checkBox.setTag(item);
                // The listener is detached before restoring the saved state, so binding a recycled
                // row does not fire a check change the user never made.
                checkBox.setOnCheckedChangeListener(null);
                checkBox.setChecked(item.getChecked());
                checkBox.setOnCheckedChangeListener(mCheckBoxOnChangeListener);
            }

            return v;
        }
        return null;
    }

    /**
     * Returns the item's new checked state, or false for a null entry. The data-set notification
     * redraws the checkboxes.
     */
    public boolean toggleItem(int position) {
        ItemsType obj = mItems.get(position);
        boolean checked = false;
        if (obj != null) {
            obj.setChecked(!obj.getChecked());
            checked = obj.getChecked();
        }
        notifyDataSetChanged();
        return checked;
    }

    public int getCheckedItemsCount() {
        int cnt = 0;
        if (mItems != null) {
            for (ItemsType a : mItems) {
                if (a.getChecked()) {
                    cnt++;
                }
            }
        }
        return cnt;
    }

    public void setObjectsChecked(boolean value) {
        if (mItems != null) {
            for (ItemsType a : mItems) {
                a.setChecked(value);
            }
            // Reached for any non-null list, even an empty one; a null list skips the
            // notification.
            notifyDataSetChanged();
        }
    }

    public Context getContext() {
        return mContext;
    }


    /**
     * The view is hidden with GONE when the value is null or empty, so the empty field takes no
     * layout space.
     */
    public void setTextOrGone(View v, int resourceId, String value, int color) {
        TextView tv = (TextView) v.findViewById(resourceId);
        if (tv != null) {
            if (value != null && !value.isEmpty()) {
                tv.setText(value);
                tv.setTextColor(color);
                tv.setVisibility(View.VISIBLE);
            } else {
                tv.setVisibility(View.GONE);
            }
        }
    }

    public DecimalFormat getMoneyFormat() {
        return BZAppPreferences.getMoneyFormat(getContext());
    }

    public interface PlainListAdapterOnItemCheckChangedListener {
        public void onItemCheckChanged(PlainListItem object, boolean checkedState);
    }

    public class CheckBoxOnCheckedChangeListener implements CompoundButton
            .OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // The tag is the item bound in getView.
            PlainListItem object = (PlainListItem) buttonView
                    .getTag();
            if (object != null) {
                object.setChecked(isChecked);
            }
            // The external listener is still called when the tag is missing, and then receives a
            // null item.
            if (mOnItemCheckToggled != null) {
                mOnItemCheckToggled.onItemCheckChanged(object, isChecked);
            }
        }
    }

    private ExpandableReportTotals instaniateTotals() {
        return null;
    }
}
