/*
 * Reads a CSV file on a background thread and passes the progress handler to the reader so it can
 * report as it reads. When reading ends it posts the parsed transactions to the handler as message
 * 4, then message 3 with 0. The result message is sent first, so it reaches the handler before
 * message 3.
 */
package bme.service.imports;

import android.content.Context;

import bme.activity.dialogs.ProgressDialogHandler;
import bme.activity.dialogs.ProgressThread;
import bme.formats.csv.CSVReader;
import bme.formats.csv.CSVTransactions;

import java.io.File;

public class CSVReaderThread extends ProgressThread
{
	private File mFile;

	public CSVReaderThread(Context context, ProgressDialogHandler handler, File file)
	{
		super(context, handler);
		
		mFile = file;
	}

	@Override
	public void run()
	{	
		CSVTransactions items;
		CSVReader reader = new CSVReader();
		reader.setHandler(getHandler());
		items = reader.read(getContext(), mFile, true);
	    getHandler().obtainMessage(4, items).sendToTarget();    
		getHandler().obtainMessage(3, Integer.valueOf(0)).sendToTarget();    
	}
}
