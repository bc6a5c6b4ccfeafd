// Stand-in for the support preference library com.android.support:preference-v7, which no registry here serves (see README).
package android.support.v7.preference;

import android.content.Context;

/**
 * Stand-in for the support preference library (com.android.support:preference-v7), which no
 * registry here serves; only the members the app calls. One entry of a preferences XML.
 */
public class Preference {
    final Context mContext;
    final String mKey;
    final CharSequence mTitle;

    Preference(Context context, String key, CharSequence title) {
        mContext = context;
        mKey = key;
        mTitle = title;
    }

    public String getKey() {
        return mKey;
    }
}
