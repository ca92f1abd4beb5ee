/*
 * Describes a job to be scheduled: its job class name, an optional initial delay or trigger, a
 * periodic interval, a screen-idle requirement, lists of network and battery constraints, and
 * extras. Each builder setter stores its value and ORs one bit into flags. The has methods on the
 * built object read these bits, so they, and not the default values, tell which options were set.
 * build creates the immutable JobInfo2 first and then checks it. The job class must pass the
 * constraint utilities' instantiability check, and each non-empty constraint list must start at
 * time zero with no repeated start times. Extras are kept as a list of BundleData so that Gson can
 * serialize them, and getExtras turns them back into a Bundle.
 */
package app.jobs;

import android.os.Bundle;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;
import com.lanretro.constraintsscheduler.CSIllegalArgumentException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import logging.Logger;

public class JobInfo2 {

    // Flag dictionary starts
    // 0001
    private static final int FLAG_INITIAL_DELAY = 1;
    // 0010
    private static final int FLAG_INITIAL_TRIGGER = 2;
    // 0100
    private static final int FLAG_PERIODIC_INTERVAL = 4;
    // 1000
    private static final int FLAG_NETWORK_CONSTRAINTS = 8;
    // 0001 0000
    private static final int FLAG_BATTERY_CONSTRAINTS = 16;
    // 0010 0000
    private static final int FLAG_SCREEN_IDLE = 32;
    // 0100 0000
    private static final int FLAG_HAS_EXTRAS = 64;
    // Flag dictionary ends

    public static class JobInfoBuilder {

        private final String jobClass;
        private long initialDelay;
        private String initialTrigger;
        private long periodicInterval;
        private boolean screenIdle;
        private final List<ConstraintSet> networkConstraints;
        private final List<BatteryConstraint> batteryConstraints;
        private List<BundleData> extras;
        private int flags;

        public JobInfoBuilder(@NonNull Class class_) {
            // Class.getName gives the binary name, for example Outer$Inner for a nested class, and
            // this name is stored as the job class.
            this(class_.getName());
        }


        /**
         * Create this with the class name received in string form.
         */
        public JobInfoBuilder(String jobClass) {
            // -1 is the value kept until a setter runs. Callers should test hasInitialDelay or
            // hasPeriodicInterval rather than compare against -1.
            initialDelay = -1;
            periodicInterval = -1;
            networkConstraints = new ArrayList<ConstraintSet>();
            batteryConstraints = new ArrayList<BatteryConstraint>();
            extras = new ArrayList<BundleData>();
            this.jobClass = jobClass;
            flags = 0;
        }


        public JobInfoBuilder setInitialDelay(long initialDelay) {
            this.initialDelay = initialDelay;
            flags |= FLAG_INITIAL_DELAY;
            return this;
        }

        public JobInfoBuilder setInitialTrigger(@NonNull String initialTrigger) {
            this.initialTrigger = initialTrigger;
            flags |= FLAG_INITIAL_TRIGGER;
            return this;
        }

        public JobInfoBuilder setPeriodicInterval(long interval) {
            this.periodicInterval = interval;
            flags |= FLAG_PERIODIC_INTERVAL;
            return this;
        }

        public JobInfoBuilder setScreenIdle() {
            this.screenIdle = true;
            flags |= FLAG_SCREEN_IDLE;
            return this;
        }

        /**
         * Each call replaces the earlier extras instead of merging them, and only Integer,
         * Boolean, Long, Double and String values are kept. An empty bundle still sets the flag.
         */
        public JobInfoBuilder setExtras(@NonNull Bundle extras) {
            flags |= FLAG_HAS_EXTRAS;
            this.extras = BundleData.fromBundle(extras);
            return this;
        }

        /**
         * Constraints may be added in any order, because build sorts them by start time.
         */
        public JobInfoBuilder addNetworkConstraint(@NonNull ConstraintSet networkConstraint) {
            networkConstraints.add(networkConstraint);
            flags |= FLAG_NETWORK_CONSTRAINTS;
            return this;
        }

        public JobInfoBuilder addBatteryConstraint(@NonNull BatteryConstraint batteryConstraint) {
            batteryConstraints.add(batteryConstraint);
            flags |= FLAG_BATTERY_CONSTRAINTS;
            return this;
        }

