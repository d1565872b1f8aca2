/*
 * Saves a parsed OFX document to the database on a background thread, handing the progress handler
 * to the document so it can report as it goes. It then asks widgets and reports to refresh and
 * posts message 4 with no object, then message 3 with 0. The import options must be set before the
 * thread starts, since run() reads them with no null check.
 */
package bme.service.imports;

import android.content.Context;

import bme.activity.dialogs.ProgressDialogHandler;
import bme.activity.dialogs.ProgressThread;
import bme.activity.views.ImportFileSettingsView;
import bme.formats.ofx.OFXDocument;
import bme.utils.appwidgets.Messages;

public class OFXWriterThread extends ProgressThread
{
	private OFXDocument mOFXDocument;
	private ImportFileSettingsView.ImportOptions mImportOptions;
	
	public OFXWriterThread(Context context, ProgressDialogHandler handler, OFXDocument items) 
	{
		super(context, handler);	
		
		mOFXDocument = items;
	}
	
	public void setImportOptions(ImportFileSettingsView.ImportOptions options)
	{
		mImportOptions = options;
	}
	
	@Override
	public void run() 
	{	
		mOFXDocument.saveToDatabase(getContext(), getHandler(), mImportOptions.getUseEventsLog(), mImportOptions);

		Messages.sendWidgetsUpdate(getContext());	    
		Messages.sendReportsRefresh(getContext());
		
	    getHandler().obtainMessage(4, null).sendToTarget();    
		getHandler().obtainMessage(3, Integer.valueOf(0)).sendToTarget();    
	}
}
