/*
 * Removes the notification with id 0 from the system notification manager, and does nothing if the
 * manager cannot be obtained.
 */
package notification;

import android.app.NotificationManager;
import android.content.Context;

/**
 * 清除用藥提醒的通知 (id 0), 延後提醒前呼叫
 */
public class NotificationReset {

    public static void reset(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.cancel(0);
        }
    }
}
