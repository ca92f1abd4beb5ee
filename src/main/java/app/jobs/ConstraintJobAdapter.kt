/*
 * Converts a JobInfo2 to and from one JSON object through Gson's streaming API. write() emits
 * scalar fields plus three arrays: battery constraints, extras as key/type/value string triples,
 * and network constraints. read() collects these into locals and rebuilds the job through
 * JobInfo2.JobInfoBuilder. Absent optional values travel as sentinels, -1 for delay and interval
 * and an empty string for the trigger; read() recognises these and leaves the builder unset. Each
 * write helper emits its own field name. Each read helper expects that name already consumed, with
 * the array next.
 */
package app.jobs

import android.os.Bundle
import logging.Logger
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter

/**
 * Gson adapter that stores a JobInfo2 as one JSON object. read() accepts the keys that write()
 * emits, in any order.
 */
class ConstraintJobAdapter : TypeAdapter<JobInfo2>() {

    /**
     * Keys are emitted in alphabetical order, but read() does not depend on that order.
     */
    override fun write(writer: JsonWriter, info: JobInfo2) {

        writer.beginObject()

        writeBatteryConstraints(writer, info.batteryConstraints)
        writeExtras(writer, info.extras)
        // -1 marks no initial delay. A job without one writes -1, and read() then skips
        // setInitialDelay.
        writer.name("initial_delay").value(if (info.hasInitialDelay()) info.initialDelay else -1L)
        // An empty string marks no initial trigger, which read() drops through its isNotBlank
        // check.
        writer.name("initial_trigger").value(if (info.hasInitialTrigger()) info.initialTrigger else "")
        writer.name("job_class").value(info.jobClass)
        writeNetworkConstraints(writer, info.networkConstraints)
        writer.name("periodic_interval").value(if (info.hasPeriodicInterval()) info.periodicInterval else -1L)
        writer.name("screen_idle").value(info.isScreenIdle)

        writer.endObject()
    }

    /**
     * Each ConstraintSet becomes an object holding only its flags and start time.
     */
    fun writeNetworkConstraints(writer: JsonWriter,
                                networkConstraints: Collection<ConstraintSet>) {

        writer.name("network_constraints")
        writer.beginArray()

        networkConstraints.forEach { constraint ->
            writer.beginObject()
            writer.name("fields_flag").value(constraint.fieldsFlag)
            writer.name("start_time").value(constraint.startTime)
            writer.endObject()
        }

        writer.endArray()
    }

    fun writeExtras(writer: JsonWriter, extras: Bundle?) {

        writer.name("extras")

        // A null bundle yields an empty array, so null and empty extras both read back without
        // setExtras being called.
        val bundleData = if (extras != null) BundleData.fromBundle(extras) else listOf()

        writer.beginArray()

        bundleData.forEach { entry ->
            writer.beginObject()
            writer.name("key").value(entry.key)
            writer.name("type").value(entry.type)
            writer.name("value").value(entry.value)
            writer.endObject()
        }

        writer.endArray()
    }

    fun writeBatteryConstraints(writer: JsonWriter,
                                batteryConstraints: Collection<BatteryConstraint>) {

        writer.name("battery_constraints")
        writer.beginArray()

        batteryConstraints.forEach { constraint ->
            writer.beginObject()
            writer.name("battery_level").value(constraint.batteryLevel)
            writer.name("fields_flag").value(constraint.fieldsFlag)
            writer.name("start_time").value(constraint.startTime)
            writer.endObject()
        }

        writer.endArray()
    }

