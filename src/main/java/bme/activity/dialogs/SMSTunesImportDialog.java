/*
 * Builds and shows a paged dialog for importing SMS tune sets. show starts an AsyncTask whose
 * background step, createViews, may fetch a remote set, split it with synchronize into updated,
 * new and not-updated groups, add a set loaded from the local backup file, and store one page view
 * per kept group in mViews. When that finishes, the handler gets message 3 and the dialog is built
 * from mViews. OK saves each page's checked entries to the database, rewrites the backup file and
 * sends message 4. mViews is written on the background thread and read on the UI thread only after
 * onPostExecute, so the pager must not be built before the loader completes.
 */
package bme.activity.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import biz.velrilix.budgetlib.R;

import bme.activity.adapters.ViewsPageAdapter;
import bme.activity.viewslist.ExpandablePagerView;
import bme.database.adapters.DatabaseHelper;
import bme.database.adapters.IExpandableAdapter;
import bme.service.share.CountrySMSTunes;
import bme.service.share.ShareablePackageSMSTunes;
import bme.service.share.ShareableRunnable;
import bme.service.share.ShareableSMSTunes;

import java.util.ArrayList;
import java.util.List;

public class SMSTunesImportDialog
{
	private Context						mContext;
	private ViewsPageAdapter<ExpandablePagerView>	mPagerAdapter;
	private Dialog						mDialog;

	/**
	 * Filled by the loader off the UI thread and read by the pager adapter and the OK handler; it
	 * stays null until the first loader finishes.
	 */
	private List<ExpandablePagerView>	mViews;
	private ProgressDialogHandler		mHandler;

	public SMSTunesImportDialog(Context context, ProgressDialogHandler handler)
	{
		mContext = context;
		mHandler = handler;
	}

	/**
	 * Adds a page only when the set has entries or skipEmpty is false. The caption resource id
	 * doubles as the view id, which the OK handler later compares to tell the backup and updated
	 * pages apart. The caption text is a format pattern filled with getChildrenCount(), not
	 * getCount().
	 */
	private void addView(ArrayList<ExpandablePagerView> array, CountrySMSTunes tunes, int caption, boolean skipEmpty)
	{
		if ((tunes.getCount() > 0) || (skipEmpty == false))
		{
			// Sorts the passed set in place, so the adapter and the later save both see the sorted
			// order.
			tunes.sortByName();
			ExpandablePagerView view = new ExpandablePagerView(mContext);
			view.setId(caption);
			
			String strCaption = mContext.getString(caption);
			strCaption = String.format(strCaption, tunes.getChildrenCount());
			view.setCaption(strCaption);
			view.instantiateAdapter(tunes, "", "");
			array.add(view);
		}
	}

	private ArrayList<ExpandablePagerView> createViews()
	{
		ArrayList<ExpandablePagerView> array = new ArrayList<ExpandablePagerView>();

		CountrySMSTunes needUpdateFromInternetTunes = null;
		if (ShareablePackageSMSTunes.isExchangeAllowed(mContext))
		{
			// The runnable runs on its own thread and is never joined, so it overlaps with the
			// remote load on the next line.
			ShareableRunnable runnable = new ShareableRunnable(mContext);

			Thread thread = new Thread(runnable);
			thread.start();

			needUpdateFromInternetTunes = CountrySMSTunes.loadFromWebAddress(CountrySMSTunes.SHAREABLE_SHARE_ADDRESS, CountrySMSTunes.SHAREABLE_FILENAME);
		}
		// A null remote result skips all three sync pages.
		if (needUpdateFromInternetTunes != null)
		{
			CountrySMSTunes notUpdatedTunes = new CountrySMSTunes();
			CountrySMSTunes updatedTunes = new CountrySMSTunes();
			CountrySMSTunes newTunes = new CountrySMSTunes();
			// synchronize fills the three empty sets passed in, which then become pages in the
			// order updated, new, not updated; empty groups are dropped.
			needUpdateFromInternetTunes.synchronize(mContext, updatedTunes, notUpdatedTunes, newTunes);

			addView(array, updatedTunes, R.string.dialog_smstunes_import_updated, true);
			addView(array, newTunes, R.string.dialog_smstunes_import_new, true);
			addView(array, notUpdatedTunes, R.string.dialog_smstunes_import_not_updated, true);
		}
		// Guarantees at least one sync page. If no remote set arrived or all three groups were
		// empty, an empty "new" page is still shown, because skipEmpty is false here.
		if (array.isEmpty())
		{
			CountrySMSTunes emptyTunes = new CountrySMSTunes();
			addView(array, emptyTunes, R.string.dialog_smstunes_import_new, false);
		}

		// The backup page comes last and appears only when the file yields a non-null, non-empty
		// set.
		CountrySMSTunes backupedTunes = CountrySMSTunes.loadFromFile(mContext.getFilesDir(), CountrySMSTunes.SHAREABLE_FILENAME);
		if (backupedTunes != null)
			addView(array, backupedTunes, R.string.dialog_smstunes_import_backuped, true);

		return array;
	}

