/*
 * Drives the lock-pattern library's screen for a host activity: it builds themed intents to create
 * or compare a pattern, reads a drawn pattern back from a result bundle, and keeps the login flag
 * on the shared application object. The host calls onStart and onStop from its own lifecycle and
 * forwards onActivityResult here. onStart opens the compare screen when a stored pattern exists
 * and the session is not logged in, and the result then marks the session logged or finishes the
 * host.
 */
package bme.activity.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import biz.velrilix.budgetlib.BZApplication;
import biz.velrilix.budgetlib.R;

import bme.database.adapters.DatabaseHelper;
import bme.ui.menu.MenuView;
import bme.utils.io.BZProfiles;

import haibison.android.lockpattern.LockPatternActivity;

public class BZLockPattern {
	public static final int REQ_CREATE_PATTERN = 901;
	public static final int REQ_ENTER_PATTERN = 902;

	BZApplication mApplication;

	/**
	 * Maps the menu theme to a library style; 0 means neither light nor dark, and callers then
	 * leave the theme extra out so the library default applies.
	 */
	private static int getThemeId(Activity activity){
		int theme = MenuView.getTheme(activity);
		if (theme == MenuView.THEME_LIGHT)
			return R.style.Alp_42447968_Theme_Light;
		if (theme == MenuView.THEME_DARK)
			return R.style.Alp_42447968_Theme_Dark;
		return 0;
	}

	public static void startCreatePatternActivity(Activity activity, ResultReceiver resultReceiver) {
		Intent intent = new Intent(LockPatternActivity.ACTION_CREATE_PATTERN, null, activity, LockPatternActivity.class);
		intent.putExtra(LockPatternActivity.EXTRA_RESULT_RECEIVER, resultReceiver);
		int which_theme = getThemeId(activity);
		if (which_theme != 0){
			intent.putExtra(LockPatternActivity.EXTRA_THEME, which_theme);
		}
		activity.startActivityForResult(intent, BZLockPattern.REQ_CREATE_PATTERN);
	}

	public static void startShowPatternActivity(Activity activity, ResultReceiver resultReceiver) {
		Intent intent = new Intent(LockPatternActivity.ACTION_CREATE_PATTERN, null, activity, LockPatternActivity.class);
		intent.putExtra(LockPatternActivity.EXTRA_RESULT_RECEIVER, resultReceiver);
		int which_theme = getThemeId(activity);
		if (which_theme != 0){
			intent.putExtra(LockPatternActivity.EXTRA_THEME, which_theme);
		}
		activity.startActivityForResult(intent, BZLockPattern.REQ_CREATE_PATTERN);
	}

	/**
	 * Returns null when the bundle or its pattern extra is absent, so callers must handle a
	 * missing result.
	 */
	public static String getLockPattern(Bundle resultData) {
		if (null != resultData) {
			char[] pattern = resultData.getCharArray(LockPatternActivity.EXTRA_PATTERN);
			if (null != pattern) return new String(pattern);
		}
		return null;
	}

	private void login(Activity activity){
		if (mApplication == null)
			mApplication = (BZApplication)activity.getApplication();
		if (!mApplication.getIsLogged()){
			String access_pattern = BZProfiles.getAccessLockPattern(activity, new DatabaseHelper(activity));
			// The stored pattern must be non-null here; an empty one means no lock is set, so the
			// session counts as logged in without prompting.
			if (!access_pattern.isEmpty()){
				char[] pattern = access_pattern.toCharArray();
				Intent intent = new Intent(LockPatternActivity.ACTION_COMPARE_PATTERN, null, activity, LockPatternActivity.class);
			    intent.putExtra(LockPatternActivity.EXTRA_PATTERN, pattern);
			    int which_theme = getThemeId(activity);
				if (which_theme != 0){
					intent.putExtra(LockPatternActivity.EXTRA_THEME, which_theme);
				}

			    	activity.startActivityForResult(intent, REQ_ENTER_PATTERN);
			    	mApplication.trackEvent("UI", "Lock pattern request", "", null);
			}
			else{
				mApplication.setIsLogged(true);
			}
		}
	}
	public void onStart(Activity activity){
		login(activity);

		if (mApplication == null)
			mApplication = (BZApplication)activity.getApplication();
		mApplication.onStartActivity();
	}
	public void onStop(Activity activity){
		if (mApplication == null)
			mApplication = (BZApplication)activity.getApplication();
		mApplication.onStopActivity();
	}
	/**
	 * Expects mApplication to have been set by an earlier onStart or onStop. Returns true only for
	 * a compare-pattern result, which it consumes; create results and unknown codes return false
	 * so the caller can handle them too.
	 */
	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data){
		boolean bRet = true;
		switch (requestCode) {

			case BZLockPattern.REQ_CREATE_PATTERN: {
		        mApplication.updateLastTime();
		        bRet = false;
		        break;
			}
			case REQ_ENTER_PATTERN: {
				switch (resultCode) {
					case Activity.RESULT_OK:
						mApplication.setIsLogged(true);
						mApplication.updateLastTime();
						break;
					// Backing out of or failing the compare screen closes the host activity.
					case Activity.RESULT_CANCELED:
						activity.finish();
						break;
					case LockPatternActivity.RESULT_FAILED:
						activity.finish();
						break;
					default:
						break;
					}
				break;
			}
			default:
				bRet = false;
				break;
		}
		return bRet;
	}
}
