package com.brarilia.passwordmanager;

/**
 * Build constants, written by hand because this build has no Android Gradle plugin to generate
 * them.
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.brarilia.passwordmanager";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "production";
  public static final int VERSION_CODE = 7001066;
  public static final String VERSION_NAME = "2.12";
}
