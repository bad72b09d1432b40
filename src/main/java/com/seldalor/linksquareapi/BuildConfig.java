package com.seldalor.linksquareapi;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.seldalor.linksquareapi";
  /**
   * @deprecated APPLICATION_ID is unreliable in library modules. Use {@code com.seldalor.linksquareapi.BuildConfig.LIBRARY_PACKAGE_NAME}
   * instead to get the package name of a library.
   */
  @Deprecated
  public static final String APPLICATION_ID = "com.seldalor.linksquareapi";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 152;
  public static final String VERSION_NAME = "1.5.2";
}
