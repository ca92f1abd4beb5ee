/*
 * Supplies AccountDao objects on demand by asking the module to build one over a database taken
 * from a separate provider. get() fetches the database first and then hands the module and that
 * database to the static provide method.
 */
package app.di;

import javax.inject.Provider;
import dagger.internal.Preconditions;

import com.brarilia.passwordmanager.database.room.PWMRoomDatabase;

import data.domain.AccountDao;

public final class AccountDaoFactory implements Provider<AccountDao> {
  public final AppModule module;

  public final Provider<PWMRoomDatabase> databaseProvider;

  public AccountDaoFactory(AppModule module, Provider<PWMRoomDatabase> databaseProvider) {
    this.module = module;
    this.databaseProvider = databaseProvider;
  }

  public static AccountDaoFactory create(AppModule module,
      Provider<PWMRoomDatabase> databaseProvider) {
    return new AccountDaoFactory(module, databaseProvider);
  }

  public static AccountDao provideAccountDao(AppModule instance, PWMRoomDatabase database) {
    // checkNotNullFromProvides throws NullPointerException if the module returns null, so a caller
    // never receives a null DAO.
    return Preconditions.checkNotNullFromProvides(instance.provideAccountDao(database));
  }

  @Override
  public AccountDao get() {
    return provideAccountDao(module, databaseProvider.get());
  }
}
