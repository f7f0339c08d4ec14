/*
 * Turns push broadcasts that carry "pid" and "msg" extras into high-priority inbox-style
 * notifications. It increments App.unreadCount and stores a notify count. Tapping the notification
 * opens ShowPopUp with all of the broadcast's extras. pid is both the PendingIntent request code
 * and the notification id, so a later push with the same pid replaces the earlier one. On Android
 * O and later the notification channel, named after the package, is created before posting.
 */
package tw.org.zalbeto.app.android.netreg;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import tw.org.zalbeto.app.android.netreg.Medication.ShowPopUp;
import tw.org.zalbeto.app.android.netreg.Model.SharedPreferencesHelper;

public class CHospitalReceiver extends BroadcastReceiver {

    private int getNotificationIcon() {
        return R.drawable.icon;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // The hint is put into the intent before getExtras copies the bundle, so both the title
        // built below and ShowPopUp receive it.
        intent.putExtra("hint", context.getString(R.string.push_hint));

        Bundle bundle = intent.getExtras();
        if (bundle == null) {
            return;
        }

        String pid = bundle.getString("pid");
        String msg = bundle.getString("msg");

        // Without both extras nothing is counted or posted.
        if (msg == null || pid == null) {
            return;
        }

        String title = bundle.getString("hint") + bundle.getString("msg");
        Bundle data = intent.getExtras();

        // badget
        ((App)context.getApplicationContext()).unreadCount++;
        SharedPreferencesHelper sharedPreferencesHelper = SharedPreferencesHelper.getInstance(context);
        // Stores 1 under "NotifyCount", not the accumulated unreadCount.
        sharedPreferencesHelper.setNotifyCount("NotifyCount", 1);
        long when = System.currentTimeMillis();
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent appIntent = new Intent(context, ShowPopUp.class);
        appIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        appIntent.putExtras(data);
        // A pid that is not numeric throws NumberFormatException here, before any notification is
        // posted but after the counter was incremented.
        PendingIntent pendingIntent = NotifyHelper.getActivityPendingIntent(context, Integer.valueOf(pid), appIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        String more = context.getResources().getString(R.string.NotiItem);
        String plain = title;

        // Each newline-separated line becomes one inbox line; for example, hint "H" and msg "a\nb"
        // give the title "Ha\nb" and the lines "Ha" and "b".
        String[] msgList = new String[0];
        if(!plain.equals("")) {
            msgList = plain.split("\n");
        }

        NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
        style.setBigContentTitle(more);
        style.setSummaryText(context.getResources().getString(R.string.NotiItemMore));

        for(String str : msgList) {
            style.addLine(str);
        }

        String channelId = context.getPackageName();

        NotificationCompat.Builder builder = new NotificationCompat
                .Builder(context, channelId)
                .setContentTitle(more)
                .setContentText(plain)
                .setContentIntent(pendingIntent)
                .setDefaults(-1)
                .setSmallIcon(getNotificationIcon())
                .setColor(ContextCompat.getColor(context, R.color.colorBlue))
                .setWhen(when)
                .setAutoCancel(true)
                .setPriority(android.app.Notification.PRIORITY_HIGH)
                .setStyle(style);

        // From O on, a notification only appears if its channel exists, and the channel id here
        // matches the builder's package-name id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel mChannel = new NotificationChannel(channelId, context.getString(R.string.CHANNEL_NAME), importance);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(mChannel);
            }
        }

        if (notificationManager != null) {
            Notification notification = builder.build();
            notificationManager.notify(Integer.valueOf(pid), notification);
        }

    }
}
