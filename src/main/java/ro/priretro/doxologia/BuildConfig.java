package ro.priretro.doxologia;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("false");
    public static final String APPLICATION_ID = "ro.priretro.doxologia";
    public static final String BUILD_TYPE = "release";
    public static final String REMOTE_UPDATE_BASE_URL = "https://app-updates.example";
    public static final String REMOTE_UPDATE_AUTH_TOKEN = "replace-with-a-long-random-token-for-the-android-app";
    public static final int VERSION_CODE = 4;
    public static final String VERSION_NAME = "0.5.8";
}
