package de.velterio.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String APPLICATION_ID = "de.velterio.app";

  public static final String BUILD_TYPE = "release";

  public static final int VERSION_CODE = 25;

  public static final String VERSION_NAME = "1.0.25";

  public static final String BACKEND_BASE_URL =
      "${BACKEND_BASE_URL}";

  public static final String BACKEND_TABLET_CREDENTIAL = "${BACKEND_TABLET_CREDENTIAL}";

  public static final String PAIRING_BASE_URL = "${PAIRING_BASE_URL}";
}
