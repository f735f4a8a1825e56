package com.fenvevia.ckzs;

public final class BuildConfig {
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.fenvevia.ckzs";
    public static final int VERSION_CODE = 28;
    public static final String VERSION_NAME = "3.06.88";
}
