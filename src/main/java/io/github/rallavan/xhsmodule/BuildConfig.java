package io.github.rallavan.xhsmodule;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "io.github.rallavan.xhsmodule";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 3;
  public static final String VERSION_NAME = "0.1.2";
  public static final boolean FORCE_HOST_SCAN = false;
}
