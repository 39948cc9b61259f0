/*
 * Subscribes or unsubscribes this device from the FCM topic news; each call starts an asynchronous
 * task whose result is ignored.
 */
package com.soltavia.apiarybook.notifications;

import com.google.firebase.messaging.FirebaseMessaging;

public class NewsTopicManager {
    public void subscribeToNews() {
        FirebaseMessaging.getInstance().subscribeToTopic("news");
    }

    public void unsubscribeFromNews() {
        FirebaseMessaging.getInstance().unsubscribeFromTopic("news");
    }
}
