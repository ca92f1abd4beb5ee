/*
 * Room backs these methods with SQL on username_breaches_table: reading all rows, deleting all
 * rows, and inserting a batch that replaces rows with a matching key. Calling clear before
 * insertAll therefore replaces the whole set.
 */
package data.domain

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import app.breach2.EncryptedUsernameWebsitesBreachesModel

/**
 * Encrypted username breaches (username_breaches_table), read and written by
 * UsernameBreachesDataRepo.
 */
@Dao
interface NoteDao {
    @Query("SELECT * FROM username_breaches_table")
    fun getAll(): List<EncryptedUsernameWebsitesBreachesModel>

    @Query("DELETE FROM username_breaches_table")
    fun clear()

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(breaches: List<EncryptedUsernameWebsitesBreachesModel>)
}
