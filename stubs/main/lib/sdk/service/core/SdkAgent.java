/*
 * Stand-in for the crash-report SDK behind lib.sdk.service.core.SdkAgent, which no registry
 * serves and whose real build would contact outside servers. It keeps the options it is given
 * and sends nothing anywhere.
 */
package lib.sdk.service.core;

import android.content.Context;

/**
 * Crash-report agent: init records the app id and options; no report leaves the device.
 */
public final class SdkAgent {

    private static String appId;
    private static Options options;

    private SdkAgent() {
    }

    /** What the agent is told about the app. */
    public static class Options {
        private final Context context;
        private String packageName;
        private String version;
        private String channel;

        public Options(Context context) {
            this.context = context.getApplicationContext();
        }

        public void setPackageName(String packageName) {
            this.packageName = packageName;
        }

        public void setVersion(String version) {
            this.version = version;
        }

        public void setChannel(String channel) {
            this.channel = channel;
        }
    }

    /** Records the app id and options. debug is accepted; nothing is reported either way. */
    public static synchronized void init(Context context, String appId, boolean debug, Options options) {
        SdkAgent.appId = appId;
        SdkAgent.options = options;
    }
}
