/*
 * Runs the same connectivity check, profile check, upload and delete logic as DropboxSyncRunnable,
 * but as an IntentService. Each start intent is handled on the service's worker thread, with the
 * service itself as the Context. onHandleIntent calls runDropboxSyncService. That method calls
 * manualRunDropboxSync only when the active profile allows the current network type, and
 * manualRunDropboxSync hands each backup file to saveToDropBox.
 */
package bme.service.network;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.DatabaseHelper;
import bme.database.sqlobjects.Event;
import bme.database.sqlobjects.Profile;
import bme.utils.io.BZDropbox;
import bme.utils.io.BZNetwork;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class DropboxSyncRunner extends IntentService {

	public DropboxSyncRunner() {
		// Names the worker thread that IntentService creates to handle intents.
		super("DropboxSyncRunner");
	}

	/**
	 * Returns true only after a client was obtained and the file was uploaded to the Dropbox root
	 * under its own name. Any open, client or IO failure returns false.
	 */
	private boolean saveToDropBox(final java.io.File file, final String dropbox_access_token) {
		boolean upload = false;
		  
		FileInputStream inputStream = null;

		try {
			inputStream = new FileInputStream(file);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

		if (inputStream != null) {
			try { 
				final DbxClientV2 dbxClient = BZDropbox.getClient(dropbox_access_token);

				if(dbxClient != null) {
					dbxClient.files().uploadBuilder("/" + file.getName()).uploadAndFinish(inputStream);
					upload = true;
				}
			 } catch (DbxException ex) {
				 ex.printStackTrace();
			 } catch (IOException e) {
				e.printStackTrace();
			} finally {
				// The stream is closed on every path once it has been opened.
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		  
		return upload;
	}

	
	private void manualRunDropboxSync(Context ctx) {
		DatabaseHelper dbh = new DatabaseHelper(ctx);
		java.io.File[] files = DatabaseHelper.getBackupFiles(DatabaseHelper.SD_Directory_Cloud);

		// A null file array skips everything except closing the helper.
		if (files != null) {
			String dropbox_access_token = BZDropbox.getAccessToken(ctx);
			
			if(dropbox_access_token != null && !dropbox_access_token.isEmpty()){

				for (java.io.File file : files) {
					if (file.exists() && file.isFile()) {
						// The first failed upload logs an event and stops the loop, leaving later
						// files on disk.
						if (!saveToDropBox(file, dropbox_access_token)) {
							Event.write(dbh, 
									R.string.events_backup_fail_no_dropbox_account, 
									file.getName(),
									Event.EVENT_DROPBOX);
							
							break;
								
						} else {
							Event.write(dbh, 
									R.string.events_backup_moved_to_dropbox_account, 
									file.getName(),
									Event.EVENT_DROPBOX);
							
							// The file is deleted only after its upload succeeded and its event
							// was written.
							file.delete();
						}
					}
				}
			} else {
				Event.write(dbh,
						R.string.events_backup_fail_no_dropbox_account, 
						Event.EVENT_DROPBOX);
			}
		}

		dbh.close();
	}
	
	
	private void runDropboxSyncService(Context ctx) {
		NetworkInfo activeNetwork = null;
		
		activeNetwork = BZNetwork.getNetworkInfo(ctx);
		
		if(activeNetwork != null && activeNetwork.isConnected()){
			
        	DatabaseHelper dbh = new DatabaseHelper(ctx);
        	
        	Profile currentProfile = new Profile();
        	
        	// Syncing depends only on the profile flagged Profiles_Active = 1, and with no such
        	// profile nothing is uploaded.
        	if(currentProfile.findByCondition(dbh, "Profiles_Active = 1")){

        		// Wi-Fi is checked before mobile, and each uses its own profile flag.
        		if(BZNetwork.isWiFiNetworkConnected(activeNetwork) && currentProfile.getUseDropboxSyncWhenWiFiConnection()){
        			manualRunDropboxSync(ctx);					        				
					
        		} else if(BZNetwork.isMobileNetworkConnected(activeNetwork) && currentProfile.getUseDropboxSyncWhenOtherConnection()){
        			manualRunDropboxSync(ctx);					        				
					
        		}
        	}

        	dbh.close();
			
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Any exception from the sync is caught and dropped, so the intent ends without reporting
		// a failure.
		try {
			runDropboxSyncService(this);
		} catch (Exception e) {}
	}
	
}
