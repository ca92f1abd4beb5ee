/*
 * Supplies new AccountIssuesDataHolder instances through the javax.inject Provider interface. The
 * factory is a single shared instance held in a nested holder class. Each get call, or a direct
 * createAccountIssuesDataHolder call, constructs a fresh holder with no arguments.
 */
package com.brarilia.passwordmanager.securityStatus.dataLayer;

import javax.inject.Provider;

public final class AccountIssuesDataHolderFactory implements Provider<AccountIssuesDataHolder> {
    public static final class InstanceHolder {
        public static final AccountIssuesDataHolderFactory INSTANCE = new AccountIssuesDataHolderFactory();

        public static AccountIssuesDataHolderFactory getInstance() {
            return INSTANCE;
        }
    }

    public static AccountIssuesDataHolderFactory getInstance(){
        return AccountIssuesDataHolderFactory.InstanceHolder.getInstance();
    }

    @Override
    public AccountIssuesDataHolder get() {
        return createAccountIssuesDataHolder();
    }

    public static AccountIssuesDataHolder createAccountIssuesDataHolder() {
        return new AccountIssuesDataHolder();
    }
}
