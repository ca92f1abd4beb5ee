/*
 * Supplies the ExecutorService from the module; without a caching wrapper each get() asks the
 * module again, so whether one executor is shared depends on the wrapper the caller adds.
 */
package app.di;

import javax.inject.Provider;
import dagger.internal.Preconditions;

import java.util.concurrent.ExecutorService;

public final class ExecutorFactory implements Provider<ExecutorService> {
  public final AppModule module;

  public ExecutorFactory(AppModule module) {
    this.module = module;
  }

  public static ExecutorFactory create(AppModule module) {
    return new ExecutorFactory(module);
  }

  public static ExecutorService provideExecutor(AppModule instance) {
    return Preconditions.checkNotNullFromProvides(instance.provideExecutor());
  }

  @Override
  public ExecutorService get() {
    return provideExecutor(module);
  }
}
