/*
 * Persists scheduled jobs in one SQLite table, one row per job class, looked up by class name.
 * saveJob serializes the whole JobInfo2 to JSON through Gson with a ConstraintJobAdapter, and
 * getJob reverses that. The start time, last execution time and executed-once flag live in their
 * own columns and are changed by the setters. Every lookup selects by job class and returns a
 * sentinel (-1, false, null or an empty list) when nothing matches. A row must be saved before the
 * setters can change it, since an update that matches no row does nothing.
 */
package app.jobs;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import androidx.annotation.NonNull;

import logging.Logger;

import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.List;

public class JobStorage {

    private static final String TAG = "JobStorage";

    private static final String KEY_JOB_STORAGE = "csjobstorage.db";

    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade, which drops the table and every stored
     * job.
     */
    private static final int SCHEMA_VERSION = 1;

    static final String KEY_JOB_CONFIG = "job_config";

    private static final String KEY_JOB_CLASS = "job_class";

    private static final String KEY_JOB_LAST_EXECUTION_TIME = "job_last_execution_time";

    private static final String KEY_JOB_START_TIME = "job_start_time";

    private static final String KEY_JOB_EXECUTED_ONCE = "job_executed_once";

    private static final String TABLE_JOB_INFO = "job_information";

    /**
     * Shared connection taken from DependencyProvider; every read and write in this class goes
     * through it.
     */
    public SQLiteDatabase database;

    public JobDatabaseHelper helper;

    public JobStorage(@NonNull Context context) {
        helper = new JobDatabaseHelper(context.getApplicationContext());
        database = DependencyProvider.getInstance().getDatabase(context);
    }

    public void saveJob(@NonNull JobInfo2 jobInfo2) {
        String clsName = jobInfo2.getJobClass();
        // The adapter decides the JSON shape of JobInfo2, so getJob must register the same adapter
        // to read a row back.
        String config = new GsonBuilder().registerTypeAdapter(JobInfo2.class, new ConstraintJobAdapter()).create().toJson(jobInfo2);
        ContentValues cv = new ContentValues();
        cv.put(KEY_JOB_CLASS, clsName);
        cv.put(KEY_JOB_CONFIG, config);
        // job_class is unique and not null, so saving a class that is already stored makes insert
        // return -1 and leaves the existing row and its config as they were.
        database.insert(TABLE_JOB_INFO, null, cv);
    }

