/*
 * Supplies new LicensingRepo instances through the javax.inject Provider interface. The factory
 * itself is a single shared instance kept in a nested holder class. Each get call builds a fresh
 * repo with its no-argument constructor.
 */
package com.brarilia.passwordmanager.licensing;

import javax.inject.Provider;

public final class LicensingRepoFactory implements Provider<LicensingRepo> {
    public static final class InstanceHolder {
        public static final LicensingRepoFactory INSTANCE = new LicensingRepoFactory();

        public static LicensingRepoFactory getInstance() {
            return INSTANCE;
        }
    }

    public static LicensingRepoFactory getInstance(){
        return LicensingRepoFactory.InstanceHolder.getInstance();
    }

    @Override
    public LicensingRepo get() {
        return createLicensingRepo();
    }

    public static LicensingRepo createLicensingRepo() {
        return new LicensingRepo();
    }
}
