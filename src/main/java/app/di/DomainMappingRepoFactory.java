/*
 * Supplies DomainMappingRepo objects by wrapping a DAO taken from another provider. get() asks the
 * DAO provider first and passes its result with the module to the static method, so nothing is
 * built until get() is called.
 */
package app.di;

import javax.inject.Provider;
import dagger.internal.Preconditions;

import com.brarilia.passwordmanager.data.dataRepos.DomainMappingRepo;

import data.domain.DomainMappingDao;

public final class DomainMappingRepoFactory implements Provider<DomainMappingRepo> {
  public final AppModule module;

  public final Provider<DomainMappingDao> daoProvider;

  public DomainMappingRepoFactory(AppModule module, Provider<DomainMappingDao> daoProvider) {
    this.module = module;
    this.daoProvider = daoProvider;
  }

  public static DomainMappingRepoFactory create(AppModule module,
      Provider<DomainMappingDao> daoProvider) {
    return new DomainMappingRepoFactory(module, daoProvider);
  }

  public static DomainMappingRepo provideDomainMappingRepo(AppModule instance,
      DomainMappingDao dao) {
    // A null repo from the module raises NullPointerException instead of being returned.
    return Preconditions.checkNotNullFromProvides(instance.provideDomainMappingRepo(dao));
  }

  @Override
  public DomainMappingRepo get() {
    return provideDomainMappingRepo(module, daoProvider.get());
  }
}
