package bme.service.jobs;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;

import bme.service.currency.RatesReaderRunnable;

@TargetApi(21)
public class RatesService extends JobService 
{
	@Override
	public boolean onStartJob(JobParameters params) 
	{
		RatesReaderRunnable runnable = new RatesReaderRunnable(this);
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