        /**
         * Check if the job class is valid and the constraint start times are properly specified
         */
        public JobInfo2 build() {
            // The object is built before validation so that checkFlag can read its bits. Its lists
            // are the builder's own lists, so the sorting done by the validators below also
            // reorders the built object's constraints by start time.
            JobInfo2 info = new JobInfo2(this);
            if (!DependencyProvider.getInstance().getConstraintUtils().isInstantiableConstraint(jobClass)) {
                throw new CSIllegalArgumentException("Class must be extended from Job and must be public and static if its inner class");
            }

            // The flag is set only by addNetworkConstraint, so when it is set the list has at
            // least one element and get(0) in the validator cannot fail.
            if (checkFlag(info, FLAG_NETWORK_CONSTRAINTS)) {
                if (!hasValidNetworkConstraints()) {
                    throw new CSIllegalArgumentException("Network constraints' times are not properly specified");
                }
            }

            if (checkFlag(info, FLAG_BATTERY_CONSTRAINTS)) {
                if (!hasValidBatteryConstraints()) {
                    throw new CSIllegalArgumentException("Battery constraints' times are not properly specified");
                }
            }
            return info;
        }

        /**
         * Make sure the first network constraint starts at zero and all have unique start times
         */
        private boolean hasValidNetworkConstraints() {

            // Sorts in ascending order of start time, so the smallest start time comes first and
            // equal start times end up next to each other.
            Collections.sort(networkConstraints, new Comparator<ConstraintSet>() {
                @Override
                public int compare(ConstraintSet o1, ConstraintSet o2) {

                    return signOfDifference(o1.getStartTime(), o2.getStartTime());
                }
            });


            // After sorting, the first element has the smallest start time, and it must be zero.
            // For example, start times 30, 0, 60 sort to 0, 30, 60 and pass, while 10, 20 fail.
            long startTime = networkConstraints.get(0).getStartTime();
            if (startTime != 0) {

                Logger.log("ConstraintJobInfo", "Start time for first network constraint must be zero");
                return false;
            }

            // Because the list is sorted, duplicates can only be neighbours, so one pass comparing
            // each element with the one before it finds them. For example, 0, 30, 30 fails at
            // index 2.
            for (int i = 1; i < networkConstraints.size(); ++i) {
                if (startTime == networkConstraints.get(i).getStartTime()) {
                    Logger.log("ConstraintJobInfo", "Two start times cannot be same for network constraint");
                    return false;
                }
                startTime = networkConstraints.get(i).getStartTime();
            }

            return true;

        }

        /**
         * Make sure the first battery constraint starts at zero and all have unique start times
         */
        private boolean hasValidBatteryConstraints() {

            Collections.sort(batteryConstraints, new Comparator<BatteryConstraint>() {
                @Override
                public int compare(BatteryConstraint o1, BatteryConstraint o2) {

                    return ((signOfDifference(o1.getStartTime(), o2.getStartTime())));
                }
            });


            // The battery list follows the same rules as the network list: after the ascending
            // sort, the first start time must be zero and each later one must differ from the one
            // before it.
            long startTime = batteryConstraints.get(0).getStartTime();
            if (startTime != 0) {

                Logger.log("ConstraintJobInfo", "Start time for first battery constraint must be zero");
                return false;
            }

            for (int i = 1; i < batteryConstraints.size(); ++i) {
                if (startTime == batteryConstraints.get(i).getStartTime()) {
                    Logger.log("ConstraintJobInfo", "Two start times cannot be same for battery constraint");
                    return false;
                }
                startTime = batteryConstraints.get(i).getStartTime();
            }

            return true;
        }

        /**
         * Returns -1, 0 or 1 for use as a Comparator result, instead of casting the long
         * difference to int, which would drop its high bits.
         */
        private int signOfDifference(long a, long b) {
            long result = a - b;
            return result > 0 ? 1 : (result < 0 ? -1 : 0);
        }

        /**
         * These static accessors are read by the private JobInfo2 constructor to copy the
         * builder's state.
         */
        public static String getJobClass(JobInfoBuilder builder) {

            return builder.jobClass;
        }

        public static long getInitialDelay(JobInfoBuilder builder) {
            return builder.initialDelay;
        }

        public static String getInitialTrigger(JobInfoBuilder builder) {
            return builder.initialTrigger;
        }

        public static long getPeriodicInterval(JobInfoBuilder builder) {
            return builder.periodicInterval;
        }

        public static boolean isScreenIdle(JobInfoBuilder builder) {
            return builder.screenIdle;
        }

