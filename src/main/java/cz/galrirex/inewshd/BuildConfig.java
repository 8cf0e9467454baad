package cz.galrirex.inewshd;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public final static boolean DEBUG = false;
  public final static String LIBRARY_PACKAGE_NAME = "cz.galrirex.inewshd";
  public final static String BUILD_TYPE = "release";
  public final static String BUILD_NAME = "null";
}
