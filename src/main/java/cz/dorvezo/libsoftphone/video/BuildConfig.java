package cz.dorvezo.libsoftphone.video;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "cz.dorvezo.libsoftphone.video";
  public static final String BUILD_TYPE = "release";
  public static final String BUILD_VERSION = "7.0.25";
}
