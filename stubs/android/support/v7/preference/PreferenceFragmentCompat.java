// Stand-in for the support preference library com.android.support:preference-v7, which no registry here serves (see README).
package android.support.v7.preference;

import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Stand-in for the support preference library (com.android.support:preference-v7), which no
 * registry here serves; only the members the app calls. Shows each entry of the preferences XML
 * as a switch; a click stores the new value, then calls onPreferenceTreeClick.
 */
public abstract class PreferenceFragmentCompat extends Fragment {
    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
    private final List<TwoStatePreference> mPreferences = new ArrayList<>();

    public abstract void onCreatePreferences(Bundle savedInstanceState, String rootKey);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Always passes a null root key in this stub, unlike the library, which takes the root key
        // from the fragment's arguments when it is set.
        onCreatePreferences(savedInstanceState, null);
    }

    public void addPreferencesFromResource(int preferencesResId) {
        try (XmlResourceParser parser = getResources().getXml(preferencesResId)) {
            for (int event; (event = parser.next()) != XmlPullParser.END_DOCUMENT; ) {
                // Any tag with an android:key becomes an on/off preference in this stub, whatever
                // its element; the library inflates each element as its own Preference class.
                if (event == XmlPullParser.START_TAG && parser.getAttributeValue(ANDROID_NS, "key") != null) {
                    mPreferences.add(new TwoStatePreference(getContext(),
                            parser.getAttributeValue(ANDROID_NS, "key"),
                            parser.getAttributeValue(ANDROID_NS, "title"),
                            parser.getAttributeBooleanValue(ANDROID_NS, "defaultValue", false)));
                }
            }
        } catch (XmlPullParserException | IOException e) {
            throw new IllegalArgumentException("unreadable preferences XML", e);
        }
    }

    public Preference findPreference(CharSequence key) {
        for (Preference preference : mPreferences) {
            if (preference.getKey().contentEquals(key)) {
                return preference;
            }
        }
        return null;
    }

    public boolean onPreferenceTreeClick(Preference preference) {
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Builds a plain scrolling column of switches here, unlike the library, which lays
        // preferences out in a RecyclerView.
        LinearLayout list = new LinearLayout(getContext());
        list.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        for (final TwoStatePreference preference : mPreferences) {
            Switch toggle = new Switch(getContext());
            toggle.setText(preference.mTitle);
            toggle.setPadding(padding, padding, padding, padding);
            toggle.setChecked(preference.isChecked());
            toggle.setTag(preference.getKey());
            toggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    preference.setChecked(((Switch) view).isChecked());
                    onPreferenceTreeClick(preference);
                }
            });
            list.addView(toggle);
        }
        ScrollView scroll = new ScrollView(getContext());
        scroll.addView(list);
        return scroll;
    }
}
