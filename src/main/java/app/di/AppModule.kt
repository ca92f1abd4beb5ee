/*
 * Supplies the app-level objects for the dependency graph: the Room database, an executor, the
 * update-check client and a Gson instance. It also supplies the DAOs and a DomainMappingRepo.
 */
package app.di

import com.brarilia.passwordmanager.PManagerApplication
import com.brarilia.passwordmanager.backend.retrofit.CheckUpdatesApiService
import com.brarilia.passwordmanager.backend.retrofit.CheckUpdatesClient
import com.brarilia.passwordmanager.data.dataRepos.DomainMappingRepo
import com.brarilia.passwordmanager.database.room.PWMRoomDatabase
import com.google.gson.Gson
import dagger.Module
import dagger.Provides
import dagger.Reusable
import data.domain.AccountDao
import data.domain.DomainMappingDao
import data.domain.NoteDao
import data.domain.WalletDao
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.inject.Singleton

@Module
class AppModule {

    /**
     * Singleton scope keeps one database handle for the whole graph.
     */
    @Singleton
    @Provides
    fun provideDatabase(): PWMRoomDatabase {
        return PWMRoomDatabase.getDatabase(PManagerApplication.instance)
    }

    /**
     * Each newly created instance is a separate single-thread executor, so tasks run in order on
     * that executor only.
     */
    @Reusable
    @Provides
    fun provideExecutor(): ExecutorService {
        return Executors.newSingleThreadExecutor()
    }

    @Reusable
    @Provides
    fun provideCheckUpdatesService(): CheckUpdatesApiService {
        return CheckUpdatesClient.createCheckUpdatesClient()
    }

    @Reusable
    @Provides
    fun provideGson(): Gson {
        return Gson()
    }

    /**
     * Each DAO here is taken from the one singleton database; this one returns breachDao() typed
     * as DomainMappingDao.
     */
    @Singleton
    @Provides
    fun provideDomainMappingDao(
        db: PWMRoomDatabase
    ): data.domain.DomainMappingDao {
        return db.breachDao()
    }

    /**
     * Builds the repository on the DomainMappingDao provided above.
     */
    @Singleton
    @Provides
    fun provideDomainMappingRepo(
        dao: DomainMappingDao
    ): DomainMappingRepo {
        return DomainMappingRepo(dao)
    }

    /**
     * Returns the database's domainDao() as the AccountDao.
     */
    @Singleton
    @Provides
    fun provideAccountDao(
        db: PWMRoomDatabase
    ): data.domain.AccountDao {
        return db.domainDao()
    }

    /**
     * Returns packageDao() as the NoteDao.
     */
    @Singleton
    @Provides
    fun provideNoteDao(
        db: PWMRoomDatabase
    ): data.domain.NoteDao {
        return db.packageDao()
    }

    /**
     * Returns relatedDomainDao() as the WalletDao.
     */
    @Singleton
    @Provides
    fun provideWalletDao(
        db: PWMRoomDatabase
    ): data.domain.WalletDao {
        return db.relatedDomainDao()
    }
}
