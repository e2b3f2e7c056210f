package com.meldenor.thanksgiving.turkeys;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
