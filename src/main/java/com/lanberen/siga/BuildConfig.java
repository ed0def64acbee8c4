package com.lanberen.siga;

public final class BuildConfig
{
  public static final String APPLICATION_ID = "com.lanberen.siga";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
  public static final int VERSION_CODE = 55;
  public static final String VERSION_NAME = "0.22.0";
}
