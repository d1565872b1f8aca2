/*
 * Opens an alert whose pages edit a named object and, when it has details, each of its detail
 * rows. The master page and one page per detail are built as ObjectEditorView instances into
 * mViews. These are wrapped in a ViewsPageAdapter, which is also given to each view as its master
 * adapter, and shown in a ViewPager that can open on a chosen detail. The short show overload
 * opens on the first page with no OK listener, while the long one can jump to a detail by id and
 * react to OK.
 */
package bme.activity.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import biz.velrilix.budgetlib.R;

import bme.activity.adapters.ObjectEditorView;
import bme.activity.adapters.ViewsPageAdapter;
import bme.database.filter.BZFilters;
import bme.database.sqlbase.BZDetail;
import bme.database.sqlbase.BZDetails;
import bme.database.sqlbase.BZFieldPreferences;
import bme.database.sqlbase.BZNamedObject;
import bme.ui.preferences.BZAppPreferences;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class ObjectEditorDialog {
    /**
     * Number of blank detail rows the editor aims to keep available for new entries.
     */
    private static int EMPTY_DETAILS_ITEMS = 10;
    private final Context mContext;

    private ViewsPageAdapter<ObjectEditorView> mPagerAdapter;

    /**
     * Pages in display order: the master object first, then its details.
     */
    private ArrayList<ObjectEditorView> mViews;

    public ObjectEditorDialog(Context context){
        mContext = context;
        mViews = new ArrayList<>();
    }
    private void setMasterAdapter(ArrayList<ObjectEditorView> views, ViewsPageAdapter adapter) {
        for(ObjectEditorView view : views) {
            view.setMasterAdapter(adapter);
        }
    }
    /**
     * The master page uses the caller's mode, while every detail page is built in "edit" mode.
     */
    private void instaniateViews(BZNamedObject masterObject, BZFilters filters, BZFieldPreferences fieldPreferences, String mode,
                                 LayoutInflater inflator, ViewGroup viewGroup, ArrayList<ObjectEditorView> views){
        ObjectEditorView view = new ObjectEditorView(mContext);
        view.setObject(mContext, masterObject, mode, filters, null);
        view.setCaption(masterObject.getTypeTitleId());
        view.setFieldPreferences(fieldPreferences);

        mViews.add(view);
        if (masterObject.getHasDetails()) {
            BZDetails details = masterObject.getDetails(false);
            // Tops up the blank rows to EMPTY_DETAILS_ITEMS. For example, with 3 blank rows
            // already present, 10 - 3 = 7 are added, giving 10.
            details.addEmptyObjects(EMPTY_DETAILS_ITEMS-details.getEmptyCount(), masterObject);
            // The count is read after the top-up, so the blank rows get pages too.
            for(int i=0; i<details.getCount(); i++) {
                BZDetail detail = (BZDetail) details.getObject(i);

                view = new ObjectEditorView(mContext);

                // The view id is the detail's database id. getViewPositionById relies on it to
                // find the page for activeObjectId.
                view.setId(detail.getID());
                view.setObject(mContext, detail, "edit", filters, null);
                // The caption formats the detail's amount with the money format setting.
                DecimalFormat moneyFormat = BZAppPreferences.getMoneyFormat(mContext);
                view.setCaption(detail.getName(masterObject, moneyFormat));
                view.setFieldPreferences(fieldPreferences);
                mViews.add(view);
            }
        }
    }
    private View createPagerView(BZNamedObject masterObject, BZFilters filters, BZFieldPreferences fieldPreferences, String mode, long activeObjectId){
        LayoutInflater inflator = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View contentView = inflator.inflate(R.layout.viewpager_layout_dialog, null, false);

        ViewPager pager = (ViewPager) contentView.findViewById(R.id.pager);

        instaniateViews(masterObject, filters, fieldPreferences, mode, inflator, pager, mViews);

        mPagerAdapter = new ViewsPageAdapter<ObjectEditorView>(mViews);
        // Runs after the adapter exists, so each page can reach the adapter that holds all the
        // pages.
        setMasterAdapter(mViews, mPagerAdapter);

        pager.setAdapter(mPagerAdapter);

        // Ids that are not positive, such as the -1 passed by the short show overload, leave the
        // pager on its first page.
        if (activeObjectId > 0){
            int position = mPagerAdapter.getViewPositionById(activeObjectId);
            pager.setCurrentItem(position);
        }

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageScrollStateChanged(int position)	{

            }
            public void onPageScrolled(int position, float positionOffset,  int positionOffsetPixels){
            }
            public void onPageSelected(int position){

            }
        });

        return contentView;
    }

    private Dialog createDialog(BZNamedObject masterObject, BZFilters filters, BZFieldPreferences fieldPreferences, String mode, long activeObjectId, DialogInterface.OnClickListener positiveButtonListenner){
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

        builder.setTitle(masterObject.getTitle(mContext));

        View contentView = createPagerView(masterObject, filters, fieldPreferences, mode, activeObjectId);

        // With a null listener, OK simply closes the dialog.
        builder.setPositiveButton(android.R.string.ok, positiveButtonListenner);
        builder.setView(contentView);

        return builder.create();
    }
    private void showDialog(BZNamedObject masterObject, BZFilters filters, BZFieldPreferences fieldPreferences, String mode, long activeObjectId, DialogInterface.OnClickListener positiveButtonListenner){
        Dialog newDialog = createDialog(masterObject, filters, fieldPreferences, mode, activeObjectId, positiveButtonListenner);
        newDialog.show();
        // Done after show(). Clearing these flags lets the editor fields take focus and the soft
        // keyboard, and the next line asks for the keyboard to be visible when the dialog opens.
        newDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        newDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    public void show(BZNamedObject masterObject, BZFilters filters, BZFieldPreferences fieldPreferences, String mode){
        showDialog(masterObject, filters, fieldPreferences, mode, -1, null);
    }
    public void show(BZNamedObject masterObject, BZFilters filters, BZFieldPreferences fieldPreferences, String mode, long activeObjectId, DialogInterface.OnClickListener positiveButtonListenner){
        showDialog(masterObject, filters, fieldPreferences, mode, activeObjectId, positiveButtonListenner);
    }
}
