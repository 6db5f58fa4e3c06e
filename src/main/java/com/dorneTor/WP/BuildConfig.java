package com.dorneTor.WP;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
