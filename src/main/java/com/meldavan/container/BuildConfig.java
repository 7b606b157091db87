package com.meldavan.container;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.lqz.container";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "lqz";
  public static final int VERSION_CODE = 507;
  public static final String VERSION_NAME = "5.0.7.202410311435";
}
