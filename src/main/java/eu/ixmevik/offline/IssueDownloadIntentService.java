/*
 * Each intent is one issue download, handled in turn on the IntentService worker thread. The
 * issue's row is found, or added first. The zip is fetched into the cache folder and unpacked into
 * the issue's filesystemPath. Its mappings.json is then parsed with Gson and stored through
 * IssueFileMapper. Cancel broadcasts, heard while the service runs, put issue ids into a
 * synchronized set that the download and unzip loops check. A cancel removes the issue's folder
 * and row, and a failure removes the row.
 */
package eu.ixmevik.offline;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.preference.PreferenceManager;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import eu.ixmevik.offline.model.Issue;
import eu.ixmevik.offline.model.IssueMappings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Downloads an issue's zip, unpacks it into the issue's folder and stores the URL mappings of the
 * mapping file it carries. Progress goes to the issue's row and, as a local broadcast, to the page.
 * A failed or cancelled download leaves neither files nor rows.
 */
public class IssueDownloadIntentService extends IntentService {
    private static final String TAG = "IssueDownloadService";
    /** The mapping file at the root of an issue's zip (JSON of model.IssueMappings). */
    public static final String MAPPINGS_FILE = "mappings.json";
    /**
     * Sent by reportProgress with the long extra "issue_id" and the int extra "progress".
     */
    public static final String PROGRESS_ACTION = "eu.ixmevik.offline.DOWNLOAD_PROGRESS_UPDATER_INTENT";
    /**
     * Expected with a long "issue_id" extra. Without that extra, the id -1 is added to the set.
     */
    public static final String CANCEL_ACTION = "eu.ixmevik.offline.DOWNLOAD_CANCEL_INTENT";

    /**
     * Written by mCancelReceiver on the main thread and read on the worker thread, hence the
     * synchronized set. Each id is removed in finally once its download ends.
     */
    private final Set<Long> mCancelledIssueIds = Collections.synchronizedSet(new HashSet<Long>());

