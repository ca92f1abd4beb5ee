/*
 * Provides BreachFetchTimestamps objects through the javax.inject Provider interface, despite the
 * DataSource naming of its methods. The factory is one shared instance in a nested holder. Each
 * get call returns a newly constructed object.
 */
package com.brarilia.passwordmanager.securityStatus.dataLayer;

import javax.inject.Provider;

public final class DataSourceFactory implements Provider<BreachFetchTimestamps> {
    public static final class InstanceHolder {
        public static final DataSourceFactory INSTANCE = new DataSourceFactory();

        public static DataSourceFactory getInstance() {
            return INSTANCE;
        }
    }

    public static DataSourceFactory getInstance(){
        return DataSourceFactory.InstanceHolder.getInstance();
    }

    @Override
    public BreachFetchTimestamps get() {
        return createDataSource();
    }

    public static BreachFetchTimestamps createDataSource() {
        return new BreachFetchTimestamps();
    }
}
