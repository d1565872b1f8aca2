package bme.ui.changes;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import biz.velrilix.budgetlib.R;

/**
 * List adapter of the changes and getting-started dialog. Subclasses load the lines in loadStrings
 * and may style each row in setupView. setLayoutId must be called before the list is shown.
 */
public abstract class BaseChangesAdapter extends ArrayAdapter<String> {
    private int mLayoutId;

    public BaseChangesAdapter(Context context) {
        this(context, new ChangesItems());
    }

    private BaseChangesAdapter(Context context, ChangesItems changesItems) {
        super(context, 0, changesItems);
        loadStrings(context, changesItems);
    }

    public void setLayoutId(int layoutId) {
        mLayoutId = layoutId;
    }

    protected abstract void loadStrings(Context context, ChangesItems changesItems);

    /**
     * Shows the line in the row's "name" view.
     */
    protected void setupView(View view, int position) {
        TextView textView = (TextView) view.findViewById(R.id.name);
        if (textView != null) {
            textView.setText(getItem(position));
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(mLayoutId, parent, false);
        }
        setupView(view, position);
        return view;
    }
}
