package app.di;

import com.brarilia.passwordmanager.data.dataRepos.DomainMappingRepo;

import data.domain.DomainMappingDao;

/**
 * Builds DomainMappingRepo on top of a DomainMappingDao. The DAO is requested from daoProvider
 * each time get() runs, so the repo gets whatever instance that provider hands out.
 */
public final class DomainMappingRepoFactory implements zd.a_2<DomainMappingRepo> {
  public final AppModule module;

  public final zd.a_2<DomainMappingDao> daoProvider;

  public DomainMappingRepoFactory(AppModule module, zd.a_2<DomainMappingDao> daoProvider) {
    this.module = module;
    this.daoProvider = daoProvider;
  }

  public static DomainMappingRepoFactory create(AppModule module,
      zd.a_2<DomainMappingDao> daoProvider) {
    return new DomainMappingRepoFactory(module, daoProvider);
  }

  public static DomainMappingRepo provideDomainMappingRepo(AppModule instance,
      DomainMappingDao dao) {
    return rd.b_2.e(instance.provideDomainMappingRepo(dao));
  }

  @Override
  public DomainMappingRepo get() {
    return provideDomainMappingRepo(module, daoProvider.get());
  }
}
