package app.di;

import com.brarilia.passwordmanager.database.room.PWMRoomDatabase;

import data.domain.AccountDao;

/**
 * Builds AccountDao from PWMRoomDatabase. The database is fetched through databaseProvider at
 * every get() and is never kept in this factory.
 */
public final class AccountDaoFactory implements zd.a_2<AccountDao> {
  public final AppModule module;

  public final zd.a_2<PWMRoomDatabase> databaseProvider;

  public AccountDaoFactory(AppModule module, zd.a_2<PWMRoomDatabase> databaseProvider) {
    this.module = module;
    this.databaseProvider = databaseProvider;
  }

  public static AccountDaoFactory create(AppModule module,
      zd.a_2<PWMRoomDatabase> databaseProvider) {
    return new AccountDaoFactory(module, databaseProvider);
  }

  public static AccountDao provideAccountDao(AppModule instance, PWMRoomDatabase database) {
    return rd.b_2.e(instance.provideAccountDao(database));
  }

  @Override
  public AccountDao get() {
    return provideAccountDao(module, databaseProvider.get());
  }
}
