package ee.fm.delfi.socialkit;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.webkit.WebView;

import ee.fm.delfi.DelfiLiteUtil;

import java.util.Locale;

/**
 * Shares what the page hands over through Android's share intent.
 */
public class DelfiSocialHelper {
    private static WebView sWebView;

    /** The web view whose page asks for the sharing; the share screen opens over its screen. */
    public static void setWebView(WebView webView) {
        sWebView = webView;
    }

    /**
     * @param target  a word of the app to share with (such as "facebook"); when no app on the phone
     *                has it in its package name, the chooser shows
     * @param payload the text to share
     */
    public static void sharePayload(Context context, String target, String payload) {
        // The web view's context is preferred, so the share screen starts from its activity.
        final Context starter = sWebView != null ? sWebView.getContext() : context;
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, payload);

        Intent intent = null;
        // Locale.ROOT keeps the lowercasing the same in every locale, such as Turkish with its
        // dotted i.
        String word = target.toLowerCase(Locale.ROOT);
        for (ResolveInfo info : starter.getPackageManager().queryIntentActivities(share, 0)) {
            if (info.activityInfo.packageName.toLowerCase(Locale.ROOT).contains(word)) {
                // The first matching package wins, in the order the package manager lists them;
                // new Intent(share) carries over the type and text.
                intent = new Intent(share).setClassName(info.activityInfo.packageName, info.activityInfo.name);
                break;
            }
        }
        if (intent == null) {
            intent = Intent.createChooser(share, null);
        }
        // NEW_TASK lets a context that is not an activity start the intent.
        final Intent shareIntent = intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Posting starts the activity from the main thread, whatever thread calls this.
        DelfiLiteUtil.postRunnable(starter, new Runnable() {
            @Override
            public void run() {
                starter.startActivity(shareIntent);
            }
        });
    }
}
