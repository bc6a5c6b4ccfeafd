package eu.ixmevik.offline;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import eu.ixmevik.offline.model.Issue;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/*
Subclass extending SQLiteOpenHelper class for download issue table sql helper
 */
public class IssueFileMapper extends SQLiteOpenHelper {
    // If you change the database schema, you must increment the database version.
    public static final int DATABASE_VERSION = 3;
    //The name of the database to use.
    public static final String DATABASE_NAME  = "issues.db";
    //The name of the log tag
    private static final String TAG = "IssueFileMapper";
    //The SQLiteHelper instance
    private static IssueFileMapper instance = null;
    // The context recevied from constructor
    private Context mContext;
    // Creates the issues database tables
    private static final String SQL_CREATE_ISSUES =
            "CREATE TABLE issues (" +
                    "_id INTEGER PRIMARY KEY," +
                    "issue_name TEXT NOT NULL," + //name from url
                    "issue_zip_url TEXT NOT NULL," + //api URL to zip archive
                    "filesystem_path TEXT NOT NULL," + //path to the unzipped content
                    "external_issue_id INTEGER NOT NULL," + //issue ID from the API, used in download process
                    "download_status INTEGER DEFAULT 0," + //issue download status, used in download process
                    "created_at TEXT NOT NULL,"+ // Date created
                    "UNIQUE(external_issue_id) ON CONFLICT REPLACE, " +
                    "UNIQUE(filesystem_path) ON CONFLICT REPLACE " +
                    " )";
    // Creates the files mapping database tables
    private static final String SQL_CREATE_FILES =
            "CREATE TABLE files (" +
                    "_id INTEGER PRIMARY KEY," +
                    "issue_id INTEGER NOT NULL," + //id of the related issue row in the parent table
                    "url TEXT NOT NULL," + //url remotely accessed from webview
                    "filename TEXT NOT NULL," + //associated filesytem path to unzipped resource
                    "issue_name TEXT NOT NULL," +
                    "external_issue_id INTEGER NOT NULL," + //id of the issue (from parent table)
                    "created_at INTEGER NOT NULL," +
                    "UNIQUE(filename, external_issue_id) ON CONFLICT REPLACE, "+
                    "FOREIGN KEY(issue_id) REFERENCES issues(_id) " +
                    ")";
    // Creates the url index table for files
    private static final String SQL_CREATE_FILES_TABLE_URL_INDEX =
            "CREATE INDEX files_url_idx ON files(url)";

    // Creates the created_at index table for files
    private static final String SQL_CREATE_FILES_TABLE_CREATED_AT_INDEX =
            "CREATE INDEX files_created_at_idx ON files(created_at)";

    // Deletes the issues database table
    private static final String SQL_DELETE_ISSUES =
            "DROP TABLE IF EXISTS issues";
    // Deletes the files database table
    private static final String SQL_DELETE_FILES =
            "DROP TABLE IF EXISTS files";
    // Deletes the url index for files database table
    private static final String SQL_DELETE_FILES_TABLE_URL_INDEX =
            "DROP INDEX IF EXISTS files_url_idx";

    // Deletes the created_at index for files database table
    private static final String SQL_DELETE_FILES_CREATED_AT_IDX =
            "DROP INDEX IF EXISTS files_created_at_idx";

    // Returns the instance of the sqlite helper
    public static synchronized IssueFileMapper getInstance(Context ctx) {
        // Singleton
        if (instance == null) {
            // The first caller's context is held for the life of the process; later calls get this
            // same instance whatever context they pass.
            instance = new IssueFileMapper(ctx);
        }
        return instance;
    }

    //Constructor
    private IssueFileMapper(Context context) {
        // Passing DATABASE_VERSION makes the framework call onUpgrade or onDowngrade whenever the
        // stored version differs, which here wipes all rows.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.mContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // The issues table must exist before files, whose foreign key refers to issues(_id).
        sqLiteDatabase.execSQL(SQL_CREATE_ISSUES); //create the issues table
        sqLiteDatabase.execSQL(SQL_CREATE_FILES); //create the files table
        sqLiteDatabase.execSQL(SQL_CREATE_FILES_TABLE_URL_INDEX); //create the url index
        sqLiteDatabase.execSQL(SQL_CREATE_FILES_TABLE_CREATED_AT_INDEX); //create the created_at index
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // Upgrade policy is to simply to discard the data and start over
        sqLiteDatabase.execSQL(SQL_DELETE_FILES);
        // Files is dropped before issues so no table is left referring to a dropped parent.
        sqLiteDatabase.execSQL(SQL_DELETE_ISSUES);
        // Dropping a table also drops its indexes, so these two statements only guard against
        // leftovers; IF EXISTS keeps them from failing.
        sqLiteDatabase.execSQL(SQL_DELETE_FILES_TABLE_URL_INDEX);
        sqLiteDatabase.execSQL(SQL_DELETE_FILES_CREATED_AT_IDX);
        onCreate(sqLiteDatabase);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A downgrade is handled like an upgrade: every downloaded issue and mapping is discarded
        // and the schema rebuilt.
        onUpgrade(db, oldVersion, newVersion);
    }

