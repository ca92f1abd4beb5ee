/*
 * Room database for breach data and domain mappings, opened as one process-wide instance of the
 * "pmanager" file at schema version 4. getDatabase uses double-checked locking on a volatile
 * field, so concurrent first callers build only one instance. Older versions upgrade through the
 * chained migrations in order. Two of the migrations drop and recreate breach tables, losing their
 * rows, and then reset fetch timestamps so the data is downloaded again.
 */
package com.brarilia.passwordmanager.database.room

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import app.breach.model.DomainEntity
import app.breach.model.DomainMappingEntity
import app.breach.model.EncryptedPasswordBreachModel
import app.breach.model.PackageEntity
import app.breach.model.RelatedEntity
import app.breach.model.WebsiteBreachModel
import app.breach2.EncryptedUsernameWebsitesBreachesModel
import app.di.AppComponentHolder
import data.domain.AccountDao
import data.domain.DomainMappingDao
import data.domain.NoteDao
import data.domain.WalletDao

@Database(
    entities = [
        WebsiteBreachModel::class,
        EncryptedPasswordBreachModel::class,
        EncryptedUsernameWebsitesBreachesModel::class,
        DomainMappingEntity::class,
        DomainEntity::class,
        PackageEntity::class,
        RelatedEntity::class],
    version = 4, exportSchema = false
)
abstract class PWMRoomDatabase : RoomDatabase() {
    /**
     * Room generates these accessors. The return type, not the method name, decides which DAO
     * comes back; for example, breachDao() gives a DomainMappingDao.
     */
    abstract fun breachDao(): DomainMappingDao
    abstract fun domainDao(): AccountDao
    abstract fun packageDao(): NoteDao
    abstract fun relatedDomainDao(): WalletDao

    companion object {
        /**
         * Volatile makes an instance written inside the lock visible to threads that read it on
         * the unlocked fast path.
         */
        @Volatile
        private var instance: PWMRoomDatabase? = null

        /**
         * Get the database, using the singleton pattern.
         * @param context Any context; its application context is used.
         * @return The database.
         */
        fun getDatabase(context: Context): PWMRoomDatabase {
            // Fast path: once the database is built, callers return without taking the lock.
            instance?.let {
                return it
            }
            synchronized(this) {
                // Checked again inside the lock, because another thread may have built the
                // instance while this one was waiting.
                instance?.let {
                    return it
                }
                // The application context keeps the database from holding a shorter-lived context.
                // Room chains the migrations, so a version-2 file runs 2→3 and then 3→4. No
                // destructive fallback is set, so a version with no path fails on open.
                val newInstance = Room.databaseBuilder(
                    context.applicationContext,
                    PWMRoomDatabase::class.java,
                    "pmanager"
                )
                    .addMigrations(Migration1To2(), Migration2To3(), Migration3To4())
                    .build()
                instance = newInstance
                return newInstance
            }
        }
    }

    /**
     * The table is dropped rather than altered, so every stored username breach is lost. The
     * username breaches' fetch time is reset only after the new table exists, so they are fetched again.
     */
    class Migration1To2 : Migration(1, 2) {
        override fun migrate(database: SupportSQLiteDatabase) {
            val dropTableQuery = "DROP TABLE username_breaches_table"
            val createTableQuery =
                "CREATE TABLE username_breaches_table ('id' TEXT NOT NULL, 'domain' TEXT NOT NULL, " +
                        "'dateString' TEXT, 'description' TEXT, 'username' TEXT NOT NULL, PRIMARY KEY('id'))"
            // Dropping first is required because CREATE TABLE fails on a name that already exists.
            // The table must exist at version 1, because DROP TABLE has no IF EXISTS.
            database.execSQL(dropTableQuery)
            database.execSQL(createTableQuery)
            AppComponentHolder.loginComponent.getUsernameBreaches().resetTimestamp()
        }
    }

