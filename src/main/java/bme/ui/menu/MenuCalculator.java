package bme.ui.menu;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;

import biz.velrilix.budgetlib.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@SuppressWarnings("unused")
public class MenuCalculator {

    /**
     * Filled on the first scan and never cleared, so an app installed later appears only after the
     * process restarts.
     */
    private static List<PackageInfo> calculatorPackages;

    /**
     * The submenu is created and returned at once, while the packages are scanned on a background
     * thread and the entries then added on the main thread, so the submenu can show empty for a
     * moment.
     */
    public static void onCreateOptionsMenu(final Context context, final Menu menu, int order) {
        final SubMenu menuCalculators = menu.addSubMenu(0, 0, order, R.string.menu_calculators);
        MenuItemCompat.setShowAsAction(menuCalculators.getItem(), MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        MenuHelper.setSubmenuIcon(context, menuCalculators);
        // Scanning installed packages is slow, so it runs in a background thread
        Thread t = new Thread() {
            @Override
            public void run() {
                try {
                    addCalculatorsMenu(context, menuCalculators);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        t.start();
    }

    /**
     * Adds one launchable entry per installed package whose name contains "calc", checked
     * case-insensitively in the default locale.
     */
    private static void addCalculatorsMenu(final Context context, final Menu menu) {
        final PackageManager pm = context.getPackageManager();
        // The package scan runs only while the cache is null, so later menus reuse the first
        // result.
        if (calculatorPackages == null) {
            calculatorPackages = new ArrayList<>();
            List<PackageInfo> packages = pm.getInstalledPackages(0);
            for (PackageInfo packageInfo : packages) {
                boolean isCalculator = packageInfo.packageName.toString().toLowerCase(Locale.getDefault()).contains("calc");
                if (isCalculator) {
                    calculatorPackages.add(packageInfo);
                }
            }
        }

        // The menu may only be changed on the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (PackageInfo packageInfo : calculatorPackages) {
                    Intent intent = pm.getLaunchIntentForPackage(packageInfo.packageName);
                    // Packages without a launcher entry return a null intent and are left out of
                    // the submenu.
                    if (intent != null) {
                        MenuItem item = menu.add(0, 0, 0, packageInfo.applicationInfo.loadLabel(pm));
                        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
                        item.setIcon(packageInfo.applicationInfo.loadIcon(pm));
                        item.setIntent(intent);
                    }
                }
            }
        });
    }

}
