package de.bravodex.newsplus;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "de.bravodex.newsplus";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "normalStationary";
  public static final int VERSION_CODE = 1802131506;
  public static final String VERSION_NAME = "2023.8.42";
  // Fields from product flavor: normal
  public static final String FLAVOR_version = "normal";
  // Fields from product flavor: stationary
  public static final String FLAVOR_upload = "stationary";
}
