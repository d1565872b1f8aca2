package bme.database.adapters;

import android.os.AsyncTask;

/**
 * Background loader of list and chart data. A loader that is asked to refresh while it runs
 * reports that through getRestartRestartRequired, so the running selection can stop early and a
 * new loader is started when this one finishes.
 */
public abstract class BZDataLoader extends AsyncTask<Void, Integer, Void> {

	/**
	 * Runs on the thread pool, so several loaders (one per list or chart) work at the same time
	 * instead of waiting in the serial queue.
	 */
	public void executeInParalel() {
		executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	public abstract boolean getRestartRestartRequired();
}
