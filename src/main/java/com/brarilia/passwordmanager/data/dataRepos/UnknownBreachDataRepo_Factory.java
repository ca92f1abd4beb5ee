/*
 * Builds UnknownBreachDataRepo from a BdCoroutineScope provider. create() and the constructor only
 * store the provider, so no scope is requested until get() runs.
 */
package com.brarilia.passwordmanager.data.dataRepos;

import javax.inject.Provider;

public final class UnknownBreachDataRepo_Factory implements Provider {
    public final Provider<BdCoroutineScope> dataSourceProvider;

    public UnknownBreachDataRepo_Factory(Provider<BdCoroutineScope> dataSourceProvider) {
        this.dataSourceProvider = dataSourceProvider;
    }

    /**
     * Each call requests a scope from the provider and returns a new repo.
     */
    @Override public UnknownBreachDataRepo get() {
        return newInstance(dataSourceProvider.get());
    }

    public static UnknownBreachDataRepo_Factory create(
            Provider<BdCoroutineScope> dataSourceProvider) {
        return new UnknownBreachDataRepo_Factory(dataSourceProvider);
    }

    public static UnknownBreachDataRepo newInstance(BdCoroutineScope dataSource) {
        return new UnknownBreachDataRepo(dataSource);
    }
}
