package com.obsatro.mydrive;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final boolean EMULATOR_RUN = Boolean.parseBoolean("false");
  public static final boolean ALPHABETIC_CONTACT_SCROLL_FEATURE = Boolean.parseBoolean("false");
  public static final String NAVCLOUD_ENVIRONMENT = "NC-Production";
  public static final String APPLICATION_ID = "com.nissan.doortodoor";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "aivi";
  public static final int VERSION_CODE = 527;
  public static final String VERSION_NAME = "1.5.0";
  public static final String GIT_REVISION= "23b7acc8";
  public static final String BUILD_VERSION = "1.5.527";
}
