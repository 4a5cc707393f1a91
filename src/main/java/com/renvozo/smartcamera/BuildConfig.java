package com.renvozo.smartcamera;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
