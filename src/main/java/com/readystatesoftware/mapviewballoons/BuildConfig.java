package com.readystatesoftware.mapviewballoons;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
