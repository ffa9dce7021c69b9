package com.mm.android.direct.lupuscamLite;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