    /**
     * Adds an issue to the download db
     *
     * @param externalIssueId
     * @param zipFileUrl
     * @param issueName
     * @param fileSystemPath
     * @param mappings
     * @param createdAt
     * @param downloadStatus
     * @return
     */

    public synchronized long addIssue(
            final long externalIssueId,
            final String zipFileUrl,
            String issueName,
            String fileSystemPath,
            final HashMap<String, String> mappings,
            final long createdAt,
            int downloadStatus
    ) {
        // The constraints on external_issue_id and filesystem_path use ON CONFLICT REPLACE, so
        // adding an issue with an existing id or path deletes the old row and inserts a new one
        // with a new _id rather than failing.
        if (OfflineModule.DEBUG) {
            Log.d(TAG, "addIssue(" + issueName + ", " + fileSystemPath + ", ...");
        }
        // Stays -1 when the insert fails; mappings are then skipped and the caller receives -1.
        long insertedRowId = -1;
        if (OfflineModule.DEBUG) {
            Log.d(TAG, "createdat=" + createdAt);
        }
        //Create a new map of values, where column names are the keys
        ContentValues values = new ContentValues();
        values.put("issue_name", issueName);
        values.put("filesystem_path", fileSystemPath);
        values.put("issue_zip_url", zipFileUrl);
        values.put("external_issue_id", externalIssueId);
        values.put("download_status", downloadStatus);
        values.put("created_at", createdAt);
        //Get db in writable mode
        SQLiteDatabase db = getInstance(this.mContext).getWritableDatabase();
        //Insert the new row. Return the primary key value of the new row
        insertedRowId = db.insert("issues", null, values);
        // Mappings are only written when a row was inserted, so each files row carries the _id of
        // the issues row from this call.
        if (insertedRowId != -1 && mappings != null) { //if issue is not a duplicate
            this.insertMappings(externalIssueId,issueName,fileSystemPath,mappings,createdAt,insertedRowId);
        }
        return insertedRowId;
    }

    /**
     * Inserts url mapping into files db.
     *
     * @param insertedRowId
     * @param issueName
     * @param fileSystemPath
     * @param externalIssueId
     * @param mappings
     * @param createdAt
     */

    public synchronized void insertMappings(
            final long externalIssueId,
            final String issueName,
            String fileSystemPath,
            final HashMap<String, String> mappings,
            final long createdAt,
            long insertedRowId
    ) {

        // Each mapping becomes one row; UNIQUE(filename, external_issue_id) with REPLACE means a
        // repeated file for the same issue overwrites the earlier row instead of failing.
        String sql =
                "INSERT INTO files (" +
                        "issue_id,url,filename,"+
                        "issue_name,external_issue_id,created_at" +
                        ") VALUES (?,?,?,?,?,?);";
        SQLiteDatabase db = getInstance(this.mContext).getWritableDatabase();
        // The statement is compiled once and rebound per entry, which keeps a large mapping set
        // cheap.
        SQLiteStatement statement = db.compileStatement(sql);
        Iterator it = mappings.entrySet().iterator();
        // All rows go in one transaction, so an empty map commits nothing and a large map avoids a
        // commit per row.
        db.beginTransaction();
        try {
            while (it.hasNext()) {
                Map.Entry fmap = (Map.Entry) it.next();
                // The key is the remote url matched later by getOfflineUrl; the value is a path
                // relative to the issue folder.
                String internalPath = (String) fmap.getKey();
                String externalPath = (String) fmap.getValue();
                if (OfflineModule.DEBUG) {
                    Log.d(TAG, "insert " + internalPath + " " + fileSystemPath + "/" + externalPath);
                }
                statement.clearBindings();
                statement.bindLong(1,insertedRowId);
                statement.bindString(2,internalPath);
                // Example: folder /data/2016-02 and value css/a.css store /data/2016-02/css/a.css.
                statement.bindString(3,fileSystemPath + "/" + externalPath);
                statement.bindString(4,issueName);
                statement.bindLong(5,externalIssueId);
                statement.bindLong(6,createdAt);
                statement.execute();
            }
            db.setTransactionSuccessful();
        } finally {
            // Ended and closed on every path, so an exception from execute leaves no transaction
            // open on this connection.
            db.endTransaction();
            statement.close();
        }
    }

