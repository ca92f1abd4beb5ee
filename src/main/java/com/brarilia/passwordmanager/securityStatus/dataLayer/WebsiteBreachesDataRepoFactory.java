/*
 * Builds WebsiteBreachesDataRepo objects from three injected providers: a WalletDao, an
 * ExecutorService and a BreachFetchTimestamps. The static create method is the usual way to obtain
 * a factory from those providers. Each get call then resolves all three providers and forwards the
 * results to createWebsiteBreachesDataRepo. That helper just calls the repo constructor and can be
 * used directly when the dependencies already exist.
 */
package com.brarilia.passwordmanager.securityStatus.dataLayer;

import data.domain.WalletDao;

import java.util.concurrent.ExecutorService;

import javax.inject.Provider;

public final class WebsiteBreachesDataRepoFactory implements Provider<WebsiteBreachesDataRepo> {
    public final Provider<WalletDao> apiProvider;

    public final Provider<ExecutorService> executorProvider;

    public final Provider<BreachFetchTimestamps> dataSourceProvider;

    public WebsiteBreachesDataRepoFactory(Provider<WalletDao> apiProvider, Provider<ExecutorService> executorProvider, Provider<BreachFetchTimestamps> dataSourceProvider) {
        this.apiProvider = apiProvider;
        this.executorProvider = executorProvider;
        this.dataSourceProvider = dataSourceProvider;
    }

    @Override
    public WebsiteBreachesDataRepo get() {
        // Fresh lookups happen on each call, so two repos get the same executor or timestamps only
        // if the providers return shared instances.
        return createWebsiteBreachesDataRepo(apiProvider.get(), executorProvider.get(), dataSourceProvider.get());
    }

    public static WebsiteBreachesDataRepo createWebsiteBreachesDataRepo(WalletDao
                                                                                websiteBreachesDao,
                                                                        ExecutorService executor,
                                                                        BreachFetchTimestamps dataSource) {
        return new WebsiteBreachesDataRepo(websiteBreachesDao, executor, dataSource);
    }

    public static WebsiteBreachesDataRepoFactory create(Provider<WalletDao> apiProvider,
                                                        Provider<ExecutorService> executorProvider,
                                                        Provider<BreachFetchTimestamps> dataSourceProvider) {
        return new WebsiteBreachesDataRepoFactory(apiProvider, executorProvider, dataSourceProvider);
    }
}
