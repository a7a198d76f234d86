package com.calreza;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");

  public static final String APPLICATION_ID = "com.calreza";

  public static final String BUILD_TYPE = "debug";

  public static final int VERSION_CODE = 2;

  public static final String VERSION_NAME = "1.0.0-rc.1";

  public static final String SENTRY_DSN = "https://PUBLIC_KEY_PLACEHOLDER@sentry.example/0";
}
