// Stand-in for the OneSignal push SDK com.onesignal, which no registry here serves (see README).
package com.onesignal;

/**
 * Stand-in for the OneSignal push SDK (com.onesignal), which no registry here serves: a received
 * push handed to NotificationExtenderService.
 */
public class OSNotificationReceivedResult {
    public OSNotificationPayload payload;
}
