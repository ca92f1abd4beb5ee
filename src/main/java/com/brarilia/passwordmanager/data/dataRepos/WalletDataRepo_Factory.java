/*
 * Builds WalletDataRepo from three providers, a BdCoroutineScope and the tags and files repos,
 * which the constructor or create() stores. get() resolves the three and passes them to
 * newInstance, which calls the WalletDataRepo constructor directly, so that path needs no
 * provider.
 */
package com.brarilia.passwordmanager.data.dataRepos;

import javax.inject.Provider;

public final class WalletDataRepo_Factory implements Provider {
    public final Provider<BdCoroutineScope> dataSourceProvider;

    public final Provider<TagsDataRepo> tagsRepoProvider;

    public final Provider<FilesDataRepo> filesRepoProvider;

    public WalletDataRepo_Factory(Provider<BdCoroutineScope> dataSourceProvider,
                                   Provider<TagsDataRepo> tagsRepoProvider,
                                   Provider<FilesDataRepo> filesRepoProvider) {
        this.dataSourceProvider = dataSourceProvider;
        this.tagsRepoProvider = tagsRepoProvider;
        this.filesRepoProvider = filesRepoProvider;
    }

    /**
     * The order is scope, tags, files, matching newInstance and the repo constructor; each call
     * resolves all three again and yields a new repo.
     */
    @Override public WalletDataRepo get() {
        return newInstance(dataSourceProvider.get(),
                           tagsRepoProvider.get(),
                           filesRepoProvider.get());
    }

    public static WalletDataRepo_Factory create(Provider<BdCoroutineScope> dataSourceProvider,
                                                Provider<TagsDataRepo> tagsRepoProvider,
                                                Provider<FilesDataRepo> filesRepoProvider) {
        return new WalletDataRepo_Factory(dataSourceProvider, tagsRepoProvider, filesRepoProvider);
    }

    public static WalletDataRepo newInstance(BdCoroutineScope dataSource,
                                             TagsDataRepo tagsRepo,
                                             FilesDataRepo filesRepo) {
        return new WalletDataRepo(dataSource, tagsRepo, filesRepo);
    }
}
