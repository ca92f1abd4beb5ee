/*
 * Builds TagsDataRepo from a BdCoroutineScope provider. The notes, wallet and accounts repo
 * factories each take a Provider of TagsDataRepo for their tags dependency.
 */
package com.brarilia.passwordmanager.data.dataRepos;

import javax.inject.Provider;

public final class TagsDataRepo_Factory implements Provider {
    public final Provider<BdCoroutineScope> dataSourceProvider;

    public TagsDataRepo_Factory(Provider<BdCoroutineScope> dataSourceProvider) {
        this.dataSourceProvider = dataSourceProvider;
    }

    /**
     * Resolves a scope and builds a new repo on each call.
     */
    @Override public TagsDataRepo get() {
        return newInstance(dataSourceProvider.get());
    }

    public static TagsDataRepo_Factory create(Provider<BdCoroutineScope> dataSourceProvider) {
        return new TagsDataRepo_Factory(dataSourceProvider);
    }

    public static TagsDataRepo newInstance(BdCoroutineScope dataSource) {
        return new TagsDataRepo(dataSource);
    }
}
