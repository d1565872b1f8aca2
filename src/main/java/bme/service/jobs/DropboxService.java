package bme.service.jobs;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;

import bme.service.network.DropboxSyncRunnable;

@TargetApi(21)
public class DropboxService extends JobService 
{
	@Override
	public boolean onStartJob(JobParameters params) 
	{
		DropboxSyncRunnable runnable = new DropboxSyncRunnable(this);
		Thread thread = new Thread(runnable);
		thread.start();
		
		jobFinished(params, false);
		return true;
	}

	@Override
	public boolean onStopJob(JobParameters params) 
	{
		return false;
	}
}
