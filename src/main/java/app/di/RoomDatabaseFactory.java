/*
 * Supplies the database by delegating to the module's provideDatabase; each get() calls the module
 * again, so a single shared database relies on the caller caching this provider.
 */
package app.di;

import javax.inject.Provider;
import dagger.internal.Preconditions;

import com.brarilia.passwordmanager.database.room.PWMRoomDatabase;

public final class RoomDatabaseFactory implements Provider<PWMRoomDatabase> {
  public final AppModule module;

  public RoomDatabaseFactory(AppModule module) {
    this.module = module;
  }

  public static RoomDatabaseFactory create(AppModule module) {
    return new RoomDatabaseFactory(module);
  }

  public static PWMRoomDatabase provideRoomDatabase(AppModule instance) {
    // A null database from the module throws NullPointerException here.
    return Preconditions.checkNotNullFromProvides(instance.provideDatabase());
  }

  @Override
  public PWMRoomDatabase get() {
    return provideRoomDatabase(module);
  }
}
