package app.di;

import com.brarilia.passwordmanager.database.room.PWMRoomDatabase;

/**
 * Start of the DAO chain: the component passes this factory, wrapped, to every DAO factory as
 * their databaseProvider.
 */
public final class RoomDatabaseFactory implements zd.a_2<PWMRoomDatabase> {
  public final AppModule module;

  public RoomDatabaseFactory(AppModule module) {
    this.module = module;
  }

  public static RoomDatabaseFactory create(AppModule module) {
    return new RoomDatabaseFactory(module);
  }

  public static PWMRoomDatabase provideRoomDatabase(AppModule instance) {
    return rd.b_2.e(instance.provideDatabase());
  }

  @Override
  public PWMRoomDatabase get() {
    return provideRoomDatabase(module);
  }
}
