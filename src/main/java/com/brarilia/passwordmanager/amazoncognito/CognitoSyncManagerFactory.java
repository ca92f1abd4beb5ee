/*
 * Stateless provider of PMCognitoSyncManager: create() hands out one shared factory, and callers
 * that need a manager call get() on it.
 */
package com.brarilia.passwordmanager.amazoncognito;

import javax.inject.Provider;

/**
 * Each get() creates a new PMCognitoSyncManager.
 */
public final class CognitoSyncManagerFactory implements Provider<PMCognitoSyncManager> {
    private static final CognitoSyncManagerFactory INSTANCE = new CognitoSyncManagerFactory();

    @Override public PMCognitoSyncManager get() {
        return new PMCognitoSyncManager();
    }

    public static CognitoSyncManagerFactory create() {
        return INSTANCE;
    }
}
