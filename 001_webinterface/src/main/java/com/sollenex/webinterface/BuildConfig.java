package com.sollenex.webinterface;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.sollenex.webinterface";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "prod";
  public static final String URL_TO_LOAD = "https://checkout.payments.example/";
}
