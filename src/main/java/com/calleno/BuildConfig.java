package com.calleno;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
