/*
 * Schedules or cancels the app's periodic JobScheduler jobs to match the active profile's
 * settings. Each job has a fixed id. Scheduling is skipped whenever a pending job with that id
 * already exists, so new settings for a job that is already scheduled take effect only after it is
 * cancelled. Successful schedules and cancels can be written to the event log. The rates and
 * Dropbox jobs run daily on any network, and data exchange runs every fifteen minutes on unmetered
 * networks only.
 */
package bme.service.jobs;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.DatabaseHelper;
import bme.database.sqlobjects.Event;
import bme.database.sqlobjects.Profile;
import bme.utils.io.BZProfiles;

public class Scheduler 
{
	/**
	 * 1000 * 60 * 15 = 900000 ms, which is fifteen minutes.
	 */
	private final static long MIN_INTERVAL = 1000 * 60 * 15;
	private final static long ONE_DAY_INTERVAL = AlarmManager.INTERVAL_DAY;
	private final static long ONE_WEEK_INTERVAL = AlarmManager.INTERVAL_DAY * 7;
	
	/**
	 * Each id is both the JobInfo id and the key getServiceName uses for event-log text.
	 */
	private final static int RATES_SEVICE_ID = 1;
	private final static int DROPBOX_SEVICE_ID = 2;
	public final static int DATAEXCHANGE_SEVICE_ID = 3;

	//------------
	@TargetApi(21)
	private static boolean isJobServiceOn(JobScheduler scheduler, int serviceId) 
	{
		boolean hasBeenScheduled = false;
	    // A periodic job stays pending between runs, so this finds it for as long as it is
	    // scheduled, not only while it waits for its first run.
	    for (JobInfo jobInfo : scheduler.getAllPendingJobs()) 
	    {
	        if (jobInfo.getId() == serviceId) 
	        {
	            hasBeenScheduled = true;
	            break;
	        }
	    }
	    return hasBeenScheduled;
	}
	//------------
	@TargetApi(21)
	private static void scheduleJob(Context context, JobInfo job, boolean logEvent)
	{
	    JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
	    // Scheduling only when no job has this id keeps an existing job, and its place in the
	    // period, unchanged.
	    if (!isJobServiceOn(scheduler, job.getId()))
	    {
	    	// Any result other than RESULT_SUCCESS is dropped without logging.
	    	int res = scheduler.schedule(job);
	    	if (res == JobScheduler.RESULT_SUCCESS)
	    	{
	    		if (logEvent)
	    		{
		    		// The logged interval is the job's period in milliseconds, for example
		    		// 86400000 for a daily job.
		    		Event.write(context, R.string.events_alarm_set_on, String.valueOf(job.getIntervalMillis()), getServiceName(job.getId()));
	    		}
	    	}
	    }
	}
	//------------
	private static String getServiceName(int serviceId)
	{
		String name;
		// Ids that are not listed fall back to a fixed placeholder name.
		switch (serviceId)
		{
		case RATES_SEVICE_ID:
			name = Event.EVENT_RATES_READER;
			break;
		case DROPBOX_SEVICE_ID:
			name = Event.EVENT_DROPBOX;
			break;
		case DATAEXCHANGE_SEVICE_ID:
			name = Event.EVENT_EXCHANGE;
			break;
		default:
			name = "Unlnown";
		}
		
		return name;
	}
	//------------
	@TargetApi(21)
	public static void cancelService(Context context, int serviceId, boolean logEvent)
	{
	    JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
	    // Nothing is cancelled or logged unless a job with this id is pending, so repeated cancels
	    // are quiet.
	    if (isJobServiceOn(scheduler, serviceId))
	    {
	    	scheduler.cancel(serviceId);
	    	if (logEvent)
	    	{
	    		Event.write(context, R.string.events_alarm_set_off, getServiceName(serviceId));
	    	}
	    }
	}
	//------------
	@TargetApi(21)
	public static void scheduleDailyNetworkService(Context context, int serviceId, Class service, boolean logEvent)
	{
		ComponentName serviceComponent = new ComponentName(context, service);
		
		JobInfo.Builder builder = new JobInfo.Builder(serviceId, serviceComponent);
				
		builder.setPersisted(true);
		// AlarmManager.INTERVAL_DAY is 24 hours in milliseconds.
		builder.setPeriodic(Scheduler.ONE_DAY_INTERVAL);
		// NETWORK_TYPE_ANY holds the job until some network is up, metered or not.
		builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
		
		JobInfo job = builder.build();
		
		scheduleJob(context, job, logEvent);
	}
	//------------
	@TargetApi(21)
	public static void scheduleDataExchangeService(Context context, boolean logEvent) 
	{
		ComponentName serviceComponent = new ComponentName(context, DataExchangeService.class);
		
		JobInfo.Builder builder = new JobInfo.Builder(DATAEXCHANGE_SEVICE_ID, serviceComponent);
				
		builder.setPersisted(true);
		builder.setPeriodic(Scheduler.MIN_INTERVAL);
		// Runs only on unmetered networks, which usually means Wi-Fi.
		builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_UNMETERED);
		
		JobInfo job = builder.build();
		
		scheduleJob(context, job, logEvent);
	}
	//------------
	@TargetApi(21)
	public static void scheduleRDropboxService(Context context, boolean logEvent) 
	{
		ComponentName serviceComponent = new ComponentName(context, RatesService.class);
		
		JobInfo.Builder builder = new JobInfo.Builder(DATAEXCHANGE_SEVICE_ID, serviceComponent);
				
		builder.setPersisted(true);
		builder.setPeriodic(Scheduler.ONE_DAY_INTERVAL);
		builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_UNMETERED);
		
		JobInfo job = builder.build();
		
		scheduleJob(context, job, logEvent);
	}
	//------------
	@TargetApi(21)
	public static void scheduleOrCancelJobs(Context context, boolean logEvent)
	{
		// Loads the active profile, then applies the same rules as the overload below.
		Profile profile = BZProfiles.getActiveProfile(new DatabaseHelper(context));
		scheduleOrCancelJobs(context, profile, logEvent);
	}
	//------------
	@TargetApi(21)
	public static void scheduleOrCancelJobs(Context context, Profile profile, boolean logEvent) 
	{
		// Only a profile with a positive id is acted on. Otherwise no job is scheduled or
		// cancelled.
		if (profile.getID() > 0)
		{
			// Either connection setting turns the daily rates job on. The job itself asks for any
			// network whichever setting is chosen.
			if (profile.getLoadExhangeRatesWhenOtherConnection() || profile.getLoadExhangeRatesWhenWiFiConnection())
			{
				Scheduler.scheduleDailyNetworkService(context, Scheduler.RATES_SEVICE_ID, RatesService.class, logEvent);
			}
			else
			{
				Scheduler.cancelService(context, Scheduler.RATES_SEVICE_ID, logEvent);
			}

			// The Dropbox job follows the same rule: either setting enables it, and clearing both
			// cancels it.
			if (profile.getUseDropboxSyncWhenOtherConnection() || profile.getUseDropboxSyncWhenWiFiConnection())
			{
				Scheduler.scheduleDailyNetworkService(context, Scheduler.DROPBOX_SEVICE_ID, DropboxService.class, logEvent);
			}
			else
			{
				Scheduler.cancelService(context, Scheduler.DROPBOX_SEVICE_ID, logEvent);
			}
			
			if (profile.getUseDataExchange())
			{
				Scheduler.scheduleDataExchangeService(context, logEvent);
			}
			else
			{
				Scheduler.cancelService(context, Scheduler.DATAEXCHANGE_SEVICE_ID, logEvent);
			}
		}
	}
}
