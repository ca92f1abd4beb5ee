/*
 * Supplies a Gson instance by delegating to the module on each get(), throwing
 * NullPointerException if the module returns null.
 */
package app.di;

import javax.inject.Provider;
import dagger.internal.Preconditions;

import com.google.gson.Gson;

public final class GsonFactory implements Provider<Gson> {
  public final AppModule module;

  public GsonFactory(AppModule module) {
    this.module = module;
  }

  public static GsonFactory create(AppModule module) {
    return new GsonFactory(module);
  }

  public static Gson provideGson(AppModule instance) {
    return Preconditions.checkNotNullFromProvides(instance.provideGson());
  }

  @Override
  public Gson get() {
    return provideGson(module);
  }
}
