/*
 * Turns Firebase Cloud Messaging callbacks into broadcasts that only this app's package can
 * receive. For an incoming message, the notification title and body and the "type", "url",
 * "purchase_flg" and "external" data fields are packed into a "push.show" broadcast. A refreshed
 * registration token is passed on in a "token.changed" broadcast. The class keeps no state between
 * calls.
 */
package com.security.videovault.fcm;

import android.content.Intent;
import android.text.TextUtils;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class FCMMessagingService extends FirebaseMessagingService
{
    private void showPushNotification(RemoteMessage notification) {
        Map notificationData = notification.getData();
        String title = "";
        String message = "";
        String type = "";
        String url = "";
        String purchase_flg = "";
        int external = 0;
        String target_url = "";
        RemoteMessage.Notification pushNotification = notification.getNotification();
        // A message whose data map is empty is dropped here, even if it carries a notification
        // title and body.
        if (notificationData.size() <= 0) {
            return;
        }
        // Title and body come only from the notification part of the message; when it is absent
        // they stay empty strings.
        if (pushNotification != null) {
            title = pushNotification.getTitle();
            message = pushNotification.getBody();
        }
        if (notificationData.containsKey("type")) {
            type = (String) notificationData.get("type");
        }
        if (notificationData.containsKey("url")) {
            url = (String) notificationData.get("url");
        }
        if (notificationData.containsKey("purchase_flg")) {
            purchase_flg = (String) notificationData.get("purchase_flg");
        }
        if (notificationData.containsKey("external")) {
            try {
                // A value that is not a number falls back to 0, which is handled the same as an
                // internal link.
                external = Integer.parseInt((String) notificationData.get("external"));
            } catch (NumberFormatException e) {
                external = 0;
            }
        }
        // Only an external value of exactly 1 adds the marker; for example, url "page?id=3"
        // becomes "page?id=3&target=_external", and with 0 or 2 the url is sent unchanged.
        if(external == 1) {
            target_url = url + "&target=_external";
        } else {
            target_url = url;
        }

        Intent intent = new Intent("com.security.videovault.base.push.show");
        // setPackage limits delivery to receivers inside this app's package.
        intent.setPackage("com.security.videovault");
        intent.putExtra("push_type", type);
        intent.putExtra("push_title", title);
        intent.putExtra("push_message", message);
        intent.putExtra("purchase_flg", purchase_flg);
        intent.putExtra("push_url", target_url);

        sendBroadcast(intent);
    }

    private void broadcastFcmToken(String token)
    {
        // Null or empty tokens are not broadcast.
        if (TextUtils.isEmpty(token)) {
            return;
        }

        Intent intent = new Intent("com.security.videovault.fcm.token.changed");
        intent.putExtra("FcmToken", token);
        intent.setPackage("com.security.videovault");
        sendBroadcast(intent);
    }

    @Override
    public void onCreate(){
        super.onCreate();
    }

    @Override
    public void onMessageReceived(RemoteMessage notification) {
        showPushNotification(notification);
    }

    @Override
    public void onNewToken(String token) {
        broadcastFcmToken(token);
    }

}
