/*
 * Supplies NoteDao objects: get() takes the database from its provider and passes it with the
 * module to the static provide method, which can also be called directly with a database already
 * in hand.
 */
package app.di;

import javax.inject.Provider;
import dagger.internal.Preconditions;

import com.brarilia.passwordmanager.database.room.PWMRoomDatabase;

import data.domain.NoteDao;

public final class NoteDaoFactory implements Provider<NoteDao> {
  public final AppModule module;

  public final Provider<PWMRoomDatabase> databaseProvider;

  public NoteDaoFactory(AppModule module, Provider<PWMRoomDatabase> databaseProvider) {
    this.module = module;
    this.databaseProvider = databaseProvider;
  }

  public static NoteDaoFactory create(AppModule module,
      Provider<PWMRoomDatabase> databaseProvider) {
    return new NoteDaoFactory(module, databaseProvider);
  }

  public static NoteDao provideNoteDao(AppModule instance, PWMRoomDatabase database) {
    // A null DAO from the module throws NullPointerException here.
    return Preconditions.checkNotNullFromProvides(instance.provideNoteDao(database));
  }

  @Override
  public NoteDao get() {
    return provideNoteDao(module, databaseProvider.get());
  }
}
