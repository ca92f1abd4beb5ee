package app.jobs;

import com.google.gson.annotations.SerializedName;
import com.lanretro.constraintsscheduler.CSIllegalArgumentException;

/**
 * Flags: 1 requires charging, 2 requires a minimum battery level, 4 allows running while charging.
 */
public class BatteryConstraint {

    public static class BatteryConstraintBuilder {

        private final long startTime;
        private int batteryLevel;
        private int flags;

        public BatteryConstraintBuilder(long startTime) {
            this.startTime = startTime;
        }

        public BatteryConstraint build() {
            BatteryConstraint batteryConstraint = new BatteryConstraint(this);

            // A negative start time is rejected only here; the builder itself accepts any value.
            if (batteryConstraint.getStartTime() < 0) {
                throw new CSIllegalArgumentException("Relative time to apply this constraint cannot be negative");
            }

            boolean allowWhileCharging = BatteryConstraint.checkFlag(batteryConstraint, 4);
            boolean requiresCharging = BatteryConstraint.checkFlag(batteryConstraint, 1);
            boolean requiresLevel = BatteryConstraint.checkFlag(batteryConstraint, 2);

            // Flag 4 is valid only together with 2 and without 1. Flags 6 pass, while 4 or 5
            // throw.
            if ((allowWhileCharging && requiresCharging) || ((!requiresLevel) && allowWhileCharging)) {
                throw new CSIllegalArgumentException("allowWhileCharging() can only be associated with minimum battery level i.e. requiresBatteryLevel()."
                        + " Also, allowWhileCharging() and requiresCharging() cannot be specified together");
            }
            return batteryConstraint;
        }

        /**
         * Set the battery level flag on this builder and then store the battery level
         */
        public BatteryConstraintBuilder setBatteryLevel(int batteryLevel) {
            this.batteryLevel = batteryLevel;
            // Setting a level always turns on the level flag.
            flags |= 2;
            return this;
        }

        /**
         * Set all flags of all options.
         */
        public BatteryConstraintBuilder setFlags(int flags) {
            // This replaces every flag, including the level flag set by setBatteryLevel. Call it
            // first, or include 2 in the value.
            this.flags = flags;
            return this;
        }

        public static int getBatteryLevel(BatteryConstraintBuilder builder) {
            return builder.batteryLevel;
        }

        public static int getFlags(BatteryConstraintBuilder builder) {
            return builder.flags;
        }

        public static long getStartTime(BatteryConstraintBuilder builder) {
            return builder.startTime;
        }
    }

    /**
     * Gson writes these names as JSON keys, so renaming them changes the stored form.
     */
    @SerializedName("start_time")
    private final long startTime;

    @SerializedName("battery_level")
    private final int batteryLevel;

    @SerializedName("fields_flag")
    private final int fieldsFlag;

    /*
     * Check whether the given flag is set on the constraint.
     */
    private static boolean checkFlag(BatteryConstraint batteryConstraint, int infoFlag) {
        return batteryConstraint.hasFlag(infoFlag);
    }

    public int getFieldsFlag() {
        return fieldsFlag;
    }

    public int getBatteryLevel() {
        return batteryLevel;
    }

    public long getStartTime() {
        return startTime;
    }

    /**
     * Check if the allow while charging flag is set on this instance or not
     */
    public boolean allowsWhileCharging() {
        return hasFlag(4);
    }

    /**
     * Check the battery level flag is set on this instance or not
     */
    public boolean requiresBatteryLevel() {
        return hasFlag(2);
    }

    /**
     * Check the requires charging flag is set on this instance or not
     */
    public boolean requiresCharging() {
        return hasFlag(1);
    }

    /**
     * Takes flag to make bitwise operation to validate this flag.
     */
    private boolean hasFlag(int mask) {
        // True only when every bit of the mask is set.
        return (fieldsFlag & mask) == mask;
    }

    public boolean isChargingAllowed() {
        return allowsWhileCharging();
    }

    private BatteryConstraint(BatteryConstraintBuilder builder) {
        startTime = BatteryConstraintBuilder.getStartTime(builder);
        batteryLevel = BatteryConstraintBuilder.getBatteryLevel(builder);
        fieldsFlag = BatteryConstraintBuilder.getFlags(builder);
    }
}
