/*
 * Receives Firebase data messages and, when the user has opted in, posts a high-importance
 * notification that opens KmuhActivity. It also records the message with a timestamp through
 * NotifyMessage. The opt-in flag is read from the "pushNotify" preferences on every message.
 * Notification messages without a data payload are not handled here.
 */
package tw.org.zalbeto.app.android.dataclass;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.os.Build;
import android.util.Log;

import com.google.firebase.messaging.RemoteMessage;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;

import androidx.core.app.NotificationCompat;

import tw.org.zalbeto.app.android.netreg.KmuhActivity;
import tw.org.zalbeto.app.android.netreg.NotifyHelper;
import tw.org.zalbeto.app.android.netreg.R;

public class FirebaseMessagingService extends com.google.firebase.messaging.FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("pushNotify", Context.MODE_PRIVATE);
        // A missing key counts as not opted in, so nothing is shown until the flag has been stored
        // as true.
        boolean isReceiveNotify = sharedPreferences.getBoolean("isReceiveNotify", false);

        if (remoteMessage.getData().size() > 0 && isReceiveNotify) {
            Log.d("demo", "Message data payload: " + remoteMessage.getData());
            // The body is the "message" entry of the data map; a payload without that key passes
            // null as the text.
            sendNotification("推播通知", remoteMessage.getData().get("message"));
        }
    }

    private void sendNotification(String title, String msg) {
        Intent intent = new Intent(this, KmuhActivity.class);
        // CLEAR_TOP brings an existing KmuhActivity to the front and removes activities above it
        // instead of stacking a new copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // FLAG_ONE_SHOT lets this PendingIntent be sent only once, so a tapped notification cannot
        // fire it again.
        PendingIntent pendingIntent = NotifyHelper.getActivityPendingIntent(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);
        // The builder's channel id must match the channel created below, or the notification is
        // not shown on API 26 and above.
        String channelId = "1";
        NotificationCompat.Builder noBuilder = new NotificationCompat.Builder(this, channelId)
                .setContentTitle(title)
                .setSmallIcon(R.drawable.add)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(msg));
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from API 26. The channel is created here on every message, and the
        // default notification sound is attached only on these versions.
        if(Build.VERSION.SDK_INT>=26){
            NotificationChannel channel = new NotificationChannel(channelId, "推播通知", NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription("推播通知");
            notificationManager.createNotificationChannel(channel);
            noBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        }
        // The fixed id 1 makes each new notification replace the previous one instead of adding
        // another.
        notificationManager.notify(1, noBuilder.build());

        Calendar c = Calendar.getInstance();
        // The timestamp is formatted as yyyy/MM/dd HH:mm:ss with Taiwan locale, for example
        // 2000/01/01 12:00:00.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.TAIWAN);
        String datetime = sdf.format(c.getTime());
        NotifyMessage nMsg = new NotifyMessage(getApplicationContext());
        nMsg.insert(msg, datetime);
        // After the insert, walks every key in NotifyMessage's preferences, loads each one with
        // setData and logs its message and date.
        Map<String, ?> map = nMsg.getPref().getAll();
        for (Map.Entry<String, ?> entry : map.entrySet()) {
            nMsg.setData(entry.getKey());
            Log.d("demo", nMsg.getMessage() + "\n" + nMsg.getDate());
        }
    }

    /**
     * Only calls super; the new token is not stored or sent anywhere here.
     */
    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);
    }
}
