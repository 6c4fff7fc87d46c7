package com.garmerex.android.sqzctrl;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
