package common.config;

/**
 * Build-time switches of the app.
 */
public final class AppConfig {

    /** Connection tasks leave the speakers connected after their step. */
    public static boolean keepConnected = false;

    /** Test mode: scanned group members are not auto-connected. */
    public static boolean testMode = false;

    private AppConfig() {
    }
}
