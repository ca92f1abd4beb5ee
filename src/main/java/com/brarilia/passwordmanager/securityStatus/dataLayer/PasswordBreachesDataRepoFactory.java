/*
 * Builds PasswordBreachesDataRepo objects from three injected providers: an AccountDao, an
 * ExecutorService and a BreachFetchTimestamps. The create method wraps the providers in a factory.
 * Each get call then pulls one value from every provider and hands them to the static constructor
 * helper, which can also be called directly with ready-made dependencies.
 */
package com.brarilia.passwordmanager.securityStatus.dataLayer;

import data.domain.AccountDao;

import java.util.concurrent.ExecutorService;

import javax.inject.Provider;

public final class PasswordBreachesDataRepoFactory implements Provider<PasswordBreachesDataRepo> {
    public final Provider<AccountDao> apiProvider;

    public final Provider<ExecutorService> executorProvider;

    public final Provider<BreachFetchTimestamps> dataSourceProvider;

    public PasswordBreachesDataRepoFactory(Provider<AccountDao> apiProvider, Provider<ExecutorService> executorProvider, Provider<BreachFetchTimestamps> dataSourceProvider) {
        this.apiProvider = apiProvider;
        this.executorProvider = executorProvider;
        this.dataSourceProvider = dataSourceProvider;
    }

    @Override
    public PasswordBreachesDataRepo get() {
        // Every call asks each provider again. Whether repos share a DAO, an executor or
        // timestamps therefore depends on how those providers are scoped, not on this factory.
        return createPasswordBreachesDataRepo(apiProvider.get(), executorProvider.get(), dataSourceProvider.get());
    }

    public static PasswordBreachesDataRepo createPasswordBreachesDataRepo(AccountDao passwordBreachesDao, ExecutorService executor, BreachFetchTimestamps dataSource) {
        return new PasswordBreachesDataRepo(passwordBreachesDao, executor, dataSource);
    }

    public static PasswordBreachesDataRepoFactory create(Provider<AccountDao> apiProvider, Provider<ExecutorService> executorProvider, Provider<BreachFetchTimestamps> dataSourceProvider) {
        return new PasswordBreachesDataRepoFactory(apiProvider, executorProvider, dataSourceProvider);
    }
}
