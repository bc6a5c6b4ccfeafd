/*
 * Hosts the offline-settings screen and, whenever one of four switch preferences is tapped, reads
 * that setting's stored value and broadcasts it under one shared settings-changed action. The
 * activity sets its layout, lets the base class create itself, adds the preference fragment into
 * the settings container on a fresh start only, and sets a fixed title. Support action modes are
 * turned off by returning null from the window callback. The fragment keeps the context of its
 * inflated view, which its click handler needs to open the default shared preferences.
 */
package eu.ixmevik.offline;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.TwoStatePreference;
import android.support.v7.view.ActionMode;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SettingsActivity extends BaseSettingsActivity  {
    /**
     * Also used by the nested fragment's log calls, since a static nested class can read this
     * private constant.
     */
    private static final String TAG = "PreferenceActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate, so the content view already exists when the base class's
        // onCreate runs.
        this.setContentView(R.layout.activity_offline_settings);

        super.onCreate(savedInstanceState);


        // After a rotation or a restore, the fragment manager re-attaches the earlier fragment
        // itself, so adding it again here would stack a second copy in the container.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.settings_container, new DelfiPreferenceFragment())
                    .commit();
        }





        this.setTitle("OFFLINE SEADED");


    }

    @Override
    public void onSupportActionModeStarted(ActionMode mode) {

    }

    @Override
    public void onSupportActionModeFinished(ActionMode mode) {

    }

    @Nullable
    @Override
    public ActionMode onWindowStartingSupportActionMode(ActionMode.Callback callback) {
        // Returning null tells the framework not to create a support action mode for this
        // callback.
        return null;
    }


    public static class DelfiPreferenceFragment extends PreferenceFragmentCompat {
        /**
         * Null until onCreateView runs; onPreferenceTreeClick depends on it being set.
         */
        private Context mContext;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View v = super.onCreateView(inflater, container,savedInstanceState);
            mContext = v.getContext();
            return v;
        }



        private int myDelfiPreferencesIndex = 0;


        @Override
        public void onConfigurationChanged(Configuration newConfig) {
            Log.d(TAG, "onConfigurationChanged(...)");
            super.onConfigurationChanged(newConfig);
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            addPreferencesFromResource(R.xml.preferences);
        }

        private TwoStatePreference twoStatePreference(String key) {
            return  (TwoStatePreference) findPreference(key);
        }

        @Override
        public boolean onPreferenceTreeClick(Preference preference) {
            Log.d(TAG, "onPreferenceTreeClick(...)");

            boolean isAutoDownload;
            boolean isAutoDelete;
            boolean isVideosDownload;
            boolean isWifiDownloadOnly;

            // The switch has already saved its new state by the time this callback runs, so
            // reading it here gives the value after the toggle.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);


            // Keys other than the four below send nothing and still fall through to return true.
            switch(preference.getKey()){
                // Every case follows the same pattern: read the key with a default of false, put
                // it as an extra named after that key, and send an implicit broadcast with the
                // shared action. Receivers tell the settings apart by which extra is present; for
                // example, switching wifi_download_only on sends one extra,
                // wifi_download_only=true.
                case "auto_download":
                    isAutoDownload = prefs.getBoolean("auto_download", false);
                    Intent intentAuto = new Intent();
                    intentAuto.setAction("eu.ixmevik.ACTION_OfflineSettingsChanged");
                    intentAuto.putExtra("auto_download", isAutoDownload);
                    getActivity().sendBroadcast(intentAuto);

                    Log.d(TAG, "auto_download="+ isAutoDownload);
                    break;
                case "old_auto_delete":
                    isAutoDelete = prefs.getBoolean("old_auto_delete", false);
                    Intent intentAutoDelete = new Intent();
                    intentAutoDelete.setAction("eu.ixmevik.ACTION_OfflineSettingsChanged");
                    intentAutoDelete.putExtra("old_auto_delete", isAutoDelete);
                    getActivity().sendBroadcast(intentAutoDelete);
                    Log.d(TAG, "old_auto_delete="+ isAutoDelete);
                    break;
                case "videos_download":
                    isVideosDownload = prefs.getBoolean("videos_download", false);
                    Intent intentVideos = new Intent();
                    intentVideos.setAction("eu.ixmevik.ACTION_OfflineSettingsChanged");
                    intentVideos.putExtra("videos_download", isVideosDownload);
                    getActivity().sendBroadcast(intentVideos);
                    Log.d(TAG, "videos_download="+  isVideosDownload);
                    break;
                case "wifi_download_only":
                    isWifiDownloadOnly = prefs.getBoolean("wifi_download_only", false);
                    Intent intentWifi = new Intent();
                    intentWifi.setAction("eu.ixmevik.ACTION_OfflineSettingsChanged");
                    intentWifi.putExtra("wifi_download_only", isWifiDownloadOnly);
                    getActivity().sendBroadcast(intentWifi);
                    Log.d(TAG, "wifi_download_only="+  isWifiDownloadOnly);
                    break;
            }

            // Returning true without calling the superclass marks every click as handled,
            // including keys outside the four cases.
            return true;
        }

    }
}
