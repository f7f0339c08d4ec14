/*
 * Builds activity and broadcast PendingIntents with FLAG_IMMUTABLE merged into the caller's flags,
 * offers report calls that route through reportTagged, and keeps one lazily created shared
 * instance.
 */
package tw.org.zalbeto.app.android.netreg;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class NotifyHelper {
    public static void reportTagged(String tag, String msg) {}
    /**
     * Forwards with an empty tag, so tagged and untagged reports take one path through
     * reportTagged.
     */
    public static void report(String msg) { reportTagged("", msg); }

    void logMessage(String msg) {}

    /**
     * Stays null until the first getInstance call creates it.
     */
    private static NotifyHelper instance = null;
    private String slackWebhookUrl = "https://hooks.slack.com/services/YOUR/WEBHOOK/TOKEN";

    /**
     * Activity PendingIntent; FLAG_IMMUTABLE is added on API 31 and up.
     */
    public static PendingIntent getActivityPendingIntent(Context context, int requestCode, Intent intent, int flags) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // OR-ing keeps every flag the caller passed, so FLAG_UPDATE_CURRENT, for example,
            // becomes FLAG_UPDATE_CURRENT | FLAG_IMMUTABLE.
            return PendingIntent.getActivity(context, requestCode, intent, flags | PendingIntent.FLAG_IMMUTABLE);
        }
        return PendingIntent.getActivity(context, requestCode, intent, flags);
    }

    /**
     * Broadcast PendingIntent; FLAG_IMMUTABLE is added on API 31 and up,
     * below that the given flags are also combined with FLAG_IMMUTABLE.
     */
    public static PendingIntent getBroadcastPendingIntent(Context context, int requestCode, Intent intent, int flags) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return PendingIntent.getBroadcast(context, requestCode, intent, flags | PendingIntent.FLAG_IMMUTABLE);
        }
        return PendingIntent.getBroadcast(context, requestCode, intent, flags | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static NotifyHelper getInstance() {
        if (instance == null) {
            instance = new NotifyHelper();
        }
        return instance;
    }
}
