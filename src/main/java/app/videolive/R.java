package app.videolive;

public final class R {
  private R() {}

  public static final class drawable {
    public static int banner = 2131034113;
    public static int ic_launcher = 2131034201;
    public static int logo_mark = 2131034202;
    private drawable() {}
  }

  public static final class string {
    public static int app_name = 2131427329;
    private string() {}
  }

  public static final class style {
    public static int Theme_VideoLive = 2131492911;
    public static int Theme_VideoLive_Player = 2131492912;
    private style() {}
  }

  public static final class xml {
    public static int network_security_config = 2131623936;
    private xml() {}
  }
}