    public List<String> getJobClasses() {
        List<String> classes = new ArrayList<>();
        String[] column = {KEY_JOB_CLASS};
        Cursor cursor = database.query(TABLE_JOB_INFO, column, null, null, null, null, null);
        // Covers both a null cursor and a table with no rows; in either case an empty list is
        // returned.
        if (cursor != null && cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                String cls = cursor.getString(cursor.getColumnIndex(KEY_JOB_CLASS));
                classes.add(cls);
            }
        } else {
            Logger.info(TAG, "Either cursor is null or empty");
        }
        if (cursor != null) {
            cursor.close();
        }
        return classes;
    }

    /**
     * Returns the autoincrement _ID of the class's row, or -1 when the class is not stored.
     */
    public int getJobId(@NonNull String jobClass) {
        int id = -1;
        String[] column = {BaseColumns._ID};
        String selection = String.format("%s = ?", KEY_JOB_CLASS);
        String[] args = {String.valueOf(jobClass)};
        Cursor cursor = database.query(TABLE_JOB_INFO, column, selection, args, null, null, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            id = cursor.getInt(0);
        } else {
            Logger.info(TAG, "Either cursor is null or empty");
        }
        if (cursor != null) {
            cursor.close();
        }
        return id;
    }

    /**
     * The flag is stored as an integer defaulting to 0, so any nonzero value reads as true, and a
     * missing row reads as false.
     */
    public boolean isJobExecutedOnce(@NonNull String jobClass) {
        int executed = 0;
        String[] column = {KEY_JOB_EXECUTED_ONCE};
        String selection = String.format("%s = ?", KEY_JOB_CLASS);
        String[] args = {String.valueOf(jobClass)};
        Cursor cursor = database.query(TABLE_JOB_INFO, column, selection, args, null, null, null);

        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            executed = cursor.getInt(0);
        } else {
            Logger.info(TAG, "Either cursor is null or empty");
        }
        if (cursor != null) {
            cursor.close();
        }
        return executed != 0;
    }

    /**
     * Returns null when the class has no row; otherwise the stored JSON is turned back into a
     * JobInfo2.
     */
    public JobInfo2 getJob(@NonNull String jobClass) {
        String[] column = {KEY_JOB_CONFIG};
        String selection = String.format("%s = ?", KEY_JOB_CLASS);
        String[] args = {String.valueOf(jobClass)};
        Cursor cursor = database.query(TABLE_JOB_INFO, column, selection, args, null, null, null);
        JobInfo2 jobInfo2 = null;
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            String config = cursor.getString(0);
            jobInfo2 = new GsonBuilder().registerTypeAdapter(JobInfo2.class, new ConstraintJobAdapter()).create().fromJson(config, JobInfo2.class);
        } else {
            Logger.info(TAG, "Either cursor is null or empty");
        }
        if (cursor != null) {
            cursor.close();
        }
        return jobInfo2;
    }

    /**
     * -1 comes back both when the row is missing and when setJobStartTime has never run, since -1
     * is the column default.
     */
    public long getJobStartTime(@NonNull String jobClass) {
        long time = -1;
        String[] column = {KEY_JOB_START_TIME};
        String selection = String.format("%s = ?", KEY_JOB_CLASS);
        String[] args = {String.valueOf(jobClass)};
        Cursor cursor = database.query(TABLE_JOB_INFO, column, selection, args, null, null, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            time = cursor.getLong(0);
        } else {
            Logger.info(TAG, "Either Cursor is null or empty");
        }
        if (cursor != null) {
            cursor.close();
        }
        return time;
    }

    /**
     * As with the start time, -1 means either no row or a job that has not yet recorded a run.
     */
    public long getJobLastExecutionTime(@NonNull String jobClass) {
        long time = -1;
        String[] column = {KEY_JOB_LAST_EXECUTION_TIME};
        String selection = String.format("%s = ?", KEY_JOB_CLASS);
        String[] args = {String.valueOf(jobClass)};
        Cursor cursor = database.query(TABLE_JOB_INFO, column, selection, args, null, null, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            time = cursor.getLong(0);
        } else {
            Logger.info(TAG, "Either Cursor is null or empty");
        }
        if (cursor != null) {
            cursor.close();
        }
        return time;
    }

    /**
     * Deleting a class that is not stored removes nothing and raises no error.
     */
    public void removeJob(@NonNull String jobClass) {
        String whereClause = String.format("%s = ?", KEY_JOB_CLASS);
        String whereArg[] = {String.valueOf(jobClass)};
        database.delete(TABLE_JOB_INFO, whereClause, whereArg);
    }

    /**
     * SQLite keeps the boolean as 1 or 0, which isJobExecutedOnce turns back into true or false.
     */
    public void setJobExecutedOnce(@NonNull String jobClass, boolean executedOnce) {
        String whereClause = String.format("%s = ?", KEY_JOB_CLASS);
        String whereArg[] = {String.valueOf(jobClass)};
        ContentValues cv = new ContentValues();
        cv.put(KEY_JOB_EXECUTED_ONCE, executedOnce);
        database.update(TABLE_JOB_INFO, cv, whereClause, whereArg);
    }

    public void setJobStartTime(@NonNull String jobClass, long startTime) {
        String whereClause = String.format("%s = ?", KEY_JOB_CLASS);
        String whereArg[] = {String.valueOf(jobClass)};
        ContentValues cv = new ContentValues();
        cv.put(KEY_JOB_START_TIME, startTime);
        database.update(TABLE_JOB_INFO, cv, whereClause, whereArg);
    }

    public void setJobLastExecutionTime(@NonNull String jobClass, long lastExecutionTime) {
        String whereClause = String.format("%s = ?", KEY_JOB_CLASS);
        String whereArg[] = {String.valueOf(jobClass)};
        ContentValues cv = new ContentValues();
        cv.put(KEY_JOB_LAST_EXECUTION_TIME, lastExecutionTime);
        database.update(TABLE_JOB_INFO, cv, whereClause, whereArg);
    }

    public static class JobDatabaseHelper extends SQLiteOpenHelper {

        /**
         * The defaults are -1 for both times and 0 for the executed flag, and the getters read
         * these until a setter changes the row.
         */
        private static final String CREATE_JOB_INFO = "create table if not exists " + TABLE_JOB_INFO + " ( " + BaseColumns._ID + " integer primary key autoincrement, " + KEY_JOB_CLASS + " text unique not null, " + KEY_JOB_CONFIG + " text not null, " + KEY_JOB_LAST_EXECUTION_TIME + " long default -1," + KEY_JOB_START_TIME + " long default -1," + KEY_JOB_EXECUTED_ONCE + " boolean default 0); ";

        public JobDatabaseHelper(Context context) {
            super(context, KEY_JOB_STORAGE, null, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(@NonNull SQLiteDatabase sqLiteDatabase) {
            sqLiteDatabase.execSQL(CREATE_JOB_INFO);
            Logger.info(TAG, "Table " + TABLE_JOB_INFO + "created successfully");
        }

        @Override
        public void onUpgrade(@NonNull SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
            // The version check keeps a downgrade from wiping the table. An upgrade recreates the
            // table empty, so every saved job is lost.
            if (newVersion > oldVersion) {
                sqLiteDatabase.execSQL("drop table if exists " + TABLE_JOB_INFO);
                onCreate(sqLiteDatabase);
                Logger.info(TAG, "Table " + TABLE_JOB_INFO + "upgraded successfully");
            }
        }
    }
}
