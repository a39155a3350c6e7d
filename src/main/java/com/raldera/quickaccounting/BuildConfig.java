package com.raldera.quickaccounting;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.raldera.quickaccounting";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 140;
  public static final String VERSION_NAME = "0.1.139";
  public static final String API_BASE_URL = "http://203.0.113.10/quickaccounting";
}