    private final BroadcastReceiver mCancelReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mCancelledIssueIds.add(intent.getLongExtra("issue_id", -1));
        }
    };

    public IssueDownloadIntentService() {
        super("IssueDownloadIntentService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Registered for the service's lifetime only, so cancels are heard while downloads are
        // queued or running.
        LocalBroadcastManager.getInstance(this).registerReceiver(mCancelReceiver, new IntentFilter(CANCEL_ACTION));
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mCancelReceiver);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String zipUrl = intent.getStringExtra(OfflineModule.EXTRA_ZIP_URL);
        // -1 when the extra is missing.
        long issueId = intent.getLongExtra(OfflineModule.EXTRA_ISSUE_ID, -1);
        IssueFileMapper mapper = IssueFileMapper.getInstance(this);
        // The auto-download push hands over no row: it is added here, as the page's download adds it.
        long issueRowId = intent.hasExtra(OfflineModule.EXTRA_ISSUE_ROW_ID)
                ? intent.getLongExtra(OfflineModule.EXTRA_ISSUE_ROW_ID, -1)
                : new OfflineModule(this).addIssue(String.valueOf(issueId), zipUrl);
        // The row, whether added just above or earlier by the page, is found by its external issue
        // id. It supplies the folder path and issue name.
        Issue issue = findIssue(mapper, issueId);
        if (issue == null) {
            return; // cancelled or removed before its turn came
        }
        File folder = new File(issue.filesystemPath);
        // The zip is named by issue id in the cache folder. The finally block deletes it whatever
        // the outcome.
        File zip = new File(getCacheDir(), issueId + ".zip");
        try {
            // 0 is reported first, so the row and the page show the download as started before any
            // bytes arrive.
            reportProgress(mapper, issueId, 0);
            // Short-circuit: unzip runs only if the download finished. false from either step
            // counts as a cancel.
            boolean complete = download(mapper, zipUrl, issueId, zip) && unzip(zip, folder, issueId);
            if (!complete) {
                Log.d(TAG, "download of issue " + issueId + " cancelled");
                mapper.deleteDir(folder);
                mapper.removeIssue(issueId);
                return;
            }
            IssueMappings issueMappings;
            // Read only after a complete unzip. A missing mappings file throws
            // FileNotFoundException and takes the failure path.
            try (Reader reader = new InputStreamReader(new FileInputStream(new File(folder, MAPPINGS_FILE)), "UTF-8")) {
                issueMappings = new Gson().fromJson(reader, IssueMappings.class);
            }
            // Gson returns null for an empty file and leaves mappings null when the key is absent.
            // Both cases are turned into a failure.
            if (issueMappings == null || issueMappings.mappings == null) {
                throw new IOException("no mappings in " + MAPPINGS_FILE);
            }
            // A missing meta or created_at gives 0.
            long createdAt = issueMappings.meta != null && issueMappings.meta.created_at != null ? issueMappings.meta.created_at : 0;
            mapper.insertMappings(issueId, issue.issueName, issue.filesystemPath, issueMappings.mappings, createdAt, issueRowId);
            // 100 is reported only after the mappings are stored, so a reader that sees 100 finds
            // them in place.
            reportProgress(mapper, issueId, 100);

            // old_auto_delete defaults to off. The oldest issue is deleted only when a finished
            // issue other than this one exists.
            if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("old_auto_delete", false) && hasOtherFinishedIssue(mapper, issueId)) {
                mapper.deleteOldestIssue();
            }
        } catch (IOException | JsonParseException e) {
            Log.e(TAG, "download of issue " + issueId + " failed", e);
            mapper.removeIssue(issueId);
        } finally {
            zip.delete();
            // Clearing the id lets the same issue be downloaded again after a cancel.
            mCancelledIssueIds.remove(issueId);
        }
    }

    /**
     * Linear search over getDownloadedIssues, which can be null. Returns the first row with the
     * matching external id, or null.
     */
    private static Issue findIssue(IssueFileMapper mapper, long issueId) {
        ArrayList<Issue> issues = mapper.getDownloadedIssues();
        if (issues != null) {
            for (Issue issue : issues) {
                if (issue.externalIssueId == issueId) {
                    return issue;
                }
            }
        }
        return null;
    }

    /**
     * The rows keep created_at 0, so the oldest issue is the first one added; downloads finish in
     * the order they were added, so that is a finished issue other than this one when there is one.
     */
    private static boolean hasOtherFinishedIssue(IssueFileMapper mapper, long issueId) {
        for (Issue issue : mapper.getDownloadedIssues()) {
            if (issue.externalIssueId != issueId && issue.downloadStatus == 100) {
                return true;
            }
        }
        return false;
    }

    /** @return false when cancelled */
    private boolean download(IssueFileMapper mapper, String zipUrl, long issueId, File zip) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(zipUrl).openConnection();
        try {
            // Only status 200 is accepted. Any other status becomes an IOException and takes the
            // failure path.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + zipUrl);
            }
            // -1 when the server sends no usable Content-Length. Progress then stays 0 until the
            // final 100.
            long length = connection.getContentLength();
            long total = 0;
            int progress = 0;
            byte[] buffer = new byte[8192];
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(zip)) {
                for (int read; (read = in.read(buffer)) != -1; ) {
                    // The cancel check runs once per buffer, before writing, so a cancel takes
                    // effect within one read. The partial zip is deleted in onHandleIntent's
                    // finally.
                    if (mCancelledIssueIds.contains(issueId)) {
                        return false;
                    }
                    out.write(buffer, 0, read);
                    total += read;
                    // 100 is kept for the moment the issue can be read
                    int newProgress = length > 0 ? (int) (total * 99 / length) : 0;
                    // newProgress is scaled to 0..99 in long arithmetic, so 4096 of 10000 bytes
                    // gives 4096 * 99 / 10000 = 40. Reporting only on a change keeps row writes
                    // and broadcasts to at most one per percent.
                    if (newProgress != progress) {
                        progress = newProgress;
                        reportProgress(mapper, issueId, progress);
                    }
                }
            }
            return true;
        } finally {
            connection.disconnect();
        }
    }

    /** @return false when cancelled */
    private boolean unzip(File zip, File folder, long issueId) throws IOException {
        // Entries are written under the folder by their names in the zip. Directories can appear
        // as their own entries or only inside file paths, hence mkdirs in both branches.
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            byte[] buffer = new byte[8192];
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                // Cancel is checked once per entry, so a large entry is written in full before a
                // cancel is seen.
                if (mCancelledIssueIds.contains(issueId)) {
                    return false;
                }
                File file = new File(folder, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                file.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(file)) {
                    // read returns -1 at the end of the current entry, not the end of the whole
                    // zip.
                    for (int read; (read = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, read);
                    }
                }
            }
        }
        return true;
    }

    /**
     * The status is written to the row before the broadcast goes out, so a receiver that reads the
     * row finds the value it was sent.
     */
    private void reportProgress(IssueFileMapper mapper, long issueId, int progress) {
        mapper.updateIssueStatus(issueId, progress);
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(PROGRESS_ACTION)
                .putExtra("issue_id", issueId)
                .putExtra("progress", progress));
    }
}
