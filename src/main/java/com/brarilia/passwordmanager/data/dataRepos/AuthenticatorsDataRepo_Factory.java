/*
 * Builds AuthenticatorsDataRepo from an AccountsDataRepo provider and a BdCoroutineScope provider.
 * Each get() therefore also pulls an accounts repo from whatever provider was supplied, before
 * handing both to newInstance.
 */
package com.brarilia.passwordmanager.data.dataRepos;

import javax.inject.Provider;

public final class AuthenticatorsDataRepo_Factory implements Provider {
    /**
     * Unlike the other repo factories here, the accounts provider comes first and the scope
     * second. The constructor, create() and newInstance all keep that order, so swapped arguments
     * would not line up with the AuthenticatorsDataRepo constructor.
     */
    public final Provider<AccountsDataRepo> accountsRepoProvider;

    public final Provider<BdCoroutineScope> dataSourceProvider;

    public AuthenticatorsDataRepo_Factory(Provider<AccountsDataRepo> accountsRepoProvider,
                                           Provider<BdCoroutineScope> dataSourceProvider) {
        this.accountsRepoProvider = accountsRepoProvider;
        this.dataSourceProvider = dataSourceProvider;
    }

    @Override public AuthenticatorsDataRepo get() {
        return newInstance(accountsRepoProvider.get(), dataSourceProvider.get());
    }

    public static AuthenticatorsDataRepo_Factory create(
            Provider<AccountsDataRepo> accountsRepoProvider,
            Provider<BdCoroutineScope> dataSourceProvider) {
        return new AuthenticatorsDataRepo_Factory(accountsRepoProvider, dataSourceProvider);
    }

    public static AuthenticatorsDataRepo newInstance(AccountsDataRepo accountsRepo,
                                                     BdCoroutineScope dataSource) {
        return new AuthenticatorsDataRepo(accountsRepo, dataSource);
    }
}
