package com.obsatro.mydrive.tomtomservices;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.obsatro.mydrive.tomtomservices";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "aivi";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0";
  public static final String MASHERY_ENVIRONMENT = "production";
  public static final String NAVKIT_WORKER_SERVER_URL = "https://api.obsatro.com/";
}
