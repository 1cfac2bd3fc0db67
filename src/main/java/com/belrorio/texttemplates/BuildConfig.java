package com.belrorio.texttemplates;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.belrorio.texttemplates";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "2.11";
  public static final int VERSION_CODE = 18;
}
