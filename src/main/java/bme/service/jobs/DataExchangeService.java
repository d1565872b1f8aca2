/*
 * Runs a data exchange as a JobScheduler job on a new thread, so the work stays off the main
 * thread. Returning true keeps the job open until jobFinished is called, and the false passed
 * there asks for no reschedule. onStopJob returns false, so a job the system stops is not retried.
 */
package bme.service.jobs;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;

import bme.service.exchange.DataExchangeRunnable;

@TargetApi(21)
public class DataExchangeService extends JobService 
{
	@Override
	public boolean onStartJob(final JobParameters params) 
	{
		final DataExchangeRunnable runnable = new DataExchangeRunnable(this);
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
