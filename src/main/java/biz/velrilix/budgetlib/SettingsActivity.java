/*
 * Hosts preference screens in the activity's content area. The first fragment receives the intent
 * extras, which tell it the preferences resource and an optional named preferences file. Opening a
 * nested screen pushes a new fragment with copied arguments onto the back stack. A back-stack
 * listener sets the title and the Up button from the top entry's breadcrumb, and Up pops one
 * level. Preference changes are forwarded to BZAppPreferences only between onResume and onPause.
 * Instance retaining is switched off.
 */
package biz.velrilix.budgetlib;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;
import android.view.MenuItem;

import bme.activity.activities.LockedActivity;
import bme.database.sqlobjects.Profile;
import bme.ui.preferences.BZAppPreferences;

public class SettingsActivity extends LockedActivity implements PreferenceFragmentCompat.OnPreferenceStartScreenCallback, SharedPreferences.OnSharedPreferenceChangeListener
{
    ///////////////////////////////////////////////////////////
    // Consts
    ///////////////////////////////////////////////////////////
    public final static String UPDATESUMMARY_ONRESUME = "updateSummaryOnResume";

    ///////////////////////////////////////////////////////////
    // Fields
    ///////////////////////////////////////////////////////////
    private CharSequence mTitle;
    /**
     * Held only for callers of getActiveProfile and setActiveProfile; nothing else in the activity
     * reads it.
     */
    private Profile mActiveProfile;

    /**
     * Returning true tells the preference library that the screen change is handled here. The
     * screen key serves as both the fragment tag and the back-stack name.
     */
    @Override
    public boolean onPreferenceStartScreen(PreferenceFragmentCompat caller, PreferenceScreen screen)
    {
        // Start a new fragment with the screen as the root, retaining parent bundle arguments
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        PreferenceFragment fragment = new PreferenceFragment();
        fragment.setRetainInstance(true);
        // The fragment keeps the title itself; the breadcrumb set below is what the back-stack
        // listener reads.
        fragment.setTitle(screen.getTitle());
        // The caller's arguments are copied, so settingsName and preferencesResourceId reach the
        // nested screen. Only the root key is replaced.
        Bundle arguments = new Bundle(caller.getArguments());
        arguments.putString(PreferenceFragmentCompat.ARG_PREFERENCE_ROOT, screen.getKey());
        fragment.setArguments(arguments);
        transaction.replace(android.R.id.content, fragment, screen.getKey());
        transaction.addToBackStack(screen.getKey());
        // This breadcrumb becomes the activity title once the entry is on top of the stack.
        transaction.setBreadCrumbTitle(screen.getTitle());
        transaction.commit();
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Intent activityIntent = getIntent();

        // A missing or zero titleId keeps the default title, which mTitle then holds.
        int titleId = activityIntent.getIntExtra("titleId", 0);
        if (titleId > 0)
        {
            // Set title
            setTitle(titleId);
        }
        // Captured after the optional setTitle. It is restored when the back stack empties.
        mTitle = getTitle();

        // Only on first creation. After recreation the fragment manager restores the fragments,
        // and adding another one here would stack a duplicate.
        if(savedInstanceState == null)
        {
            PreferenceFragment settingsFragment = new PreferenceFragment();
            settingsFragment.setArguments(activityIntent.getExtras());
            settingsFragment.setRetainInstance(true);
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, settingsFragment, "initial_fragment").commit();
        }

        // Registered on every creation, including recreation, so the title and the Up state follow
        // the stack.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener()
        {
            @Override
            public void onBackStackChanged()
            {
                // Adjust action bar accordingly
                int pendingBackStackEntryIndex = getSupportFragmentManager().getBackStackEntryCount() - 1; // stack changed so that last entry is pending
                // For example, one nested screen open gives count 1 and index 0, so that screen's
                // breadcrumb title and Up are shown. An empty stack gives index -1 and restores
                // the root title without Up.
                if(pendingBackStackEntryIndex >= 0)
                {
                    FragmentManager.BackStackEntry backStackEntry = getSupportFragmentManager().getBackStackEntryAt(pendingBackStackEntryIndex);
                    setTitle(backStackEntry.getBreadCrumbTitle());
                    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                }
                else
                {
                    setTitle(mTitle);
                    getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch(item.getItemId())
        {
            case android.R.id.home:
                // Up leaves one nested screen at a time; the listener then updates the title.
                getSupportFragmentManager().popBackStack();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Paired with the unregister in onPause, so changes made while paused are not forwarded.
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
    }

    ///////////////////////////////////////////////////////////
    // Public methods
    ///////////////////////////////////////////////////////////
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
        // All handling of changed keys is left to BZAppPreferences.
        BZAppPreferences.onSharedPreferenceChanged(sharedPreferences, key);
    }

    ///////////////////////////////////////////////////////////
    // Nested classes
    ///////////////////////////////////////////////////////////
    public static class PreferenceFragment extends PreferenceFragmentCompat
    {
        /**
         * Title of the screen this fragment shows, set by the activity before the fragment is
         * committed.
         */
        private CharSequence mTitle;

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
        {
            // Without arguments no preferences are loaded and the screen stays empty.
            Bundle activityIntent = getArguments();
            if(activityIntent != null)
            {
                // Use a named preferences file if one is given
                String settingsName = activityIntent.getString("settingsName");
                // The file name must be set before setPreferencesFromResource so that the inflated
                // preferences read and write that file instead of the default one. A missing
                // preferencesResourceId reads as 0.
                if(settingsName != null)
                {
                    getPreferenceManager().setSharedPreferencesName(settingsName);
                }

                // Load settings
                setPreferencesFromResource(activityIntent.getInt("preferencesResourceId"), rootKey);
            }
        }

        public void setTitle(CharSequence title)
        {
            mTitle = title;
        }

        public CharSequence getTitle()
        {
            return mTitle;
        }

        @Override
        public Fragment getCallbackFragment()
        {
            // This fragment does not implement the start-screen callback, so nested screen clicks
            // fall through to the activity's onPreferenceStartScreen.
            return this;
        }

        @Override
        public void onResume()
        {
            super.onResume();

            // Detect if summary part must be refreshed (Resume)
            PreferenceScreen preferenceScreen = getPreferenceScreen();
            if(preferenceScreen != null)
            {
                // Only direct children of the current screen are checked. Preferences without
                // extras or without the flag are left alone.
                for(int i=0; i<preferenceScreen.getPreferenceCount(); i++)
                {
                    Preference pref = preferenceScreen.getPreference(i);
                    Bundle prefArgs = pref.getExtras();
                    if(prefArgs != null)
                    {
                        if(prefArgs.getBoolean(UPDATESUMMARY_ONRESUME, false))
                        {
                            pref.setSummary(pref.getSummary());
                        }
                    }
                }
            }
        }
    }

    public Profile getActiveProfile()
    {
        return mActiveProfile;
    }

    public void setActiveProfile(Profile profile)
    {
        mActiveProfile = profile;
    }

    /**
     * Retaining is off, so the remaining retain hooks return null or do nothing.
     */
    @Override
    protected boolean isRetainingSupported()
    {
        return false;
    }

    @Override
    protected Object createRetainObject()
    {
        return null;
    }

    @Override
    protected void beforeSaveInstance()
    {
    }

    @Override
    protected Class<?> getRetainObjectClass()
    {
        return null;
    }

    @Override
    protected void restoreRetainObject(Object retainedObject)
    {
    }
}
