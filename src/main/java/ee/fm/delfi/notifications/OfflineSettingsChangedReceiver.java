/*
 * Keeps OneSignal's "auto_download" tag in step with the offline auto-download setting. A
 * broadcast carrying the boolean extra set to true sends the tag with value "1". When the extra is
 * false, the tag is deleted, so the server-side segment only ever sees the tag present or absent.
 */
package ee.fm.delfi.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.onesignal.OneSignal;

public class OfflineSettingsChangedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts without the extra, or without any extras, leave the tag unchanged.
        if (intent.getExtras() != null && intent.getExtras().get("auto_download") != null) {
            boolean autoDownload = intent.getExtras().getBoolean("auto_download");

            if (autoDownload) {
                OneSignal.sendTag("auto_download", "1");
            } else {
                OneSignal.deleteTag("auto_download");
            }
        }
    }
}
