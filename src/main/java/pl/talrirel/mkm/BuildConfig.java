package pl.talrirel.mkm;

/**
 * Build flags. A plain source file, since the app is built without Gradle.
 */
public final class BuildConfig {
    public static final boolean LOGGING_ENABLED = true;
    /** True while the app talks to the Przelewy24 sandbox. */
    public static final boolean IS_TEST_ENV = true;
}
