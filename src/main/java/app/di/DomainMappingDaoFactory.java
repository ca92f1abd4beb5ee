/*
 * Supplies DomainMappingDao objects by asking the module to build one over the database. get()
 * pulls the database from its provider at call time, so when that provider caches its value every
 * DAO built here sits on the same database object.
 */
package app.di;

import javax.inject.Provider;
import dagger.internal.Preconditions;

import com.brarilia.passwordmanager.database.room.PWMRoomDatabase;

import data.domain.DomainMappingDao;

public final class DomainMappingDaoFactory implements Provider<DomainMappingDao> {
  public final AppModule module;

  public final Provider<PWMRoomDatabase> databaseProvider;

  public DomainMappingDaoFactory(AppModule module, Provider<PWMRoomDatabase> databaseProvider) {
    this.module = module;
    this.databaseProvider = databaseProvider;
  }

  public static DomainMappingDaoFactory create(AppModule module,
      Provider<PWMRoomDatabase> databaseProvider) {
    return new DomainMappingDaoFactory(module, databaseProvider);
  }

  public static DomainMappingDao provideDomainMappingDao(AppModule instance,
      PWMRoomDatabase database) {
    // A null DAO from the module throws NullPointerException here instead of being returned.
    return Preconditions.checkNotNullFromProvides(instance.provideDomainMappingDao(database));
  }

  @Override
  public DomainMappingDao get() {
    return provideDomainMappingDao(module, databaseProvider.get());
  }
}
