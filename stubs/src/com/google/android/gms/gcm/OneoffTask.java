// Stand-in for play-services-gcm (com.google.android.gms.gcm), which Maven Central doesn't serve:
// a task run once, no earlier than the start of its window (in seconds from now).
package com.google.android.gms.gcm;

public class OneoffTask extends Task {
    final long windowStart;

    private OneoffTask(Builder builder) {
        super(builder);
        windowStart = builder.windowStart;
    }

    public static class Builder extends Task.Builder<Builder> {
        private long windowStart;

        /** WorkManager takes the start as the delay; it has no deadline for the end. */
        public Builder setExecutionWindow(long windowStartDelaySeconds, long windowEndDelaySeconds) {
            windowStart = windowStartDelaySeconds;
            return this;
        }

        @Override
        public OneoffTask build() {
            return new OneoffTask(this);
        }
    }
}
