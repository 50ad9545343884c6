package uk.co.beltebex.kelvin;

public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String APPLICATION_ID = "uk.co.beltebex.kelvin";

  public static final String BUILD_TYPE = "release";

  public static final String VERSION_NAME = "0.1.0";

  public static final int VERSION_CODE = 100;

  public static final String UPDATE_BASE_URL = "https://update-server.example";
}
