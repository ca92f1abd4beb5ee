/*
 * Hands out the objects the job framework needs through one process-wide instance. The
 * ConstraintsManager and the SQLiteDatabase are built on first request and then reused.
 * ConstraintUtils, LocalBroadcaster and ProxyTaskManager are created anew on every call. The
 * database is opened through the application context rather than the caller's context.
 */
package app.jobs;

import android.app.AlarmManager;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import androidx.annotation.NonNull;

import logging.Logger;

/**
 * this class provides instances required by framework.
 */
public class DependencyProvider {

    public static DependencyProvider instance = new DependencyProvider();

    public ConstraintsManager constraintsManager;

    public SQLiteDatabase database;

    /**
     * @return instance of {@link DependencyProvider}
     */
    public static DependencyProvider getInstance() {
        return instance;
    }

    /**
     * @return instance of {@link AlarmManager}.
     */
    public AlarmManager getAlarmManager(Context context) {
        return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    /**
     * @return shared instance of {@link ConstraintsManager}, created on first use.
     */
    public ConstraintsManager getConstraintsManager(Context context) {
        // The context given on the first call is the one the manager is built with; contexts
        // passed on later calls are ignored.
        if (constraintsManager == null) {
            Logger.info("CS_Provider", "Creating ConstraintsManager");
            constraintsManager = new ConstraintsManager(context);
        }
        return constraintsManager;
    }

    /**
     * @return instance of {@link ConstraintUtils}
     */
    public ConstraintUtils getConstraintUtils() {
        return new ConstraintUtils();
    }

    @NonNull
    public LocalBroadcaster getLocalBroadcaster(Context context) {
        return new LocalBroadcaster(context);
    }

    @NonNull
    public ProxyTaskManager getProxyTaskManager(@NonNull Context context) {
        return new ProxyTaskManager(context);
    }

    @NonNull
    public SQLiteDatabase getDatabase(@NonNull Context context) {
        // Opened once with JobStorage's helper, so every JobStorage instance shares this same
        // writable connection.
        if (database == null) {
            database = new JobStorage.JobDatabaseHelper(context.getApplicationContext()).getWritableDatabase();
        }
        return database;
    }
}
