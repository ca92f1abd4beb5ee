package com.brarilia.passwordmanager.data.dataRepos;

import javax.inject.Provider;

/**
 * One shared factory instance, but get() returns a new BdCoroutineScope on each call.
 */
public final class DataSource_Factory implements Provider {
    @Override public BdCoroutineScope get() {
        return newInstance();
    }

    public static DataSource_Factory create() {
        return InstanceHolder.INSTANCE;
    }

    public static BdCoroutineScope newInstance() {
        return new BdCoroutineScope();
    }

    public static final class InstanceHolder {
        public static final DataSource_Factory INSTANCE = new DataSource_Factory();
    }
}
