package app.jobs;

import com.google.gson.annotations.SerializedName;
import com.lanretro.constraintsscheduler.CSIllegalArgumentException;

/**
 * This class represents constraints set for job.
 */
public class ConstraintSet {

    /**
     * SerializedName fixes the JSON keys. Renaming the fields keeps the keys, but changing a key
     * stops JSON written under the old name from filling the field.
     */
    @SerializedName("start_time")
    private final long startTime;

    @SerializedName("fields_flag")
    private final int fieldsFlag;

    public ConstraintSet(ConstraintSetBuilder builder) {
        this.startTime = builder.startTime;
        this.fieldsFlag = builder.flags;
    }

    public int getFieldsFlag() {
        return fieldsFlag;
    }

    public long getStartTime() {
        return startTime;
    }

    // True if all bits of the given flag are set.
    public final boolean isFlagSet(int flag) {
        // Example: with fieldsFlag 6, isFlagSet(2) and isFlagSet(6) are true and isFlagSet(7) is
        // false. isFlagSet(0) is always true.
        return (fieldsFlag & flag) == flag;
    }

    public boolean isFlagTwoEnabled() {
        return (fieldsFlag & (1 << 1)) == (1 << 1);
    }

    public boolean isFlagFourEnabled() {
        return (fieldsFlag & (1 << 2)) == (1 << 2);
    }

    public boolean isFlagOneEnabled() {
        return (fieldsFlag & 1) == 1;
    }

    public boolean isFlagTwoRequired() {
        return isFlagTwoEnabled();
    }

    // True if flag two is the only flag set.
    public boolean isOnlyFlagTwo() {
        // With fieldsFlag 6 (two and four) this is false even though flag two is set.
        return fieldsFlag == 2;
    }

    // True if flag four is the only flag set.
    public boolean isOnlyFlagFour() {
        return fieldsFlag == 4;
    }

    // True if flag one is the only flag set.
    public boolean isOnlyFlagOne() {
        return fieldsFlag == 1;
    }

    public boolean isFlagFourRequired() {
        return isFlagFourEnabled();
    }

    public boolean isFlagOneRequired() {
        return isFlagOneEnabled();
    }

    /**
     * This is a Builder class for {@link ConstraintSet}.
     */
    public static class ConstraintSetBuilder {

        // Flag for constraints to be applied.
        public int flags;
        // Start Time of the job.
        public final long startTime;

        public ConstraintSetBuilder(long startTime) {
            this.startTime = startTime;
        }

        /**
         * Replaces all bits, so calling it after an addFlag method discards what that method set.
         */
        public ConstraintSetBuilder setFlags(int flags) {
            this.flags = flags;
            return this;
        }
        
        /**
         * This methods adds a flag.
         *
         * @return A Builder object for Method Chaining.
         */
        public ConstraintSetBuilder addFlagOne() {
            this.flags |= 1;
            return this;
        }

        /**
         * This methods adds a flag.
         *
         * @return A Builder object for Method Chaining.
         */
        public ConstraintSetBuilder addFlagFour() {
            this.flags |= (1 << 2);
            return this;
        }

        /**
         * This methods adds a flag.
         *
         * @return A Builder object for Method Chaining.
         */
        public ConstraintSetBuilder addFlagTwo() {
            this.flags |= (1 << 1);
            return this;
        }
        /**
         * This method builds a ConstraintSet Object.
         *
         * @return A ConstraintSet object.
         */
        public ConstraintSet build() {
            ConstraintSet constraintSet = new ConstraintSet(this);
            // Zero is accepted and only a negative start time is rejected. The check runs on the
            // built object, so the builder itself is left unchanged.
            if (constraintSet.getStartTime() < 0) {
                throw new CSIllegalArgumentException("Relative time to apply this constraint cannot be negative");
            }
            return constraintSet;
        }

    }
}
