package com.brarilia.passwordmanager.data.dataRepos;

import javax.inject.Provider;

/**
 * One shared factory instance, but get() returns a new BdCoroutineScope on each call.
 */
public final class BdCoroutineScope_Factory implements Provider {
    @Override public BdCoroutineScope get() {
        return newInstance();
    }

    public static BdCoroutineScope_Factory create() {
        return InstanceHolder.INSTANCE;
    }

    public static BdCoroutineScope newInstance() {
        return new BdCoroutineScope();
    }

    public static final class InstanceHolder {
        public static final BdCoroutineScope_Factory INSTANCE = new BdCoroutineScope_Factory();
    }
}