	private View createPagerView()
	{
		// Wraps mViews, so the loader must already have set it.
		mPagerAdapter = new ViewsPageAdapter<ExpandablePagerView>(mViews);

		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rootView = inflater.inflate(R.layout.viewpager_layout_dialog, null, false);

		ViewPager pager = (ViewPager) rootView.findViewById(R.id.pager);
		pager.setAdapter(mPagerAdapter);
		// Every callback is empty, so changing pages has no effect beyond the pager's own
		// scrolling.
		pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{
			@Override
			public void onPageScrollStateChanged(int arg0)
			{}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2)
			{}

			@Override
			public void onPageSelected(int arg0)
			{}
		});

		return rootView;
	}

	private Dialog createDialog(int captionID)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

		builder.setTitle(captionID);
		View contentView = createPagerView();

		builder.setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener()
		{

			public void onClick(DialogInterface dialog, int id)
			{
				CountrySMSTunes  tunesForStringComparison = null;
				ShareableSMSTunes backupedTunes = null;

				// Each page that has a non-null item set gets its checked entries saved through
				// its own DatabaseHelper, which is closed right after.
				for (ExpandablePagerView view : mViews)
				{
					IExpandableAdapter adapter = view.getAdapter();
					if (adapter != null)
					{
						CountrySMSTunes smstunes = (CountrySMSTunes) adapter.getExpandableItems();
						if (smstunes != null)
						{
							DatabaseHelper databaseHelper = new DatabaseHelper(mContext);
							
                            ShareableSMSTunes shareablesmstunes = smstunes.convertToShareableSMSTunes(true, false);
							shareablesmstunes.saveChecked(databaseHelper);
							databaseHelper.close();
							
							// Matches the ids that addView set from caption resource ids. addView
							// makes at most one backup page and one updated page, so each variable
							// is assigned at most once.
							if (view.getId() == R.string.dialog_smstunes_import_backuped)
							    backupedTunes = shareablesmstunes;
							else
							if (view.getId() == R.string.dialog_smstunes_import_updated)
							    tunesForStringComparison = smstunes;
						}
					}
				}
				
				// Runs only when a backup page exists. That set is prepared for backup, the
				// updated set is merged in with addUnique, and the result is written under the
				// same file name it was loaded from.
				if (backupedTunes != null)
                {
				    backupedTunes.prepareForBackup(true);
				    
				    if (tunesForStringComparison != null)
				        backupedTunes.addUnique(tunesForStringComparison.convertToShareableSMSTunes(false, false));
				    
				    backupedTunes.saveToXMLFile(mContext.getFilesDir(), CountrySMSTunes.SHAREABLE_FILENAME);
                }
				
				if (mHandler != null)
				{
					// Code 4 marks that the import was saved; the loader sends code 3 just before
					// the dialog opens.
					Message message = mHandler.obtainMessage(4, 0);
					message.sendToTarget();
				}

			}
		});
		builder.setNegativeButton(android.R.string.cancel, new android.content.DialogInterface.OnClickListener()
		{

			public void onClick(DialogInterface dialog, int id)
			{}
		});
		builder.setView(contentView);

		return builder.create();
	}

	private void showDialog(int captionID)
	{
		mDialog = createDialog(captionID);

		mDialog.show();
		// Clears the flags that block focus and the input method, then asks for the soft keyboard;
		// this is done on the window after show().
		mDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		mDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
	}

	public void show(int captionID)
	{
		// A new loader is made on each call, because an AsyncTask instance can be executed only
		// once.
		SMSTunesLoader smstunesLoader = new SMSTunesLoader(captionID);
		smstunesLoader.execute();
	}

	private class SMSTunesLoader extends AsyncTask<Void, Void, Void>
	{
		private int	mCaptionResourceId;

		public SMSTunesLoader(int captionResourceId)
		{
			mCaptionResourceId = captionResourceId;
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			// Runs off the UI thread, so the network and file loads in createViews do not block
			// the UI.
			mViews = createViews();
			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid)
		{
			if (mHandler != null)
			{
				Message message = mHandler.obtainMessage(3, 0);
				message.sendToTarget();
			}
			// Runs on the UI thread after doInBackground, so mViews is ready when the pager is
			// built.
			showDialog(mCaptionResourceId);
		}
	}

}
