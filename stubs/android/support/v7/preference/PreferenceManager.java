// Stand-in for the support preference library com.android.support:preference-v7, which no registry here serves (see README).
package android.support.v7.preference;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stand-in for the support preference library (com.android.support:preference-v7), which no
 * registry here serves; hands on to the platform's android.preference.PreferenceManager.
 */
public class PreferenceManager {

    public static SharedPreferences getDefaultSharedPreferences(Context context) {
        return android.preference.PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static void setDefaultValues(Context context, int resId, boolean readAgain) {
        android.preference.PreferenceManager.setDefaultValues(context, resId, readAgain);
    }
}
