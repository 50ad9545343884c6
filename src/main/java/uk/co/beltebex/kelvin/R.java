package uk.co.beltebex.kelvin;

public final class R {
  private R() {
  }

  public static final class color {
    public static int ic_launcher_background = 2131034116;

    private color() {
    }
  }

  public static final class drawable {
    public static int ic_launcher_foreground = 2131165190;

    public static int ic_launcher_monochrome = 2131165191;

    private drawable() {
    }
  }

  public static final class mipmap {
    public static int ic_launcher = 2131427328;

    public static int ic_launcher_round = 2131427329;

    private mipmap() {
    }
  }

  public static final class string {
    public static int alarm_channel_desc = 2131492864;

    public static int alarm_channel_name = 2131492865;

    public static int app_name = 2131492867;

    public static int logging_channel_desc = 2131492882;

    public static int logging_channel_name = 2131492883;

    private string() {
    }
  }

  public static final class style {
    public static int Theme_Kelvin = 2131558410;

    private style() {
    }
  }

  public static final class xml {
    public static int network_security_config = 2131689472;

    private xml() {
    }
  }
}
