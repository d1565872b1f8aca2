/*
 * Shows the fields of a BZObject as a vertical RecyclerView list that the user can reorder by
 * dragging, with the adapter holding the field order and converting it to and from JSON. One of
 * the instantiateAdapter overloads must run before setupContentView, which hands the adapter to
 * the list and gives it the touch helper. The JSON methods then simply delegate to that adapter.
 */
package bme.activity.views;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;

import biz.velrilix.budgetlib.R;

import bme.activity.viewsbase.FilterablePagerView;
import bme.database.adapters.BZObjectFieldsAdapter;
import bme.database.sqlbase.BZObject;

import org.json.JSONArray;

public class ObjectFieldsView extends FilterablePagerView {
    private BZObjectFieldsAdapter mAdapter;

    public ObjectFieldsView(Context context) {
        super(context);
    }

    public void instantiateAdapter(BZObject bzObject) {
        mAdapter = new BZObjectFieldsAdapter(getContext(), bzObject);
    }

    public void instantiateAdapter(Class<? extends BZObject> bzObjectClass) {
        mAdapter = new BZObjectFieldsAdapter(getContext(), bzObjectClass);
    }

    @Override
    protected void setupContentView(View contentView) {
        RecyclerView list = (RecyclerView)contentView.findViewById(android.R.id.list);

        list.setHasFixedSize(true);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        list.setAdapter(mAdapter);

        // Only vertical drags are allowed; the swipe flags are 0, so onSwiped is never triggered
        // and rows cannot be swiped away.
        ItemTouchHelper touchHelper = new ItemTouchHelper(new ItemTouchHelper.Callback() {
            @Override
            public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                int dragDirection = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
                int swipeDirection = 0;

                return makeMovementFlags(dragDirection, swipeDirection);
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                // The adapter performs the actual reorder, and returning true tells the helper the
                // move was applied so dragging continues from the new position.
                mAdapter.moveItem(viewHolder.getAdapterPosition(), target.getAdapterPosition());
                return true;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {

            }
        });

        touchHelper.attachToRecyclerView(list);

        // Calling this with a null adapter would throw, which is why an adapter must be
        // instantiated before the content view is set up.
        mAdapter.setTouchHelper(touchHelper);
    }

    public BZObjectFieldsAdapter getAdapter() {
        return mAdapter;
    }

    public JSONArray toJSONArray() {
        return mAdapter.toJSONArray();
    }

    public void fromJSONString(String fromJSONString) {
        mAdapter.fromJSONString(fromJSONString);
    }

    @Override
    protected int getContentResource(Context context) {
        return R.layout.recycle_list_view;
    }

}
