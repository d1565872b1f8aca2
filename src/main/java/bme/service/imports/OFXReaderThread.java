/*
 * Parses an OFX file on a background thread and posts the resulting document to the progress
 * handler as message 4, then message 3 with 0. This is the same sequence the CSV reader uses.
 * Unlike the CSV reader, the OFX reader is given no handler, so no progress is sent while parsing.
 */
package bme.service.imports;

import android.content.Context;

import bme.activity.dialogs.ProgressDialogHandler;
import bme.activity.dialogs.ProgressThread;
import bme.formats.ofx.OFXDocument;
import bme.formats.ofx.OFXReader;

import java.io.File;

public class OFXReaderThread extends ProgressThread
{
	private File mFile;

	public OFXReaderThread(Context context, ProgressDialogHandler handler, File file)
	{
		super(context, handler);
		
		mFile = file;
	}

	@Override
	public void run()
	{	
		OFXReader reader = new OFXReader();
		OFXDocument items = reader.read(mFile);
		
	    getHandler().obtainMessage(4, items).sendToTarget();    
		getHandler().obtainMessage(3, Integer.valueOf(0)).sendToTarget();    
	}
}
