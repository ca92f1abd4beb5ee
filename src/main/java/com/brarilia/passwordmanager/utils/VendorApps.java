/*
 * Keeps a fixed-size list of package names; AppUtils copies it into trustedPackages, so these apps
 * are skipped when collecting user-installed packages.
 */
package com.brarilia.passwordmanager.utils;

import java.util.Arrays;
import java.util.List;

/**
 * Package names of the vendor's own apps
 */

public class VendorApps {
    public static final List<String> packageNames = Arrays.asList(
            "com.brarilia.android",
            "com.brarilia.optimizer",
            "com.brarilia.applockplus",
            "com.brarilia.launcher",
            "com.brarilia.vpn",
            "com.brarilia.passwordmanager"
    );


}
