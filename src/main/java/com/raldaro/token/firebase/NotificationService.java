/*
 * Receives Firebase Cloud Messaging pushes and turns each one into a system notification whose tap
 * opens NotificationActivity. onMessageReceived first gets the notification manager, which on
 * Android O and later also creates the channel. It then packs the MessageID and NotificationID
 * data values into the ARRAY_VALUES extra, wraps that intent in a PendingIntent and posts the
 * notification. The notification text is fixed, so none of the payload is shown to the user. Token
 * refreshes are only logged.
 */
package com.raldaro.token.firebase;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.raldaro.token.R;
import com.raldaro.token.android.ui.TokenSelectionActivity;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.core.content.ContextCompat;

public class NotificationService extends FirebaseMessagingService {

    private static final Logger logger = Logger.getLogger(NotificationService.class.getName());

    private void showNotification(NotificationManager manager, RemoteMessage message, PendingIntent pi) {

        // The channel id must match the one created in getNotificationManager; on O and later
        // Android does not display a notification posted to a channel that does not exist.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this,
                "Defender Personal");
        builder.setAutoCancel(true).setContentIntent(pi).setContentTitle(
                "Defender Alert Message").setContentText("Check the Defender Application").setColor(
                ContextCompat.getColor(this, R.color.purple_500)).setDefaults(Notification.DEFAULT_ALL).setWhen(
                System.currentTimeMillis()).setSmallIcon(R.drawable.ic_stat_foreground)
                .setAutoCancel(true);

        // The fixed id 200 makes each new push replace the previous notification instead of adding
        // another.
        manager.notify(200, builder.build());
    }

    /**
     * Build a Notification Manager Object
     */
    private NotificationManager getNotificationManager() {
        NotificationManager notificationManager;
        notificationManager = (NotificationManager) getSystemService(
                NOTIFICATION_SERVICE);

        // Recreating a channel that already exists adds no second channel, so doing this on every
        // message leaves a single channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationChannel notificationChannel = new NotificationChannel("Defender Personal", " USER APPROVAL?: ", NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setDescription("Defender Personal");
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(ContextCompat.getColor(this, R.color.purple_200));
            notificationManager.createNotificationChannel(notificationChannel);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel notificationChannel = notificationManager.getNotificationChannel("Defender Personal");
            notificationChannel.canBypassDnd();
        }
        return notificationManager;
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {

        super.onMessageReceived(message);
        NotificationManager nm = getNotificationManager();

        Intent mainActivityIntent = new Intent(this, TokenSelectionActivity.class);

        TaskStackBuilder.create(this).addNextIntentWithParentStack(mainActivityIntent);

        Intent notificationIntent = new Intent(this, NotificationActivity.class);

        ArrayList<String> messageHierarchy = new ArrayList<>(2);

        // A key missing from the data map adds a null entry, which NotificationActivity then reads
        // as a null messageId or key.
        messageHierarchy.add(message.getData().get("MessageID"));
        messageHierarchy.add(message.getData().get("NotificationID"));

        notificationIntent.putStringArrayListExtra("ARRAY_VALUES", messageHierarchy);

        PendingIntent pi;

        // From Android 12 (S) a PendingIntent must state its mutability explicitly, hence the
        // extra flag only on those versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Request code 101 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
            // extras, so a tap always delivers the ids of the latest message.
            pi = PendingIntent.getActivity(
                    this, 101, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        } else {
            pi = PendingIntent.getActivity(
                    this, 101, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        showNotification(nm, message, pi);
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // The {0} placeholder is filled with token by the java.util.logging message formatter.
        logger.log(Level.INFO, "Refreshed token: {0}", token);
    }

}
