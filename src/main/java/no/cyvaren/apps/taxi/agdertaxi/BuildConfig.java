package no.cyvaren.apps.taxi.agdertaxi;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
