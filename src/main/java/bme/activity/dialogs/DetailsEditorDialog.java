/*
 * Shows a master object's details as swipeable edit pages in an alert with an OK button. Its
 * inputs come through setters: the context, master object, details, master adapter and OK listener
 * all need to be set before show(), because the pager adapter is built from them at that moment. A
 * page-change listener records the visible page, so updateSpinnerValue writes a chosen name and id
 * into the page the user is looking at.
 */
package bme.activity.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import biz.velrilix.budgetlib.R;

import bme.activity.adapters.DetailsEditorPageAdapter;
import bme.database.adapters.BZObjectAdapter;
import bme.database.sqlbase.BZDetails;
import bme.database.sqlbase.BZObject;

public class DetailsEditorDialog {
    private Context mContext;
    private BZObject mMasterObject;
    private BZDetails mDetails;
    /**
     * Index of the selected pager page. It starts at 0 to match the first page shown when the
     * pager opens.
     */
    private int mPagerPosition = 0;
    private BZObjectAdapter mMasterAdapter;
    private DialogInterface.OnClickListener mOnPositiveButtonClickListenner;
    private Dialog mDialog;

    private DetailsEditorPageAdapter mPagerAdapter;

    public DetailsEditorDialog(){
    }
    public int getSplittedCount(){
        return 0;
    }
    private View createPagerView(){
        LayoutInflater inflator = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View contentView = inflator.inflate(R.layout.objecteditor_view, null);

        ViewPager pager = (ViewPager) contentView.findViewById(R.id.pager);
        // The page adapter is always created in "edit" mode, whatever the master object is.
        mPagerAdapter = new DetailsEditorPageAdapter(mContext, mMasterObject, mDetails, "edit");
        mPagerAdapter.setMasterAdapter(mMasterAdapter);
        pager.setAdapter(mPagerAdapter);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageScrollStateChanged(int position)	{

            }
            public void onPageScrolled(int position, float positionOffset,  int positionOffsetPixels){
            }
            public void onPageSelected(int position){
                mPagerPosition = position;
            }
        });

        return contentView;
    }
    private Dialog createDialog(String title){
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        // An empty title falls back to the split-transaction title resource. A null title throws
        // here because isEmpty is called on it.
        if (title.isEmpty())
            builder.setTitle(R.string.menu_object_editor_transaction_split);
        else
            builder.setTitle(title);

        View contentView = createPagerView();
        // The listener is read when the dialog is built, so setting a new one after show() does
        // not change the open dialog.
        builder.setPositiveButton(android.R.string.ok, mOnPositiveButtonClickListenner);
        builder.setView(contentView);

        return builder.create();
    }
    private void showDialog(String title){
        mDialog = createDialog(title);
        mDialog.show();
        // Done after show(). Clearing these window flags lets the pages' input fields take focus
        // and use the soft keyboard, and the next line asks for the keyboard to be visible when
        // the dialog opens.
        mDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        mDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    public void show(String title){
        showDialog(title);
    }
    public void setOnPositiveButtonClickListenner(DialogInterface.OnClickListener listenner){
        mOnPositiveButtonClickListenner = listenner;
    }

    public void setContext(Context context){
        mContext = context;
    }
    public void setMasterObject(BZObject masterObject){
        mMasterObject = masterObject;
    }
    public void setDetails(BZDetails details){
        mDetails = details;
    }
    public void setMasterAdapter(BZObjectAdapter adapter){
        mMasterAdapter = adapter;
    }

    public boolean isShowing(){
        // Returns false before the first show(), when no dialog exists yet.
        return mDialog != null ? mDialog.isShowing() : false;
    }


    public void updateSpinnerValue(String name, long id){
        // Does nothing until show() has built the pager adapter. After that it targets the page
        // last reported by onPageSelected.
        if (mPagerAdapter != null)
            mPagerAdapter.updateSpinnerValue(mPagerPosition, name, id);
    }
}
