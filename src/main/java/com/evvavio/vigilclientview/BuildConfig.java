package com.evvavio.vigilclientview;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
