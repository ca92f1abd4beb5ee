/*
 * Builds UsernameBreachesDataRepo objects from three injected providers: a NoteDao, an
 * ExecutorService and a BreachFetchTimestamps. The create method wraps the providers in a factory.
 * Each get call pulls one value from every provider and passes them, in that order, to the static
 * helper, which tests or other callers can use with ready-made dependencies.
 */
package com.brarilia.passwordmanager.securityStatus.dataLayer;

import data.domain.NoteDao;

import java.util.concurrent.ExecutorService;

import javax.inject.Provider;

public final class UsernameBreachesDataRepoFactory implements Provider<UsernameBreachesDataRepo> {
    public final Provider<NoteDao> apiProvider;

    public final Provider<ExecutorService> executorProvider;

    public final Provider<BreachFetchTimestamps> dataSourceProvider;

    public UsernameBreachesDataRepoFactory(Provider<NoteDao> apiProvider, Provider<ExecutorService> executorProvider, Provider<BreachFetchTimestamps> dataSourceProvider) {
        this.apiProvider = apiProvider;
        this.executorProvider = executorProvider;
        this.dataSourceProvider = dataSourceProvider;
    }

    @Override
    public UsernameBreachesDataRepo get() {
        // Providers are queried on every call. Sharing of the DAO, executor or timestamps between
        // repos is decided by the providers' own scoping.
        return createUsernameBreachesDataRepo(apiProvider.get(), executorProvider.get(), dataSourceProvider.get());
    }

    public static UsernameBreachesDataRepo createUsernameBreachesDataRepo(NoteDao usernameBreachesDao, ExecutorService executor, BreachFetchTimestamps dataSource) {
        return new UsernameBreachesDataRepo(usernameBreachesDao, executor, dataSource);
    }

    public static UsernameBreachesDataRepoFactory create(Provider<NoteDao> apiProvider, Provider<ExecutorService> executorProvider, Provider<BreachFetchTimestamps> dataSourceProvider) {
        return new UsernameBreachesDataRepoFactory(apiProvider, executorProvider, dataSourceProvider);
    }
}
