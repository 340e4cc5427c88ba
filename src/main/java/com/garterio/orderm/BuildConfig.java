package com.garterio.orderm;

public final class BuildConfig {
  public static final String APPLICATION_ID = "com.garterio.orderm";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
  public static final int VERSION_CODE = 587;
  public static final String VERSION_NAME = "5.8.7";
}
