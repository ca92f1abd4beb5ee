/*
 * License tiers; toString gives each constant's lowercase label, free or paid, in place of the
 * enum name.
 */
package com.brarilia.passwordmanager.models;

public enum LicenseType {
    FREE("free"),
    PAID("paid");

    String mixpanelLicense;

    LicenseType(String mixpanelLicense) {
        this.mixpanelLicense = mixpanelLicense;
    }

    @Override
    public final String toString() {
        return mixpanelLicense;
    }
}
