/*
 * Builds AccountsDataRepo from four providers: a BdCoroutineScope plus the account history, tags
 * and files repos. The constructor or create() only stores the providers; get() resolves each one
 * and hands the results to newInstance, which calls the repo constructor directly. The other repo
 * factories in this package follow the same create, get and newInstance pattern.
 */
package com.brarilia.passwordmanager.data.dataRepos;

import javax.inject.Provider;

public final class AccountsDataRepo_Factory implements Provider {
    public final Provider<BdCoroutineScope> dataSourceProvider;

    public final Provider<AccountHistoryDataRepo> accountHistoryRepoProvider;

    public final Provider<TagsDataRepo> tagsRepoProvider;

    public final Provider<FilesDataRepo> filesRepoProvider;

    public AccountsDataRepo_Factory(Provider<BdCoroutineScope> dataSourceProvider,
                                     Provider<AccountHistoryDataRepo> accountHistoryRepoProvider,
                                     Provider<TagsDataRepo> tagsRepoProvider,
                                     Provider<FilesDataRepo> filesRepoProvider) {
        this.dataSourceProvider = dataSourceProvider;
        this.accountHistoryRepoProvider = accountHistoryRepoProvider;
        this.tagsRepoProvider = tagsRepoProvider;
        this.filesRepoProvider = filesRepoProvider;
    }

    /**
     * Providers are resolved left to right: scope first, then history, tags and files. Every call
     * resolves all four again and builds a new repo.
     */
    @Override public AccountsDataRepo get() {
        return newInstance(dataSourceProvider.get(),
                           accountHistoryRepoProvider.get(),
                           tagsRepoProvider.get(),
                           filesRepoProvider.get());
    }

    public static AccountsDataRepo_Factory create(Provider<BdCoroutineScope> dataSourceProvider,
                                                  Provider<AccountHistoryDataRepo> accountHistoryRepoProvider,
                                                  Provider<TagsDataRepo> tagsRepoProvider,
                                                  Provider<FilesDataRepo> filesRepoProvider) {
        return new AccountsDataRepo_Factory(dataSourceProvider,
                                            accountHistoryRepoProvider,
                                            tagsRepoProvider,
                                            filesRepoProvider);
    }

    /**
     * Lets a caller that already holds the four dependencies build the repo without providers; the
     * argument order matches the AccountsDataRepo constructor.
     */
    public static AccountsDataRepo newInstance(
            BdCoroutineScope dataSource,
            AccountHistoryDataRepo accountHistoryRepo,
            TagsDataRepo tagsRepo,
            FilesDataRepo filesRepo) {
        return new AccountsDataRepo(dataSource, accountHistoryRepo, tagsRepo, filesRepo);
    }
}
