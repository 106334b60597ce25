package com.soltatix.ipcamera;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
