package app.di;

import java.util.concurrent.ExecutorService;

/**
 * Supplies the ExecutorService from AppModule. get() asks the module again on every call and keeps
 * no instance of its own.
 */
public final class ExecutorFactory implements zd.a_2<ExecutorService> {
  public final AppModule module;

  public ExecutorFactory(AppModule module) {
    this.module = module;
  }

  public static ExecutorFactory create(AppModule module) {
    return new ExecutorFactory(module);
  }

  public static ExecutorService provideExecutor(AppModule instance) {
    return rd.b_2.e(instance.provideExecutor());
  }

  @Override
  public ExecutorService get() {
    return provideExecutor(module);
  }
}
