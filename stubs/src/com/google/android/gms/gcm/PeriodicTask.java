// Stand-in for play-services-gcm (com.google.android.gms.gcm), which Maven Central doesn't serve:
// a task run once in every period (in seconds), within the flex time that ends each period.
package com.google.android.gms.gcm;

public class PeriodicTask extends Task {
    private final long period;
    private final long flex;

    private PeriodicTask(Builder builder) {
        super(builder);
        period = builder.period;
        // as in the library, the flex is a tenth of the period unless set
        flex = period / 10;
    }

    public long getPeriod() {
        return period;
    }

    public long getFlex() {
        return flex;
    }

    public static class Builder extends Task.Builder<Builder> {
        private long period = -1;

        public Builder setPeriod(long periodInSeconds) {
            period = periodInSeconds;
            return this;
        }

        @Override
        public PeriodicTask build() {
            return new PeriodicTask(this);
        }
    }
}
