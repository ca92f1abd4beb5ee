/*
 * Supplies UserEmailResolver objects. create() returns the single factory held in InstanceHolder,
 * and get() and newInstance() build a new resolver on each call.
 */
package com.brarilia.passwordmanager.data.dataRepos;

import javax.inject.Provider;

public final class DataService_Factory implements Provider {
    @Override public UserEmailResolver get() {
        return newInstance();
    }

    public static DataService_Factory create() {
        return InstanceHolder.INSTANCE;
    }

    public static UserEmailResolver newInstance() {
        return new UserEmailResolver();
    }

    public static final class InstanceHolder {
        public static final DataService_Factory INSTANCE = new DataService_Factory();
    }
}
