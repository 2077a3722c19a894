package no.cyvaren.apps.taxi.taxibase;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
