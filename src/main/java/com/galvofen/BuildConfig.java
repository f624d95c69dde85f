package com.galvofen;

public final class BuildConfig {
  public static final String APPLICATION_ID = "com.example.merchant";

  public static final String APP_ID = "com.example.merchant";
  public static final String APP_NAME = "Partner hub";

  public static final String BUILD_TYPE = "release";

  public static final String FLAVOR = "";

  public static final String VERSION_NAME = "0.31.2";
  
  public static final boolean DEBUG = false;

  public static final int VERSION_CODE = 3836;

  public static final String API_URL = "https://api.merchant.example/";
  public static final String IMAGE_URL = "https://api.merchant.example";
}