    /**
     * Fills the locals below from whichever keys are present, then builds the job, so a missing
     * key keeps its default.
     */
    override fun read(reader: JsonReader): JobInfo2 {

        reader.beginObject()

        val newBatteryConstraints = mutableListOf<BatteryConstraint>()
        val newNetworkConstraints = mutableListOf<ConstraintSet>()
        val newExtrasList = mutableListOf<BundleData>()

        // These defaults match the sentinels write() uses, so a missing key behaves like an unset
        // value; jobClass falls back to an empty string.
        var jobClass: String = ""
        var initialDelay: Long = -1
        var initialTrigger: String = ""
        var isScreenIdle: Boolean = false
        var periodicInterval: Long = -1

        while (reader.hasNext()) {

            when (reader.nextName()) {

                "battery_constraints" -> newBatteryConstraints.addAll(readBatteryConstraints(reader))
                "extras" -> newExtrasList.addAll(readExtras(reader))
                "initial_delay" -> initialDelay = reader.nextLong()
                "initial_trigger" -> initialTrigger = reader.nextString()
                "job_class" -> jobClass = reader.nextString()
                "network_constraints" -> newNetworkConstraints.addAll(readNetworkConstraints(reader))
                "periodic_interval" -> periodicInterval = reader.nextLong()
                "screen_idle" -> isScreenIdle = reader.nextBoolean()

                else -> {

                    Logger.log(TAG, "reader came across unknown field, skipping")
                    // skipValue consumes the whole value, including a nested object or array, so
                    // the loop resumes at the next name.
                    reader.skipValue()
                }
            }
        }

        reader.endObject()

        //reconstruct JobInfo2
        val jobInfoBuilder = JobInfo2.JobInfoBuilder(jobClass)

        // Only non-sentinel values reach the builder. For example, initial_delay 5000 calls
        // setInitialDelay(5000), while -1 calls nothing.
        if (initialDelay != -1.toLong()) jobInfoBuilder.setInitialDelay(initialDelay)
        if (initialTrigger.isNotBlank()) jobInfoBuilder.setInitialTrigger(initialTrigger)
        if (periodicInterval != -1.toLong()) jobInfoBuilder.setPeriodicInterval(periodicInterval)

        // Screen idle is only ever switched on; false leaves the builder default in place.
        if (isScreenIdle) jobInfoBuilder.setScreenIdle()

        // Extras are set only when at least one entry was read.
        if (!newExtrasList.isNullOrEmpty()) jobInfoBuilder.setExtras(BundleData.toBundle(newExtrasList))

        // Constraints are added in array order, network constraints before battery ones.
        newNetworkConstraints.forEach { constraint -> jobInfoBuilder.addNetworkConstraint(constraint) }
        newBatteryConstraints.forEach { constraint -> jobInfoBuilder.addBatteryConstraint(constraint) }

        return jobInfoBuilder.build()
    }

    fun readExtras(reader: JsonReader): List<BundleData> {

        val extras = mutableListOf<BundleData>()
        reader.beginArray()

        while (reader.hasNext()) {

            // Reads the three fields by position, in the order writeExtras emits them (key, type,
            // value), without checking their names.
            reader.beginObject()        //not ideal, missing hasNext properties
            reader.nextName()
            val key = reader.nextString()
            reader.nextName()
            val type = reader.nextString()
            reader.nextName()
            val value = reader.nextString()
            reader.endObject()

            extras.add(BundleData(key, type, value))
        }

        reader.endArray()

        return extras
    }

    /**
     * Expects the reader right after the battery_constraints name; each object in the array
     * becomes one BatteryConstraint.
     */
    fun readBatteryConstraints(reader: JsonReader): Collection<BatteryConstraint> {

        val newBatteryConstraints = mutableListOf<BatteryConstraint>()

        reader.beginArray()     //beginning of battery constraints array

        while (reader.hasNext()) {

            reader.beginObject()

            // -1 marks no battery level, so setBatteryLevel is skipped; a missing start_time or
            // fields_flag defaults to 0.
            var batteryLevel: Int = -1

            var startTime: Long = 0

            var fieldsFlag: Int = 0

            while (reader.hasNext()) {

                when (reader.nextName()) {

                    "start_time" -> startTime = reader.nextLong()
                    "battery_level" -> batteryLevel = reader.nextInt()
                    "fields_flag" -> fieldsFlag = reader.nextInt()
                }
            }

            reader.endObject()

            val batteryConstraintBuilder = BatteryConstraint.BatteryConstraintBuilder(startTime)

            if (batteryLevel != -1) batteryConstraintBuilder.setBatteryLevel(batteryLevel)
            batteryConstraintBuilder.setFlags(fieldsFlag)

            newBatteryConstraints.add(batteryConstraintBuilder.build())
        }

        reader.endArray()

        return newBatteryConstraints
    }

    /**
     * Same shape as readBatteryConstraints but without a battery level; here a missing start_time
     * becomes -1, unlike the battery default of 0.
     */
    fun readNetworkConstraints(reader: JsonReader): Collection<ConstraintSet> {

        val newNetworkConstraints = mutableListOf<ConstraintSet>()

        reader.beginArray()     //beginning of network constraints array

        while (reader.hasNext()) {

            reader.beginObject()

            var startTime: Long = -1

            var fieldsFlag: Int = 0

            while (reader.hasNext()) {

                when (reader.nextName()) {

                    "start_time" -> startTime = reader.nextLong()
                    "fields_flag" -> fieldsFlag = reader.nextInt()
                }
            }

            reader.endObject()

            val networkConstraintBuilder = ConstraintSet.ConstraintSetBuilder(startTime)
            networkConstraintBuilder.setFlags(fieldsFlag)

            newNetworkConstraints.add(networkConstraintBuilder.build())
        }

        reader.endArray()

        return newNetworkConstraints
    }

    companion object {

        private const val TAG = "ConstraintJobAdapter"
    }
}
