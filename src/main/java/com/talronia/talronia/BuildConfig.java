package com.talronia.talronia;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.talronia.free";
  @Deprecated
  public static final String PACKAGE_NAME = "com.talronia.free";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "free";
  public static final int VERSION_CODE = 1007;
  public static final String VERSION_NAME = "1.0";
  // Fields from build type: release
  public static final boolean USE_CRASHLYTICS = true;
  // Fields from product flavor: free
  public static final boolean FULL_FLAVOUR = false;
}
