package mch.careware.android;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "mch.careware.android";
  public static final String FLAVOR_helpLine = "careware";
  public static final String FLAVOR_distribution = "sideload";
  public static final String FLAVOR_appcenter = "logging";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "carewareSideloadLogging";
  public static final int VERSION_CODE = 500500204;
  public static final String VERSION_NAME = "5.5.2";
}
