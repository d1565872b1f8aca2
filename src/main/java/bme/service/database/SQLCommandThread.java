package bme.service.database;

import android.content.Context;
import android.database.SQLException;

import bme.activity.dialogs.ProgressDialogHandler;
import bme.activity.dialogs.ProgressThread;
import bme.database.adapters.DatabaseHelper;
import bme.database.sqlobjects.Event;

/**
 * Runs one maintenance command (VACUUM, REINDEX) on the app database and then closes the progress
 * dialog. A failure is written to the events log.
 */
public class SQLCommandThread extends ProgressThread {

	private String mSQLCommand;

	public SQLCommandThread(Context context, ProgressDialogHandler handler, String sqlCommand) {
		super(context, handler);
		mSQLCommand = sqlCommand;
	}

	@Override
	public void run() {
		DatabaseHelper databaseHelper = new DatabaseHelper(getContext());
		try {
			databaseHelper.getWritableDatabase().execSQL(mSQLCommand);
		} catch (SQLException e) {
			e.printStackTrace();
			Event.write(databaseHelper, e);
		}
		databaseHelper.close();
		getHandler().obtainMessage(ProgressDialogHandler.PROGRESS_END, 0).sendToTarget();
	}
}
