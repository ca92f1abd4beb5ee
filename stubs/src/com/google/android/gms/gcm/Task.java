// Stand-in for play-services-gcm (com.google.android.gms.gcm), which Maven Central doesn't serve:
// only the members the app calls. A task built here is handed to WorkManager by GcmNetworkManager.
package com.google.android.gms.gcm;

public abstract class Task {
    public static final int NETWORK_STATE_CONNECTED = 0;
    public static final int NETWORK_STATE_UNMETERED = 1;

    final String serviceName;
    final String tag;
    final int requiredNetwork;
    final boolean requiresCharging;
    final boolean updateCurrent;

    Task(Builder<?> builder) {
        serviceName = builder.serviceName;
        tag = builder.tag;
        requiredNetwork = builder.requiredNetwork;
        requiresCharging = builder.requiresCharging;
        updateCurrent = builder.updateCurrent;
    }

    public abstract static class Builder<B extends Builder<B>> {
        String serviceName;
        String tag;
        int requiredNetwork = NETWORK_STATE_CONNECTED;
        boolean requiresCharging;
        boolean updateCurrent;

        public B setService(Class<? extends GcmTaskService> service) {
            serviceName = service.getName();
            return self();
        }

        public B setTag(String tag) {
            this.tag = tag;
            return self();
        }

        public B setRequiredNetwork(int requiredNetwork) {
            this.requiredNetwork = requiredNetwork;
            return self();
        }

        public B setRequiresCharging(boolean requiresCharging) {
            this.requiresCharging = requiresCharging;
            return self();
        }

        /** False keeps an already scheduled task with the same tag and service. */
        public B setUpdateCurrent(boolean updateCurrent) {
            this.updateCurrent = updateCurrent;
            return self();
        }

        /** Accepted for the callers: WorkManager keeps every request across reboots. */
        public B setPersisted(boolean persisted) {
            return self();
        }

        public abstract Task build();

        @SuppressWarnings("unchecked")
        private B self() {
            return (B) this;
        }
    }
}
