/*
 * Room turns these two methods into SQL on website_breaches_table: a read of every row and a batch
 * insert that replaces rows with an existing key.
 */
package data.domain

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import app.breach.model.WebsiteBreachModel

/**
 * Website breaches (website_breaches_table), read and written by WebsiteBreachesDataRepo.
 */
@Dao
interface WalletDao {
    @Query("SELECT * FROM website_breaches_table")
    fun getAll(): List<WebsiteBreachModel>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(breaches: List<WebsiteBreachModel>)
}
