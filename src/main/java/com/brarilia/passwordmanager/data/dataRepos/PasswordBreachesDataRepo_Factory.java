/*
 * Builds PasswordBreachesDataRepo from a BdCoroutineScope provider. create() wraps the provider in
 * a new factory, and each get() resolves one scope and passes it to newInstance.
 */
package com.brarilia.passwordmanager.data.dataRepos;

import javax.inject.Provider;

public final class PasswordBreachesDataRepo_Factory implements Provider {
    public final Provider<BdCoroutineScope> dataSourceProvider;

    public PasswordBreachesDataRepo_Factory(Provider<BdCoroutineScope> dataSourceProvider) {
        this.dataSourceProvider = dataSourceProvider;
    }

    @Override public PasswordBreachesDataRepo get() {
        return newInstance(dataSourceProvider.get());
    }

    public static PasswordBreachesDataRepo_Factory create(
            Provider<BdCoroutineScope> dataSourceProvider) {
        return new PasswordBreachesDataRepo_Factory(dataSourceProvider);
    }

    /**
     * Direct path for callers that already hold a scope; it bypasses the provider.
     */
    public static PasswordBreachesDataRepo newInstance(BdCoroutineScope dataSource) {
        return new PasswordBreachesDataRepo(dataSource);
    }
}
