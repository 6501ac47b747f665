/*
 * Handles Firebase Cloud Messaging callbacks. A new token is saved in settings and registered for
 * the user, and then a launch notice is sent. Each incoming message becomes a Notification
 * carrying a random id, the time it was received and a copy of the message data. The notification
 * is shown, then the user info is updated and a receipt event is logged.
 */
package com.bririlia.realprice;

import com.bririlia.realprice.api.Notification;
import com.bririlia.realprice.common.utils.LogUtils;
import com.bririlia.realprice.utils.LogEvent;
import com.bririlia.realprice.utils.NotificationUtils;
import com.bririlia.realprice.utils.SettingUtils;
import com.bririlia.realprice.utils.UserUtils;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.UUID;

public class FCMService extends FirebaseMessagingService {
    private static final String TAG = "FCMService";

    @Override
    public void onNewToken(String token) {
        LogUtils.d(TAG, "onNewToken", token);
        SettingUtils.setFcmToken(this, token);
        UserUtils.register(this, token);
        UserUtils.notifyLaunch(this);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);

        LogUtils.d(TAG, "onMessageReceived");

        Notification notification = new Notification();
        // A random UUID gives each received message its own id, independent of its payload.
        notification.id = UUID.randomUUID().toString();
        notification.timestamp = System.currentTimeMillis();
        // The map is copied into a new HashMap, so the Notification holds its own data map.
        notification.data = new HashMap<>(message.getData());
        NotificationUtils.show(this, notification);

        UserUtils.updateUserInfo(this);
        LogEvent.onPushNotificationReceived(this);
    }
}
