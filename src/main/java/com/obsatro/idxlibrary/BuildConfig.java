package com.obsatro.idxlibrary;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.obsatro.idxlibrary";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "companionApp";
  public static final int VERSION_CODE = -1;
  public static final String VERSION_NAME = "null.0-3cf54e0";
}
