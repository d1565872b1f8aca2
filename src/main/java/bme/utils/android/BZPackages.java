/*
 * Asks the package manager about installed apps and about this app: whether any of several package
 * names is installed, whether one is, this app's display label and its launch intent. Both
 * existence checks fetch the full installed-application list on every call and stop at the first
 * match.
 */
package bme.utils.android;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.util.List;

public class BZPackages {

    /**
     * True when at least one of packageNames is installed; an empty array gives false.
     */
    static public boolean isPackagesExists(Context context,
                                           String[] packageNames) {
        PackageManager packageManager = context.getPackageManager();
        boolean result = false;

        List<ApplicationInfo> list = packageManager
                .getInstalledApplications(0);

        for (ApplicationInfo ai : list) {
            for (String packageName : packageNames) {
                if (ai.packageName.equals(packageName)) {
                    result = true;
                    break;
                }
            }

            // The inner break only leaves the name loop, so the flag is checked again here to
            // leave the outer loop too.
            if (result) {
                break;
            }
        }

        return result;
    }

    static public boolean isPackageExists(Context context, String packageName) {
        PackageManager packageManager = context.getPackageManager();
        boolean result = false;

        List<ApplicationInfo> list = packageManager
                .getInstalledApplications(0);

        for (ApplicationInfo ai : list) {
            if (ai.packageName.equals(packageName)) {
                result = true;
                break;
            }
        }

        return result;
    }

    /**
     * Returns the label of the calling package, or an empty string when its info can't be found.
     */
    static public String getApplicationName(Context context) {
        ApplicationInfo applicationInformation = null;
        final PackageManager packageManager = context.getPackageManager();

        try {
            applicationInformation = packageManager.getApplicationInfo(context.getPackageName(), 0);
        } catch (final PackageManager.NameNotFoundException e) {
            // do nothing
        }
        final String applicationName = (applicationInformation != null ? packageManager
                .getApplicationLabel(applicationInformation) : "").toString();

        return applicationName;
    }

    public static Intent getApplicationsLaunchActivity(Context context) {
        // Returns null when the package has no launcher activity.
        return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    }

}
