package p.niska.core;

public final class BuildConfig {
    public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "p.niska.core";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "publishGlobal";
  public static final String FLAVOR_release_type = "publish";
  public static final String REGION = "global";
  public static final String FLAVOR_region = "global";
  public static final String VW4_PASSWORD = "";
  public static final String Version = "3.35.0";
  public static final String Version_Code = "10000";
}
