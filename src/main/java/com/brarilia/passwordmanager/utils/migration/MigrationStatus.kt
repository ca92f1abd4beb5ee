/*
 * Lists migration stages, each paired with the string kept in preferences and returned by the
 * server; fromValue maps such a string back, giving null for null or unknown input.
 */
package com.brarilia.passwordmanager.utils.migration

enum class MigrationStatus(val status: String) {
    DATA_STARTED("data_started"),
    DATA_MIGRATED("data_migrated"),
    DATA_ABORTED("data_aborted"),
    DATA_FAILED("data_failed"),
    FILES_STARTED("files_started"),
    FILES_MIGRATED("files_migrated"),
    FILES_FAILED("files_failed"),
    FILES_ABORTED("files_aborted"),
    MIGRATION_COMPLETED("all_migrated"),
    NON_MIGRATABLE("non_migratable"),
    MIGRATION_NOT_STARTED("");

    companion object {
        fun fromValue(value: String?): MigrationStatus? = values().find { it.status == value }
    }
}
