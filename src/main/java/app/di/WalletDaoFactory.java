/*
 * Supplies WalletDao objects: get() takes the database from its provider and passes it with the
 * module to the static provide method, which can also be called directly with a database already
 * in hand.
 */
package app.di;

import javax.inject.Provider;
import dagger.internal.Preconditions;

import com.brarilia.passwordmanager.database.room.PWMRoomDatabase;

import data.domain.WalletDao;

public final class WalletDaoFactory implements Provider<WalletDao> {
  public final AppModule module;

  public final Provider<PWMRoomDatabase> databaseProvider;

  public WalletDaoFactory(AppModule module, Provider<PWMRoomDatabase> databaseProvider) {
    this.module = module;
    this.databaseProvider = databaseProvider;
  }

  public static WalletDaoFactory create(AppModule module,
      Provider<PWMRoomDatabase> databaseProvider) {
    return new WalletDaoFactory(module, databaseProvider);
  }

  public static WalletDao provideWalletDao(AppModule instance, PWMRoomDatabase database) {
    // A null DAO from the module throws NullPointerException here rather than reaching the caller.
    return Preconditions.checkNotNullFromProvides(instance.provideWalletDao(database));
  }

  @Override
  public WalletDao get() {
    return provideWalletDao(module, databaseProvider.get());
  }
}
