package app.di;

import com.brarilia.passwordmanager.database.room.PWMRoomDatabase;

import data.domain.NoteDao;

/**
 * Builds NoteDao from PWMRoomDatabase. The database comes from databaseProvider on each get() and
 * is not held by this factory.
 */
public final class NoteDaoFactory implements zd.a_2<NoteDao> {
  public final AppModule module;

  public final zd.a_2<PWMRoomDatabase> databaseProvider;

  public NoteDaoFactory(AppModule module, zd.a_2<PWMRoomDatabase> databaseProvider) {
    this.module = module;
    this.databaseProvider = databaseProvider;
  }

  public static NoteDaoFactory create(AppModule module,
      zd.a_2<PWMRoomDatabase> databaseProvider) {
    return new NoteDaoFactory(module, databaseProvider);
  }

  public static NoteDao provideNoteDao(AppModule instance, PWMRoomDatabase database) {
    return rd.b_2.e(instance.provideNoteDao(database));
  }

  @Override
  public NoteDao get() {
    return provideNoteDao(module, databaseProvider.get());
  }
}
