/*
 * Builds FilesDataRepo from a BdCoroutineScope provider. The notes, wallet and accounts repo
 * factories each take a Provider of FilesDataRepo, so their get() resolves one through that
 * provider.
 */
package com.brarilia.passwordmanager.data.dataRepos;

import javax.inject.Provider;

public final class FilesDataRepo_Factory implements Provider {
    public final Provider<BdCoroutineScope> dataSourceProvider;

    public FilesDataRepo_Factory(Provider<BdCoroutineScope> dataSourceProvider) {
        this.dataSourceProvider = dataSourceProvider;
    }

    /**
     * Returns a new repo on each call.
     */
    @Override public FilesDataRepo get() {
        return newInstance(dataSourceProvider.get());
    }

    public static FilesDataRepo_Factory create(Provider<BdCoroutineScope> dataSourceProvider) {
        return new FilesDataRepo_Factory(dataSourceProvider);
    }

    public static FilesDataRepo newInstance(BdCoroutineScope dataSource) {
        return new FilesDataRepo(dataSource);
    }
}
