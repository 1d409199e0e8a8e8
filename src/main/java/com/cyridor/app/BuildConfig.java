package com.cyridor.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String APPLICATION_ID = "com.cyridor.app";

  public static final String BUILD_TYPE = "release";

  public static final int VERSION_CODE = 5;

  public static final String VERSION_NAME = "1.0.4";

  public static final int TELEGRAM_API_ID = 0;

  public static final String TELEGRAM_API_HASH = "YOUR_TELEGRAM_API_HASH";
}
