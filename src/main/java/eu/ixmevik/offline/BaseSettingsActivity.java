package eu.ixmevik.offline;

import android.support.v7.app.AppCompatActivity;

/**
 * Base of the settings screens: an AppCompat activity, for the support fragments and the AppCompat
 * action modes they use.
 */
public abstract class BaseSettingsActivity extends AppCompatActivity {
}
