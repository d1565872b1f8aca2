/*
 * Lets the user pick list view settings, limited to an ID range chosen by the calling activity's
 * class, either to create shortcuts or to pick one setting to run. The constructor builds one
 * adapter, and both dialogs share it and its checked state. runShortcut keeps the selection to a
 * single row and reports the first checked ID to the listener. createShortcut allows several rows,
 * creates a shortcut for each in createShortcuts, and then reports -1. Both dialogs call onCancel
 * on Cancel and are stretched to fill the screen after show.
 */
package bme.activity.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AlertDialogLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.BZNamedObjectsAdapter;
import bme.database.adapters.BZObjectsAdapter;
import bme.database.sqlbase.BZObject;
import bme.database.sqlbase.BZObjects;
import bme.database.sqlobjects.ListViewSetting;
import bme.database.sqlobjects.ListViewSettings;
import bme.database.virtualobjects.ListViews;

public class ShortcutCreateDialog
{
    private Activity mContext;
    private AlertDialog mDialog;
    BZNamedObjectsAdapter mAdapter;

    /**
     * May be null; every callback below is then skipped.
     */
    ShortcutCreateDialogResult mShortcutCreateDialogResult;
    
    public static interface ShortcutCreateDialogResult
    {
        /**
         * Receives the chosen ID from runShortcut and -1 from createShortcut.
         */
        abstract void onReady(ShortcutCreateDialog dialog, long listViewSettingsID);
        abstract void onCancel(ShortcutCreateDialog dialog);
    }
    
    public ShortcutCreateDialog(Activity context)
    {
        mContext = context;
        
        ListViewSettings listViewSettings = new ListViewSettings();
        // The filter keeps rows with ListViews_ID between the class's min and max, both inclusive.
        // For example, a min of 10 and a max of 19 gives "ListViews_ID >= 10 AND ListViews_ID <=
        // 19".
        mAdapter = new BZNamedObjectsAdapter(context, null, listViewSettings, "", "ListViews_ID >= " + ListViews.getListViewMinId(context.getClass()) + 
                                                                                 " AND ListViews_ID <= " + ListViews.getListViewMaxId(context.getClass()));
    }
    
    private void createShortcuts()
    {
        BZObjects namedObjects = mAdapter.getObjects();
        // One object is reused: selectID loads it by the checked item's ID before each
        // createShortcut call.
        ListViewSetting listViewSettings = new ListViewSetting();
        for (int i = 0; i < namedObjects.getCount(); i++)
        {
            // The cast relies on the adapter having been built over a ListViewSettings collection
            // in the constructor.
            ListViewSetting listViewSetting = (ListViewSetting) namedObjects.getObject(i);
            if (listViewSetting.getChecked() == true)
            {
                listViewSettings.selectID(mAdapter.getDatabaseHelper(), listViewSetting.getID());
                listViewSettings.createShortcut(mContext, "listViewSettingsID");
            }
        }
    }
    
    public void runShortcut()
    {
    	AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
    	builder.setTitle(mContext.getTitle() + " - " + mContext.getResources().getString(R.string.menu_run_shortcut));

    	View rootNamedObjectsView = View.inflate(mContext, R.layout.namedobjects, null);
    	ListView listView = (ListView) rootNamedObjectsView.findViewById(android.R.id.list);
    	listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // All rows are cleared before the toggle, so the tap acts from an all-clear state
                // and no other row stays checked.
                mAdapter.setObjectsChecked(false);
                mAdapter.toggleObject(position);
            }
            
        });
    	// Covers checks that do not come through a row tap. Whenever an object becomes checked,
    	// every other object is cleared.
    	mAdapter.setOnItemCheckToggled(new BZObjectsAdapter.BZObjectsAdapterOnItemCheckChangedListener()
        {
            
            @Override
            public void onItemCheckChanged(BZObject obj, boolean NewChecked)
            {
                if (NewChecked == true)
                {
                    mAdapter.setObjectsChecked(false, obj);
                }
            }
        });
    	
    	listView.setAdapter(mAdapter);

    	builder.setView(rootNamedObjectsView);
    	builder.setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener()
    	{
    		public void onClick(DialogInterface dialog, int which)
    		{
    		    dialog.dismiss();
    		    
    			if (mShortcutCreateDialogResult != null)
    			{
    			    // With the single-select rules above, the first checked ID is the only one.
    			    // The dialog is dismissed before the listener runs.
    			    long listViewSettingsID = mAdapter.getFirstCheckedID(); 
    			    mShortcutCreateDialogResult.onReady(ShortcutCreateDialog.this, listViewSettingsID);
    			}
    		}
    	});
    	builder.setNegativeButton(android.R.string.cancel, new android.content.DialogInterface.OnClickListener()
    	{
    		public void onClick(DialogInterface dialog, int which)
    		{
    			dialog.cancel();
    			if (mShortcutCreateDialogResult != null)
                    mShortcutCreateDialogResult.onCancel(ShortcutCreateDialog.this);
    		}
    	});

    	mDialog = builder.create();
    	mDialog.show();
    	// Uses the parentPanel id from the flipview library's R class and makes that panel match
    	// its parent, so the content can fill the stretched window.
    	AlertDialogLayout layout = (AlertDialogLayout) mDialog.getWindow().findViewById(eu.davidea.flipview.R.id.parentPanel);
    	layout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    	
    	//Stretch the dialog window to the full screen size
    	mDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    public void createShortcut()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(mContext.getTitle() + " - " + mContext.getResources().getString(R.string.menu_create_shortcut));
        
        View rootNamedObjectsView = View.inflate(mContext, R.layout.namedobjects, null);
        ListView listView = (ListView) rootNamedObjectsView.findViewById(android.R.id.list);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // A plain toggle with no clearing, so several rows can be checked for shortcut
                // creation.
                mAdapter.toggleObject(position);
            }
            
        });
        
        listView.setAdapter(mAdapter);

        builder.setView(rootNamedObjectsView);
        builder.setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                // Shortcuts are created before the dialog closes and before onReady gets -1.
                createShortcuts();
                dialog.dismiss();
                if (mShortcutCreateDialogResult != null)
                    mShortcutCreateDialogResult.onReady(ShortcutCreateDialog.this, -1);
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new android.content.DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.cancel();
                if (mShortcutCreateDialogResult != null)
                    mShortcutCreateDialogResult.onCancel(ShortcutCreateDialog.this);
            }
        });

        mDialog = builder.create();
        mDialog.show();
        AlertDialogLayout layout = (AlertDialogLayout) mDialog.getWindow().findViewById(eu.davidea.flipview.R.id.parentPanel);
        layout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        
        mDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }
    
    /**
     * The click handlers read this field at click time, so it can be set before or after a dialog
     * is shown.
     */
    public void setShortcutCreateDialogResult(ShortcutCreateDialogResult shortcutCreateDialogResult)
    {
        mShortcutCreateDialogResult = shortcutCreateDialogResult;
    }
}
