/*
 * Receives Firebase Cloud Messaging callbacks. New tokens go to Utils for upload, and each message
 * with a notification payload becomes a local notification. Tapping it opens NotificationActivity,
 * with the message id and every data pair as extras, and the "Url" entry there decides which page
 * opens. The notification is skipped when the app is live and already showing that Url, which
 * relies on Utils.LastUrlLoaded being set by the web client and NotificationActivity.
 */
package galvatro.box;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    @Override
    public void onNewToken(String token) {
        // Stored as pending and sent to the server; Utils retries with growing delays until the
        // server echoes the token back.
        Utils.HandlerNewToken(this, token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        RemoteMessage.Notification notification = remoteMessage.getNotification();
        // A data-only message, with no notification part, shows nothing.
        if (notification != null)
            sendNotification(notification.getTitle(), notification.getBody(), remoteMessage.getMessageId(), remoteMessage.getData(), notification.getTag(), notification.getColor());
    }

    private void sendNotification(String title, String body, String messageId, Map<String, String> data, String uuid, String colorRaw) {
        boolean sendNotification=true;
        //No se notifica si la app esta viva y ya muestra la url a la que se dirige la notificacion
        if (
                Utils.LastUrlLoaded!=null
                        && data.get("Url") != null
                        && Utils.LastUrlLoaded.trim().toLowerCase().equals(data.get("Url").trim().toLowerCase())
                        && Utils.IsAppLive
        ) {
            sendNotification=false;
        }
        if (sendNotification) {
            Intent intent = new Intent(this, NotificationActivity.class);
            Bundle bundle = new Bundle();
            // Put in before the data loop, so a data key with the same name replaces it.
            bundle.putString("google.message_id", messageId);
            for (Map.Entry<String, String> entry : data.entrySet()) {
                bundle.putString(entry.getKey(), entry.getValue());
            }
            intent.putExtras(bundle);
            // A request code of its own gives each notification its own PendingIntent, so a newer
            // message does not overwrite the extras of an older one.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_UPDATE_CURRENT);

            // The channel comes from a string resource. colorRaw is parsed by Color.parseColor,
            // for example "#1779ba"; without it the default color is used.
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, getString(R.string.channel_default_IdAndName))
                    .setSmallIcon(R.drawable.ic_stat_name)
                    .setContentTitle(title)
                    .setContentText(body)
                    .setColor(colorRaw != null ? Color.parseColor(colorRaw) : NotificationCompat.COLOR_DEFAULT)
                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent);
            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // The tag and id 0 identify the notification, so a later message with the same tag
            // replaces the earlier one instead of adding another.
            if (notificationManager != null)
                notificationManager.notify(uuid, 0, notificationBuilder.build());
        }
    }
}
