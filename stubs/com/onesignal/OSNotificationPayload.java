// Stand-in for the OneSignal push SDK com.onesignal, which no registry here serves (see README).
package com.onesignal;

import org.json.JSONObject;

/**
 * Stand-in for the OneSignal push SDK (com.onesignal), which no registry here serves: what a push
 * carries.
 */
public class OSNotificationPayload {
    public String title;
    public String body;
    public JSONObject additionalData;
}
