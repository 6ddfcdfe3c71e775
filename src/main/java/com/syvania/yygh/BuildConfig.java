package com.syvania.yygh;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.syvania.yygh";
  public static final String BUILD_TYPE = "release";
  public static final String URL = "https://app.example/client/index";
  public static final String WECHAT_APPID = "YOUR_WECHAT_APPID";
  public static final String VERSION_NAME = "2.0_805";
  public static final int VERSION_CODE = 805;
}
