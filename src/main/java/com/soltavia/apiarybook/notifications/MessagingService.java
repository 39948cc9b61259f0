/*
 * Handles Firebase Cloud Messaging callbacks. onMessageReceived turns a message with a
 * notification payload into a local notification. The data keys NotificationTitle and
 * NotificationMessage override the title and supply the message that is passed on to NewsActivity.
 * onNewToken hands a refreshed token to a new TokenUploader. showNotification creates the channel
 * on Oreo and above before posting, using one fixed notification id.
 */
package com.soltavia.apiarybook.notifications;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.soltavia.apiarybook.NewsActivity;
import com.soltavia.apiarybook.R;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class MessagingService extends FirebaseMessagingService {

    private void showNotification(String title, String body, String message){

        // An empty title falls back to the app name, and an empty message falls back to the
        // notification body.
        String messageTitle = title;
        String messageText = message;

        if (TextUtils.isEmpty(messageTitle)){
            messageTitle = getString(R.string.app_name);
        }

        if (TextUtils.isEmpty(messageText)){
            messageText = body;
        }

        Intent intent = new Intent(this, NewsActivity.class);
        // This extra carries the title as received, not the app-name fallback, so it can be null
        // or empty.
        intent.putExtra("title", title);
        intent.putExtra("message", messageText);
        // CLEAR_TOP brings an existing NewsActivity forward by closing the activities above it in
        // the task.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // ONE_SHOT lets this PendingIntent be sent once, and IMMUTABLE stops the app that sends it
        // from changing the intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 4321, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, "FIREBASE_CHANNEL_ID")
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle(messageTitle)
                        .setContentText(body)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The same channel id is created on each message; this is harmless because re-creating
            // an existing channel leaves the user's settings in place.
            NotificationChannel channel = new NotificationChannel("FIREBASE_CHANNEL_ID",
                    getString(R.string.pref_title_notify_news),
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }

        // With a fixed id, each new notification replaces the one still showing.
        notificationManager.notify(1234, notificationBuilder.build());
    }

    /**
     * A new TokenUploader is built on every call, so its single 401 retry starts fresh each time.
     */
    private void uploadPushToken(String token){
        TokenUploader service = new TokenUploader(this);
        service.uploadToken(token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // Messages without a notification payload are dropped without showing anything.
        if (remoteMessage.getNotification() != null){
            String title = remoteMessage.getNotification().getTitle();
            String text = remoteMessage.getNotification().getBody();
            String message = "";

            // For example, data {NotificationTitle: "Swarm alert"} replaces the title, while the
            // message stays empty and showNotification falls back to the body.
            if (remoteMessage.getData().size() > 0){
                Map<String, String> data = remoteMessage.getData();
                if (data.containsKey("NotificationTitle")){
                    title = data.get("NotificationTitle");
                }

                if (data.containsKey("NotificationMessage")){
                    message = data.get("NotificationMessage");
                }
            }

            showNotification(title, text, message);
        }
    }

    @Override
    public void onNewToken(String s) {
        Log.d("MessagingService", "Refreshed token: " + s);
        uploadPushToken(s);
    }
}
