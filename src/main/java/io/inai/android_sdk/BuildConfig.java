package io.inai.android_sdk;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "io.inai.android_sdk";
  public static final String BUILD_TYPE = "release";
  public static final String InaiCrashlyticsURL = "https://payments.checkout-vendor.example/v1/crashlytics-log";
  public static final String InaiSdkHostUrl = "https://payments.checkout-vendor.example/sdk-index";
  public static final String InaiSdkVersion = "0.1.41";
}
