/*
 * Saves parsed CSV transactions to the database on a background thread, with progress going to the
 * dialog handler. It then asks app widgets and reports to refresh, and posts message 4 with no
 * object followed by message 3 with 0. setImportOptions must be called before the thread starts,
 * because run() reads the options with no null check.
 */
package bme.service.imports;

import android.content.Context;

import bme.activity.dialogs.ProgressDialogHandler;
import bme.activity.dialogs.ProgressThread;
import bme.activity.views.ImportFileSettingsView;
import bme.formats.csv.CSVTransactions;
import bme.utils.appwidgets.Messages;

public class CSVWriterThread extends ProgressThread
{
	private CSVTransactions mTransactions;
	private ImportFileSettingsView.ImportOptions mImportOptions;

	public CSVWriterThread(Context context, ProgressDialogHandler handler, CSVTransactions items) 
	{
		super(context, handler);	
		
		mTransactions = items;
	}

	public void setImportOptions(ImportFileSettingsView.ImportOptions options)
	{
		mImportOptions = options;
	}	

	@Override
	public void run() 
	{	
		mTransactions.setHandler(getHandler());		
		// The events-log flag is taken from the options and passed on next to the whole options
		// object.
		mTransactions.saveToDatabase(getContext(), mImportOptions.getUseEventsLog(), mImportOptions);

		Messages.sendWidgetsUpdate(getContext());	    
		Messages.sendReportsRefresh(getContext());
		
	    getHandler().obtainMessage(4, null).sendToTarget();    
		getHandler().obtainMessage(3, Integer.valueOf(0)).sendToTarget();    
	}
}
