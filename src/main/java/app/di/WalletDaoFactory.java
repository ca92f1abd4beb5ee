package app.di;

import com.brarilia.passwordmanager.database.room.PWMRoomDatabase;

import data.domain.WalletDao;

/**
 * Builds WalletDao from PWMRoomDatabase. The database comes from databaseProvider on each get()
 * and is not held by this factory.
 */
public final class WalletDaoFactory implements zd.a_2<WalletDao> {
  public final AppModule module;

  public final zd.a_2<PWMRoomDatabase> databaseProvider;

  public WalletDaoFactory(AppModule module, zd.a_2<PWMRoomDatabase> databaseProvider) {
    this.module = module;
    this.databaseProvider = databaseProvider;
  }

  public static WalletDaoFactory create(AppModule module,
      zd.a_2<PWMRoomDatabase> databaseProvider) {
    return new WalletDaoFactory(module, databaseProvider);
  }

  public static WalletDao provideWalletDao(AppModule instance, PWMRoomDatabase database) {
    return rd.b_2.e(instance.provideWalletDao(database));
  }

  @Override
  public WalletDao get() {
    return provideWalletDao(module, databaseProvider.get());
  }
}
