package com.welmerel.bizcal;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.welmerel.bizcal.pro";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "playstorepro";
  public static final int VERSION_CODE = 253801;
  public static final String VERSION_NAME = "2.53.8 Play Store Pro";
  public static final String AUTH_DROPBOX_CLIENT_ID = "DROPBOX_CLIENT_ID_PLACEHOLDER";
  public static final String AUTH_DROPBOX_REDIRECT_SCHEME = "db-DROPBOX_CLIENT_ID_PLACEHOLDER";
  public static final String AUTH_DROPBOX_SECRET = "DROPBOX_SECRET_PLACEHOLDER";
  public static final String AUTH_GOOGLE_CLIENT_ID = "GOOGLE_CLIENT_ID_PLACEHOLDER.apps.googleusercontent.com";
  public static final String AUTH_GOOGLE_REDIRECT_SCHEME = "com.googleusercontent.apps.GOOGLE_CLIENT_ID_PLACEHOLDER";
  public static final String AUTH_MICROSOFT_CLIENT_ID = "MICROSOFT_CLIENT_ID_PLACEHOLDER";
  public static final String AUTH_MICROSOFT_REDIRECT_SCHEME = "msalMICROSOFT_CLIENT_ID_PLACEHOLDER";
  public static final String AUTH_MICROSOFT_SECRET = "MICROSOFT_SECRET_PLACEHOLDER";
  public static final String BC2_ACCOUNT_TYPE = "com.welmerel.bizcal.pro";
  public static final String BC2_CUSTOM_LISTENER_PROVIDER_AUTHORITY = "com.welmerel.bizcal.pro.custom.listener.provider";
  public static final String BC2_TASKS_PROVIDER_AUTHORITY = "com.welmerel.bizcal.pro.provider";
  public static final boolean BC2_ATTACHMENT_SERVICE = Boolean.parseBoolean("true");
  public static final boolean BC2_CAL_DAV = Boolean.parseBoolean("true");
  public static final boolean BC2_GOOGLE_CALENDAR_SYNC = Boolean.parseBoolean("false");
  public static final boolean BC2_MICROSOFT_CALENDAR_AND_TASK_SYNC = Boolean.parseBoolean("true");
  public static final int CHANGELOG_VERSION = 2530;
  public static final int DATABASE_VERSION_CODE = 253801;
}
