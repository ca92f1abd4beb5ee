/*
 * Provides CheckUpdatesClient objects. create() returns the one factory kept in InstanceHolder,
 * while get() and newInstance() build a new client on every call.
 */
package com.brarilia.passwordmanager.backend.retrofit;

import javax.inject.Provider;

public final class CheckUpdatesClient_Factory implements Provider {
    @Override public CheckUpdatesClient get() {
        return newInstance();
    }

    public static CheckUpdatesClient_Factory create() {
        return InstanceHolder.INSTANCE;
    }

    public static CheckUpdatesClient newInstance() {
        return new CheckUpdatesClient();
    }

    /**
     * A nested holder class delays building INSTANCE until create() first touches it, by Java
     * class initialization rules.
     */
    public static final class InstanceHolder {
        private static final CheckUpdatesClient_Factory INSTANCE = new CheckUpdatesClient_Factory();

        private InstanceHolder() {}
    }
}
