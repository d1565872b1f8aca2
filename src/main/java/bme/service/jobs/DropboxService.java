/*
 * Runs a Dropbox sync as a JobScheduler job on a new thread, off the main thread. Returning true
 * keeps the job open until jobFinished is called, and the false passed there asks for no
 * reschedule. onStopJob returns false, so a job the system stops is not retried.
 */
package bme.service.jobs;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;

import bme.service.network.DropboxSyncRunnable;

@TargetApi(21)
public class DropboxService extends JobService 
{
	@Override
	public boolean onStartJob(final JobParameters params) 
	{
		final DropboxSyncRunnable runnable = new DropboxSyncRunnable(this);
		// The job is reported finished only once the work is done.
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				runnable.run();
				jobFinished(params, false);
			}
		});
		thread.start();
		
		return true;
	}

	@Override
	public boolean onStopJob(JobParameters params) 
	{
		return false;
	}
}
