/*
 * Keeps the locally cached form-mapping manifest in step with the server as a GCM task service.
 * schedule queues a quick one-off run and a daily run. Each run downloads the manifest, a map from
 * string keys to signature strings, and compares it with MappingCache. It drops cached keys the
 * server no longer lists and saves the new manifest. It then downloads and stores form mappings
 * for keys that are new or whose signature changed.
 */
package com.brarilia.passwordmanager.services;

import android.content.Context;
import android.content.Intent;

import com.brarilia.passwordmanager.AppReset;
import com.brarilia.passwordmanager.PManagerApplication;
import com.brarilia.passwordmanager.accessibilityservice.forms.CustomMappings;
import com.brarilia.passwordmanager.database.mapping.MappingCache;
import com.brarilia.passwordmanager.backend.BackendClient;
import com.brarilia.passwordmanager.backend.models.mapping.FormModel;
import com.brarilia.passwordmanager.backend.models.mapping.MappingManifestResponse;
import com.brarilia.passwordmanager.utils.EnvironmentUtil;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.GcmTaskService;
import com.google.android.gms.gcm.OneoffTask;
import com.google.android.gms.gcm.PeriodicTask;
import com.google.android.gms.gcm.Task;
import com.google.android.gms.gcm.TaskParams;

import java.util.ArrayList;
import java.util.Map;

public class MappingManifestService extends GcmTaskService {
    private static final String logTag = "MappingManifestService";

    /**
     * Nothing is scheduled while an app reset is in progress or no user is logged in.
     */
    public static void schedule(Context context) {
        if (AppReset.isAppResetting(context)) {
            return;
        }

        if (!AppReset.isLoggedIn(context)) {
            return;
        }

        // The one-off task runs 1 to 4 seconds from now once a network is connected. It is kept
        // across reboots and replaces any pending task with the same tag.
        OneoffTask task = new OneoffTask.Builder()
                .setService(MappingManifestService.class).setExecutionWindow(1L, 4L)
                .setTag("mapping_manifest_tag")
                .setPersisted(true)
                .setUpdateCurrent(true)
                .setRequiredNetwork(Task.NETWORK_STATE_CONNECTED)
                .build();
        GcmNetworkManager.getInstance(context).schedule(task);

        AppReset.markMappingManifestScheduled(context);

        // The daily task shares the one-off task's tag and is not persisted, so after a reboot it
        // exists again only if schedule is called again.
        PeriodicTask.Builder periodicBuilder = new PeriodicTask.Builder().setService(MappingManifestService.class);
        // one day, in seconds
        periodicBuilder.setPeriod(24 * 60 * 60);
        PeriodicTask periodicTask = periodicBuilder
                .setTag("mapping_manifest_tag")
                .setUpdateCurrent(true)
                .setRequiredNetwork(Task.NETWORK_STATE_CONNECTED)
                .setPersisted(false)
                .build();
        GcmNetworkManager.getInstance(context).schedule(periodicTask);

        new StringBuilder("[ mappingManifest task scheduled in period ] [ ")
                .append(periodicTask.getPeriod())
                .append(" ] with flex period [ ").append(periodicTask.getFlex()).append(" ]");
    }

    /**
     * Cancels by the tag that both the one-off task and the daily task use.
     */
    public static void cancel(Context context) {
        GcmNetworkManager.getInstance(context).cancelTask("mapping_manifest_tag", MappingManifestService.class);
    }

    // called when the task service is initialized; schedules the tasks again
    @Override
    public final void onInitializeTasks() {
        super.onInitializeTasks();
        // Goes through schedule, so nothing is queued again during an app reset or when logged
        // out.
        schedule(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent ends the service at once; START_NOT_STICKY keeps the system from
        // restarting it without a new intent.
        if (intent == null) {
            try {
                Crashlytics.log(String.format("%s received a null intent!", logTag));
            } catch (IllegalStateException e) {
                // Crashlytics has not been initialized
            }
            stopSelf();
            return START_NOT_STICKY;
        }

        // Non-null intents go to GcmTaskService, which dispatches the task to onRunTask.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public final int onRunTask(TaskParams taskParams) {
        // Without a network the run is reported as a failure before any backend call.
        if (!EnvironmentUtil.isNetworkAvailable(this)) {
            return GcmNetworkManager.RESULT_FAILURE;
        }

        // A null response skips all cache work and ends as RESULT_FAILURE.
        MappingManifestResponse response = BackendClient.getMappingManifest(this);

        if (response != null) {
            // The manifest arrives as an untyped object; the cast assumes the server sends a JSON
            // object whose values are strings.
            Map<String, String> manifest = (Map<String, String>) response.getData().getManifest();

            // A missing manifest leaves the cache untouched but still counts as success.
            if (manifest != null) {
                ArrayList<String> updatedForms = new ArrayList<>();
                Map<String, String> oldManifest = MappingCache.loadAll(PManagerApplication.getInstance().getDatabase());

                new StringBuilder("old manifest size = ").append(oldManifest.size());

                // Example: with cache {a:1, b:2} and server {b:3, c:4}, a is removed from the
                // cache, b is collected because its signature changed, and c is collected below as
                // new, giving [b, c].
                if (oldManifest.size() > 0) {
                    for (Map.Entry<String, String> entry : oldManifest.entrySet()) {
                        final String key = entry.getKey();
                        final String value = entry.getValue();
                        // compare with the manifest from the server
                        if (!manifest.containsKey(key)) {
                            // the form is not present in the new manifest from the server side
                            // deleting it from our cache
                            MappingCache.remove(PManagerApplication.getInstance().getDatabase(), key);
                        } else {
                            // check if the signature has changed
                            if (!manifest.get(key).equals(value)) {
                                // if the signature has changed, the mapping for that form needs to be updated (fetched from the server side)
                                updatedForms.add(key);
                            }
                        }
                    }
                    // Keys found only on the server are collected here. They never overlap the
                    // changed keys above, so no key is listed twice.
                    for (String key : manifest.keySet()) {
                        if (!oldManifest.containsKey(key)) {
                            updatedForms.add(key);
                        }
                    }
                } else {
                    // With an empty cache, every server key is fetched.
                    for (Map.Entry<String, String> entry : manifest.entrySet()) {
                        updatedForms.add(entry.getKey());
                    }
                }

                // Once the old manifest has been compared, save the new manifest to our cache
                MappingCache.saveAll(PManagerApplication.getInstance().getDatabase(), manifest);

                // get all forms with updated mappings from the server, if there are any
                if (updatedForms.size() > 0) {
                    // Fetches forms only for the collected keys; a null result stores nothing.
                    ArrayList<FormModel> formModels = BackendClient.getFormsForSignatures(this, updatedForms);
                    if (formModels != null) {
                        CustomMappings.saveServerMappings(formModels);
                    }
                }
            }

            // Success is returned whether or not any forms were fetched or stored.
            return GcmNetworkManager.RESULT_SUCCESS;
        }

        return GcmNetworkManager.RESULT_FAILURE;
    }
}
