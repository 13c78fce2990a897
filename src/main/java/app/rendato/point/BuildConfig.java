package app.rendato.point;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "app.rendato.point.imin";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "imin";
  public static final int VERSION_CODE = 22;
  public static final String VERSION_NAME = "1.20.0-imin";
  public static final String API_BASE_URL = System.getProperty("rendato.api", "https://service.example/api");
  public static final String WEB_BASE_URL = System.getProperty("rendato.web", "https://web.service.example");
  public static final boolean ACTUALIZA_SOLA = true;
  public static final boolean ENVASES = true;
}
