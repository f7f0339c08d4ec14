/*
 * Turns alarm broadcasts into appointment-reminder notifications. The "title" extra picks the
 * tooth or the cancer handler, and a type matching neither posts nothing. Each handler passes the
 * "key" extra to its helper's cancelAlarm and builds a multi-line text from the hospital, date,
 * item and description extras. Tapping the notification opens KmuhActivity with CLEAR_TOP.
 */
package tw.org.zalbeto.app.android.netreg;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

public class AlarmReceiver extends BroadcastReceiver {
    private void showCancerNotification(Context context, Bundle data)
    {
        String hospitalName = data.getString("hospitalName");
        String schedulingDate = data.getString("schedulingDate");
        String classify = data.getString("classify");
        String desc = data.getString("desc");
        String key = data.getString("key");

        // The key goes to CancerAlarmHelper before anything is posted, so the cancel happens even
        // if building the notification fails afterwards.
        CancerAlarmHelper.cancelAlarm(context, key);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        String title = "預約提醒";
        // The four fields are joined with newlines, and BigTextStyle below lets the expanded
        // notification show every line.
        String msg = "院區 : " + hospitalName + "\n日期 : " + schedulingDate + "\n項目 : " + classify + "\n說明 : " +desc;

        Intent intent = new Intent(context, KmuhActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 2 keeps this PendingIntent apart from the tooth reminder's code 1.
        // FLAG_UPDATE_CURRENT updates an existing PendingIntent with the same code instead of
        // making a second one.
        PendingIntent pendingIntent = NotifyHelper.getActivityPendingIntent(context, 2, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat
                .Builder(context, "cancerRsv")
                .setSmallIcon(R.drawable.add)
                .setContentTitle(title)
                .setContentText(msg)
                .setStyle(new NotificationCompat.BigTextStyle())
                .setContentIntent(pendingIntent)
                .setPriority(android.app.Notification.PRIORITY_DEFAULT)
                .setVisibility(android.app.Notification.VISIBILITY_PUBLIC);

        Notification notification = builder.build();

        // Posted with id 2 and no tag, so a newer cancer reminder replaces the one already shown.
        notificationManager.notify(2, notification);

    }

    private void showToothNotification(Context context, Bundle data)
    {
        String hospitalName = data.getString("hospitalName");
        String schedulingDate = data.getString("schedulingDate");
        String classify = data.getString("classify");
        String desc = data.getString("desc");
        String key = data.getString("key");

        // Same flow as the cancer handler, but with ToothAlarmHelper, request code 1 and the
        // "toothRsv" channel.
        ToothAlarmHelper.cancelAlarm(context, key);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        String title = "預約提醒";
        String msg = "院區 : " + hospitalName + "\n日期 : " + schedulingDate + "\n項目 : " + classify + "\n說明 : " +desc;

        Intent intent = new Intent(context, KmuhActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = NotifyHelper.getActivityPendingIntent(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat
                .Builder(context, "toothRsv")
                .setSmallIcon(R.drawable.add)
                .setContentTitle(title)
                .setContentText(msg)
                .setStyle(new NotificationCompat.BigTextStyle())
                .setContentIntent(pendingIntent)
                .setPriority(android.app.Notification.PRIORITY_DEFAULT)
                .setVisibility(android.app.Notification.VISIBILITY_PUBLIC);

        Notification notification = builder.build();

        // Tag "toothRsv" with id 1 identifies this notification, so it never collides with the
        // untagged cancer notification (id 2).
        notificationManager.notify("toothRsv", 1, notification);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle data = intent.getExtras();
        // The "title" extra carries the reminder type, not the displayed title, which is fixed in
        // each handler.
        String type = data.getString("title");
        switch (type)
        {
            case "toothRsv":
                showToothNotification(context, data);
                break;
            case "cancerRsv":
                showCancerNotification(context, data);
                break;
        }
    }
}
