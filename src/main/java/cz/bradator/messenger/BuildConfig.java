package cz.bradator.messenger;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "cz.bradator.messenger";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 5;
    public static final String VERSION_NAME = "0.5.0";
    public static final String DEFAULT_API_ORIGIN = "http://10.0.2.2:8000";
}
