package com.raltatro.english;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.raltatro.english";
  public static final String BUILD_TYPE = "release";
  public static final String OAK = "00e9c4074d2fd176e7484a99b08e712a8";
  public static final String UTSVersion = "30353444303633";
  public static final String VERSION_NAME = "1.1.32";
  public static final int VERSION_CODE = 145;
}
