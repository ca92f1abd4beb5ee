/*
 * Maps job class names to broadcast actions and runs those jobs when a matching local broadcast
 * arrives. One shared receiver is registered with the local broadcaster for each action. When it
 * fires, every class mapped to that action is handed to the job engine's runJob. Removing a class
 * unregisters the receiver from all actions and then re-registers it for the entries that remain.
 */
package app.jobs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ActionRegistry {
    public final Context appContext;
    /**
     * Key is the job class name and value is its action, so a class has at most one action while
     * several classes can share the same one.
     */
    public final Map<String, String> actionToJob = new HashMap<>();

    public ActionRegistry(@NonNull Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * Scans the map values linearly and returns an empty list, not null, when no class maps to the
     * action.
     */
    public List<String> getJobsForAction(@NonNull String action) {
        List<String> jobs = new ArrayList<>();
        for (Map.Entry<String, String> entry : actionToJob.entrySet()) {
            if (action.equals(entry.getValue())) {
                jobs.add(entry.getKey());
            }
        }
        return jobs;
    }

    public void register(@NonNull String className, @NonNull String action) {
        actionToJob.put(className, action);
        DependencyProvider.getInstance().getLocalBroadcaster(appContext).registerReceiver(receiver, new IntentFilter(action));
    }

    public void registerAll() {
        for (Map.Entry<String, String> entry : actionToJob.entrySet()) {
            DependencyProvider.getInstance().getLocalBroadcaster(appContext).registerReceiver(receiver, new IntentFilter(entry.getValue()));
        }
    }

    public void unregister(String className) {
        if (!actionToJob.isEmpty()) {
            actionToJob.remove(className);
        }
        // The receiver is registered once per action, so it is dropped from every action and
        // rebuilt from the remaining map entries below.
        DependencyProvider.getInstance().getLocalBroadcaster(appContext).unregisterReceiver(receiver);
        registerAll();
    }

    public final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            List<String> jobs = getJobsForAction(intent.getAction());
            if (jobs == null || jobs.isEmpty()) return;
            for (String job : jobs) {
                JobEngine.getInstance().runJob(job);
            }
        }
    };
}
