package com.garsafen.garagem;

/**
 * Constantes de build do app.
 */
public final class BuildConfig {
  // This avoids the compiler inlining these values.
  @SuppressWarnings("all")
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.garsafen.garagem";
  public static final String BUILD_TYPE = "debug";
  /**
   * Base da API REST do backend.
   */
  public static final String API_URL = System.getProperty("garagem.api", "https://app.example/api");
  public static final String UPDATE_URL = System.getProperty("garagem.update", "https://app.example");
  public static final int VERSION_CODE = 126;
  public static final String VERSION_NAME = "1.0.126";
}
