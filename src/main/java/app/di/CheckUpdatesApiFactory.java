/*
 * Supplies the update-check service by delegating to the module each time get() runs; the static
 * method can also be called directly without a provider instance.
 */
package app.di;

import javax.inject.Provider;
import dagger.internal.Preconditions;

import com.brarilia.passwordmanager.backend.retrofit.CheckUpdatesApiService;

public final class CheckUpdatesApiFactory implements Provider<CheckUpdatesApiService> {
  public final AppModule module;

  public CheckUpdatesApiFactory(AppModule module) {
    this.module = module;
  }

  public static CheckUpdatesApiFactory create(AppModule module) {
    return new CheckUpdatesApiFactory(module);
  }

  public static CheckUpdatesApiService provideCheckUpdatesApi(AppModule instance) {
    // A null service from the module raises NullPointerException here rather than later at the
    // caller.
    return Preconditions.checkNotNullFromProvides(instance.provideCheckUpdatesService());
  }

  @Override
  public CheckUpdatesApiService get() {
    return provideCheckUpdatesApi(module);
  }
}