    /**
     * Adds four new domain-mapping tables and does not touch existing data.
     */
    class Migration2To3 : Migration(2, 3) {
        override fun migrate(database: SupportSQLiteDatabase) {
            // With ON DELETE CASCADE, deleting a tbl_domain_mapping row also deletes its domain,
            // package and related rows when SQLite enforces foreign keys.
            val createDomainTable = "CREATE TABLE 'tbl_domain' ('localId' INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, 'entityId' INTEGER NOT NULL, 'domain' TEXT NOT NULL, FOREIGN KEY('entityId') REFERENCES 'tbl_domain_mapping'('id') ON UPDATE NO ACTION ON DELETE CASCADE )"
            val createMappingTable = "CREATE TABLE 'tbl_domain_mapping' ('id' INTEGER NOT NULL, 'notes' TEXT, PRIMARY KEY('id'))"
            val createPackageTable = "CREATE TABLE 'tbl_package' ('localId' INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, 'entityId' INTEGER NOT NULL, 'name' TEXT NOT NULL, 'signature' TEXT NOT NULL, FOREIGN KEY('entityId') REFERENCES 'tbl_domain_mapping'('id') ON UPDATE NO ACTION ON DELETE CASCADE )"
            val createRelatedTable = "CREATE TABLE 'tbl_related_domains' ('localId' INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, 'entityId' INTEGER NOT NULL, 'relatedRealm' INTEGER NOT NULL, FOREIGN KEY('entityId') REFERENCES 'tbl_domain_mapping'('id') ON UPDATE NO ACTION ON DELETE CASCADE )"
            // SQLite allows tbl_domain to reference tbl_domain_mapping before that table exists,
            // because references are checked when rows are written.
            database.execSQL(createDomainTable)
            database.execSQL(createMappingTable)
            database.execSQL(createPackageTable)
            database.execSQL(createRelatedTable)


            // The index names and columns must match the entities, because Room checks the
            // resulting schema after migrating and fails on any difference.
            database.execSQL("CREATE INDEX 'index_tbl_domain_entityId' ON 'tbl_domain' ('entityId')")
            database.execSQL("CREATE UNIQUE INDEX 'index_tbl_domain_localId' ON 'tbl_domain' ('localId')")
            database.execSQL("CREATE UNIQUE INDEX 'index_tbl_domain_mapping_id' ON 'tbl_domain_mapping' ('id')")
            database.execSQL("CREATE INDEX 'index_tbl_package_entityId' ON 'tbl_package' ('entityId')")
            database.execSQL("CREATE UNIQUE INDEX 'index_tbl_package_localId' ON 'tbl_package' ('localId')")
            database.execSQL("CREATE INDEX 'index_tbl_related_domains_entityId' ON 'tbl_related_domains' ('entityId')")
            database.execSQL("CREATE UNIQUE INDEX 'index_tbl_related_domains_localId' ON 'tbl_related_domains' ('localId')")
        }
    }

    /**
     * Rebuilds both breach tables keyed by guid with a BLOB value column, which discards every
     * stored password and username breach.
     */
    class Migration3To4 : Migration(3, 4) {
        override fun migrate(database: SupportSQLiteDatabase) {
            // Password Breaches
            val dropTablePassBreaches = "DROP TABLE password_breaches_table"
            val createTablePassBreaches =
                "CREATE TABLE password_breaches_table ('guid' TEXT NOT NULL, 'value' BLOB NOT NULL, " +
                        "PRIMARY KEY('guid'))"
            // password_breaches_table must exist at version 3, because this DROP has no IF EXISTS.
            database.execSQL(dropTablePassBreaches)
            database.execSQL(createTablePassBreaches)

            // Username Breaches
            val dropTableUsernameBreaches = "DROP TABLE username_breaches_table"
            val createTableUsernameBreaches =
                "CREATE TABLE username_breaches_table ('guid' TEXT NOT NULL, 'domain' TEXT NOT NULL, " +
                        "'dateString' TEXT, 'description' TEXT, 'value' BLOB NOT NULL, PRIMARY KEY('guid'))"
            database.execSQL(dropTableUsernameBreaches)
            database.execSQL(createTableUsernameBreaches)
            // The fetch times are reset only after both tables are recreated, so both are fetched again.
            AppComponentHolder.loginComponent.getPasswordBreaches()?.resetTimestamp()
            AppComponentHolder.loginComponent.getUsernameBreaches().resetTimestamp()
        }
    }
}
