/*
 * Builds AccountHistoryDataRepo from a BdCoroutineScope provider. create() wraps the given
 * provider in a new factory, and get() pulls a scope from it and passes it to newInstance.
 */
package com.brarilia.passwordmanager.data.dataRepos;

import javax.inject.Provider;

public final class AccountHistoryDataRepo_Factory implements Provider {
    public final Provider<BdCoroutineScope> dataSourceProvider;

    public AccountHistoryDataRepo_Factory(Provider<BdCoroutineScope> dataSourceProvider) {
        this.dataSourceProvider = dataSourceProvider;
    }

    /**
     * Each call asks the provider again and returns a new repo; whether the scope is shared
     * depends on the provider supplied.
     */
    @Override public AccountHistoryDataRepo get() {
        return newInstance(dataSourceProvider.get());
    }

    public static AccountHistoryDataRepo_Factory create(
            Provider<BdCoroutineScope> dataSourceProvider) {
        return new AccountHistoryDataRepo_Factory(dataSourceProvider);
    }

    public static AccountHistoryDataRepo newInstance(BdCoroutineScope dataSource) {
        return new AccountHistoryDataRepo(dataSource);
    }
}