    /**
     * Updates an issue with a new download status (table:issues)
     *
     * @param externalIssueId
     * @param status
     */
    public synchronized long updateIssueStatus(
            final long externalIssueId,
            int status
    ) {
        //Create n ew map of values, where column names are the keys and the column to update is the argument passed to this method
        ContentValues data = new ContentValues();
        // Returns the count of rows changed; 0 means no issue has that external id.
        data.put("download_status",status);
        //Get db in writable mode
        SQLiteDatabase db = getInstance(this.mContext).getWritableDatabase();
        //Update the matching row. Return the number of rows affected
        return db.update("issues", data, "external_issue_id="+externalIssueId  , null); //db requires all where statements to be passed as string and therefore cast externalIssueId to string value
    }

    /*
    Retrieves offline url for online url
    * @param url
     */
    public synchronized String getOfflineUrl(String url) {
        String result = null;
        SQLiteDatabase db = getInstance(this.mContext).getReadableDatabase();
        // Order
        String sortOrder =
                "external_issue_id desc";
        // Columns to return
        String[] columns = new String[] {
                "filename",
                "created_at"
        };
        // SELECT
        String selection = "url =?";
        // Prefixing "" turns a null url into the text "null" instead of binding null.
        String[] selectionArgs = { "" + url }; //need to pass values as list of strings (db only accepts strings)
        /*
        performs a query on files table and returns a
        cursor pointing and the subset of queried rows
         */
        Cursor cur = db.query(
                "files",
                columns,
                selection,
                selectionArgs,
                null,
                null,
                sortOrder,
                null
        );
        // The cursor is created before the try, so it is closed on every path below.
        boolean success = cur.getCount()>0;
        try {
            if (success) {
                // With external_issue_id descending, the newest issue's copy wins when several
                // issues map the same url.
                cur.moveToFirst(); // point to first file row
                result = cur.getString(cur.getColumnIndex("filename")); //extract file path
            } else { // No exact match in db
                // Only the first '#' counts; for example page.html#top is retried as page.html.
                int hashIndex = url.indexOf('#');
                if (OfflineModule.DEBUG) {
                    Log.d(TAG, "failed to get for "+url);
                }
                /*
                not found, if url ends with hash sign (anchor) - remove it and try looking for more generic match in db
                 */
                if (hashIndex != -1) {
                    // The substring keeps everything before the '#', so a url starting with '#' is
                    // retried as an empty string.
                    String newUrl = url.substring(0,hashIndex);
                    if (OfflineModule.DEBUG) {
                        Log.d(TAG, "retrying with newurl "+newUrl);
                    }
                    selectionArgs = new String[]{newUrl};
                    Cursor retryCur = db.query(
                            "files",
                            columns,
                            selection,
                            selectionArgs,
                            null,
                            null,
                            sortOrder,
                            null
                    );
                    success = retryCur.getCount()>0;
                    if (success) {
                        try {
                            retryCur.moveToFirst(); // point to first file row
                            result = retryCur.getString(retryCur.getColumnIndex("filename")); //extract file path
                        } finally {
                            retryCur.close();
                        }
                    } else { // close cursor if still no there is no local copy
                        retryCur.close();
                    }
                }
            }
        } finally {
            cur.close();
        }
        return result;
    }

    /**
     *
     * @return List of downloaded issues
     */
    public ArrayList<Issue> getDownloadedIssues() {
        // Returns null, not an empty list, when the table has no rows; callers must check for
        // null.
        ArrayList<Issue> downloadedIssues = null;
        SQLiteDatabase db = getInstance(this.mContext).getReadableDatabase();
        /*
        perform a query on all rows in the issues table
         */
        Cursor cur = db.query(
                "issues",
                null,
                null,
                null,
                null,
                null,
                null,
                null
        );
        boolean success = cur.getCount() > 0;
        if (success) {
            try {
                downloadedIssues = new ArrayList<>();
                // The cursor starts before the first row, so moveToNext reads every row including
                // the first.
                while (cur.moveToNext()) {
                    Issue newIssue = new Issue();
                    newIssue.issueZipUrl = cur.getString(cur.getColumnIndex("issue_zip_url"));
                    newIssue.issueName = cur.getString(cur.getColumnIndex("issue_name"));
                    newIssue.filesystemPath = cur.getString(cur.getColumnIndex("filesystem_path"));
                    newIssue.externalIssueId = cur.getLong(cur.getColumnIndex("external_issue_id"));
                    newIssue.downloadStatus = cur.getLong(cur.getColumnIndex("download_status"));
                    downloadedIssues.add(newIssue);
                }
            } finally {
                cur.close();
            }
        } else {
            cur.close();
        }
        return downloadedIssues;
    }

