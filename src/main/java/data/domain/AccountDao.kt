/*
 * Room turns these two methods into SQL on password_breaches_table: one reads every row, and the
 * other writes a batch, replacing rows whose key already exists.
 */
package data.domain

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import app.breach.model.EncryptedPasswordBreachModel

/**
 * Encrypted password breaches (password_breaches_table), read and written by
 * PasswordBreachesDataRepo.
 */
@Dao
interface AccountDao {
    @Query("SELECT * FROM password_breaches_table")
    fun getAll(): List<EncryptedPasswordBreachModel>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(breaches: List<EncryptedPasswordBreachModel>)
}
