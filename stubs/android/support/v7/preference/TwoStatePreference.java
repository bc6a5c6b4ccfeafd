// Stand-in for the support preference library com.android.support:preference-v7, which no registry here serves (see README).
package android.support.v7.preference;

import android.content.Context;

/**
 * Stand-in for the support preference library (com.android.support:preference-v7), which no
 * registry here serves. An on/off preference kept in the default shared preferences.
 */
public class TwoStatePreference extends Preference {
    private final boolean mDefaultValue;

    TwoStatePreference(Context context, String key, CharSequence title, boolean defaultValue) {
        super(context, key, title);
        mDefaultValue = defaultValue;
    }

    public boolean isChecked() {
        return PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean(mKey, mDefaultValue);
    }

    public void setChecked(boolean checked) {
        PreferenceManager.getDefaultSharedPreferences(mContext).edit().putBoolean(mKey, checked).apply();
    }
}