    /**
     *
     * @return HashMap of downloaded issues and their statuses
     */
    public HashMap<String, Long> getIssueDownloadStatuses() {
        // Null when there are no issues, the same contract as getDownloadedIssues.
        HashMap<String, Long> downloadedIssuesStatuses = null;
        SQLiteDatabase db = getInstance(this.mContext).getReadableDatabase();
        /*
        perform a query on all rows in the issues table
         */
        String[] columns = new String[] {
                "external_issue_id",
                "download_status"
        };

        Cursor cur = db.query(
                "issues",
                columns,
                null,
                null,
                null,
                null,
                null,
                null
        );
        boolean success = cur.getCount() > 0;
        if (success) {
            try {
                downloadedIssuesStatuses = new HashMap<>();
                while (cur.moveToNext()) {
                    Long externalId = cur.getLong(cur.getColumnIndex("external_issue_id"));
                    Long downloadStatus = cur.getLong(cur.getColumnIndex("download_status"));
                    // Keys are the external ids in decimal text, for example 42 becomes "42".
                    downloadedIssuesStatuses.put(externalId + "", downloadStatus);
                }
            } finally {
                cur.close();
            }
        } else {
            cur.close();
        }
        return downloadedIssuesStatuses;
    }

    public void removeIssue(Long external_issue_id){
        // A readable database is used, yet the deletes below run on it; the framework normally
        // returns a writable connection here.
        SQLiteDatabase db = getInstance(this.mContext).getReadableDatabase();
        String directoryPath;
        String[] columns = new String[] {
                "filesystem_path"
        };
        String selection = "external_issue_id=?";
        String[] selectionArgs = { external_issue_id + ""};
        Cursor cur = db.query(
                "issues",
                columns,
                selection,
                selectionArgs,
                null,
                null,
                null,
                "1"
        );
        boolean success = cur.getCount() > 0;
        if (success){
            try {
                cur.moveToFirst();
                // The trailing slash does not change which directory File refers to.
                directoryPath = cur.getString(cur.getColumnIndex("filesystem_path")) + "/";
                File mediaFile = new File(directoryPath);
                if(mediaFile.exists()){
                    // Folder removal stops at the first child that cannot be deleted, but the
                    // database rows are removed afterwards regardless.
                    boolean isfileDeleted = deleteDir(mediaFile);
                    if (isfileDeleted){
                        if (OfflineModule.DEBUG) {
                            Log.d(TAG, "file Deleted :" + directoryPath);
                        }
                    }else{
                        if (OfflineModule.DEBUG) {
                            Log.d(TAG, "file not Deleted :" + directoryPath);
                        }
                    }
                }
                // Files rows are removed before the issue row they reference.
                boolean isFileEntriesDeleted = db.delete("files", "external_issue_id = " + external_issue_id, null) != 0;
                boolean isIssueEntryDeleted = db.delete("issues", "external_issue_id = " + external_issue_id, null) != 0;
                // An issue with no file mappings, such as one still downloading, logs a failure
                // even though its issue row was removed.
                if (isFileEntriesDeleted && isIssueEntryDeleted){
                    if (OfflineModule.DEBUG) {
                        Log.d(TAG, "Database entries deleted successfully");
                    }
                } else if (OfflineModule.DEBUG) {
                    Log.d(TAG, "Database entries delete failed");
                }
            } finally {
                cur.close();
            }
        } else {
            cur.close();
        }
    }

    public boolean deleteDir(File dir) {
        if (dir.isDirectory()) {
            // list() can return null on an I/O error, which would throw here.
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        // The directory is now empty so delete it
        return dir.delete();
    }

    /**
     * Delete files folder and issue entries of oldest downloaded issue
     */

    public void deleteOldestIssue() {
        Long oldestIssueId;
        // If several issues share the smallest created_at, only the first returned row is removed.
        String sql = "SELECT external_issue_id FROM issues WHERE created_at = (SELECT MIN(created_at) FROM issues)";
        SQLiteDatabase db = getInstance(this.mContext).getReadableDatabase();
        Cursor cur = db.rawQuery(sql, null);
        boolean success = cur.getCount() > 0;
        if (success) {
            try {
                cur.moveToFirst();
                oldestIssueId = cur.getLong(cur.getColumnIndex("external_issue_id"));
                if (OfflineModule.DEBUG) {
                    Log.d(TAG, "deleting issue with id=" + oldestIssueId);
                }
                // removeIssue opens its own cursor; this one is closed only after that call
                // returns.
                removeIssue(oldestIssueId);
            } finally {
                cur.close();
            }
        } else {
            cur.close();
        }
    }

}
