package bme.ui.help;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * Lists the help labels as "number. description" rows.
 */
public class HelpAdapter extends BaseAdapter {
    private Context mContext;
    private HelpItems mHelpItems;

    public HelpAdapter(Context context, HelpItems helpItems) {
        mContext = context;
        mHelpItems = helpItems;
    }

    @Override
    public int getCount() {
        return mHelpItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mHelpItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return mHelpItems.get(position).getNumber();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(android.R.layout.simple_list_item_1, parent, false);
        }
        HelpItems.HelpItem item = mHelpItems.get(position);
        TextView textView = (TextView) view.findViewById(android.R.id.text1);
        textView.setText(item.getNumber() + ". " + item.getDescription());
        return view;
    }
}