        public static List getNetworkConstraints(JobInfoBuilder builder) {
            return builder.networkConstraints;
        }

        public static List getBatteryConstraints(JobInfoBuilder builder) {
            return builder.batteryConstraints;
        }

        public static List getExtras(JobInfoBuilder builder) {
            return builder.extras;
        }

        public static int getFlags(JobInfoBuilder builder) {
            return builder.flags;
        }

        /**
         * Compares two times the same way the constraint sort does, for example compareTimes(b, 5,
         * 9) returns -1.
         */
        public static int compareTimes(JobInfoBuilder builder, long a, long b) {
            return builder.signOfDifference(a, b);
        }


    }

    @SerializedName("job_class")
    private final String jobClass;

    @SerializedName("initial_delay")
    private final long initialDelay;

    @SerializedName("initial_trigger")
    private final String initialTrigger;

    @SerializedName("periodic_interval")
    private final long periodicInterval;

    @SerializedName("screen_idle")
    private final boolean screenIdle;

    @SerializedName("network_constraints")
    private final List<ConstraintSet> networkConstraints;

    @SerializedName("battery_constraints")
    private final List<BatteryConstraint> batteryConstraints;

    @SerializedName("extras")
    private final List<BundleData> extras;

    /**
     * Holds the builder's bitmask of set options, for example 8 | 16 = 24 when both network and
     * battery constraints were added.
     */
    @SerializedName("fields_flag")
    private final int fieldsFlag;

    // Check whether the given flag is set on the info.
    private static boolean checkFlag(JobInfo2 info, int infoFlag) {
        return info.hasFlag(infoFlag);
    }


    public List<BatteryConstraint> getBatteryConstraints() {
        return batteryConstraints;
    }

    /**
     * For an instance made by the builder, this is the same as hasScreenIdleFlag, because
     * setScreenIdle sets the field and the bit together.
     */
    public boolean isScreenIdle() {
        return screenIdle;
    }

    public Bundle getExtras() {
        // Builds a new Bundle on each call. It returns null only when setExtras was never called;
        // if setExtras got an empty bundle, it returns an empty Bundle.
        return (hasExtras()) ? BundleData.toBundle(extras) : null;
    }

    public long getInitialDelay() {
        return initialDelay;
    }

    public String getInitialTrigger() {
        return initialTrigger;
    }

    public String getJobClass() {
        return jobClass;
    }

    public List<ConstraintSet> getNetworkConstraints() {
        return networkConstraints;
    }

    public long getPeriodicInterval() {
        return periodicInterval;
    }

    public boolean hasBatteryConstraints() {
        return hasFlag(FLAG_BATTERY_CONSTRAINTS);
    }

    public boolean hasExtras() {
        return hasFlag(FLAG_HAS_EXTRAS);
    }

    /**
     * Takes flag to make bitwise operation to validate this flag.
     */
    private boolean hasFlag(int flag) {

        // The flags used here each have a single bit, so the test is true exactly when that bit is
        // set.
        return (fieldsFlag & flag) == flag;
    }

    public boolean hasInitialDelay() {
        return hasFlag(FLAG_INITIAL_DELAY);
    }

    public boolean hasInitialTrigger() {
        return hasFlag(FLAG_INITIAL_TRIGGER);

    }

    public boolean hasNetworkConstraints() {
        return hasFlag(FLAG_NETWORK_CONSTRAINTS);
    }

    public boolean hasPeriodicInterval() {
        return hasFlag(FLAG_PERIODIC_INTERVAL);
    }

    public boolean hasScreenIdleFlag() {
        return hasFlag(FLAG_SCREEN_IDLE);
    }

    private JobInfo2(JobInfoBuilder builder) {
        jobClass = JobInfoBuilder.getJobClass(builder);
        initialDelay = JobInfoBuilder.getInitialDelay(builder);
        initialTrigger = JobInfoBuilder.getInitialTrigger(builder);
        periodicInterval = JobInfoBuilder.getPeriodicInterval(builder);
        screenIdle = JobInfoBuilder.isScreenIdle(builder);
        // The lists are assigned by reference, not copied, so the built object and its builder
        // share them.
        networkConstraints = JobInfoBuilder.getNetworkConstraints(builder);
        batteryConstraints = JobInfoBuilder.getBatteryConstraints(builder);
        extras = JobInfoBuilder.getExtras(builder);
        fieldsFlag = JobInfoBuilder.getFlags(builder);
    }

}
