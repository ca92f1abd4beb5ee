/*
 * Builds NotesDataRepo from three providers: a BdCoroutineScope and the tags and files repos. The
 * constructor or create() stores them, get() resolves all three and passes them to newInstance,
 * and newInstance calls the repo constructor directly. WalletDataRepo_Factory has the same shape
 * with the same three dependencies.
 */
package com.brarilia.passwordmanager.data.dataRepos;

import javax.inject.Provider;

public final class NotesDataRepo_Factory implements Provider {
    public final Provider<BdCoroutineScope> dataSourceProvider;

    public final Provider<TagsDataRepo> tagsRepoProvider;

    public final Provider<FilesDataRepo> filesRepoProvider;

    public NotesDataRepo_Factory(Provider<BdCoroutineScope> dataSourceProvider,
                                  Provider<TagsDataRepo> tagsRepoProvider,
                                  Provider<FilesDataRepo> filesRepoProvider) {
        this.dataSourceProvider = dataSourceProvider;
        this.tagsRepoProvider = tagsRepoProvider;
        this.filesRepoProvider = filesRepoProvider;
    }

    /**
     * Resolution order is scope, tags, files, matching the NotesDataRepo constructor; every call
     * resolves all three again and returns a new repo.
     */
    @Override public NotesDataRepo get() {
        return newInstance(dataSourceProvider.get(),
                           tagsRepoProvider.get(),
                           filesRepoProvider.get());
    }

    public static NotesDataRepo_Factory create(Provider<BdCoroutineScope> dataSourceProvider,
                                               Provider<TagsDataRepo> tagsRepoProvider,
                                               Provider<FilesDataRepo> filesRepoProvider) {
        return new NotesDataRepo_Factory(dataSourceProvider, tagsRepoProvider, filesRepoProvider);
    }

    /**
     * Usable without providers when the caller already holds the three dependencies.
     */
    public static NotesDataRepo newInstance(BdCoroutineScope dataSource,
                                            TagsDataRepo tagsRepo,
                                            FilesDataRepo filesRepo) {
        return new NotesDataRepo(dataSource, tagsRepo, filesRepo);
    }
}
