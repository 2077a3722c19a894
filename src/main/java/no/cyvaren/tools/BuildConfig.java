package no.cyvaren.tools;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
