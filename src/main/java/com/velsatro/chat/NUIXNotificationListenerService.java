/*
 * Listens for posted notifications but only passes each one to the base implementation and does
 * nothing else.
 */
package com.velsatro.chat;

import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

public class NUIXNotificationListenerService extends NotificationListenerService {

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        super.onNotificationPosted(sbn);
    }

}
