package app.videolive;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String VERSION_NAME = "0.2.4";
  public static final int VERSION_CODE = 6;
  public static final String APPLICATION_ID = "app.videolive";
  public static final String BUILD_TYPE = "debug";
  public static final String DEFAULT_HUB = "https://hub.example";
}
