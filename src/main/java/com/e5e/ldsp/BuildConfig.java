package com.e5e.ldsp;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
