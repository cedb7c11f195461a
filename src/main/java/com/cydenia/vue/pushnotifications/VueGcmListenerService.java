/*
 * Turns each incoming push bundle into a system notification that opens WelcomeActivity when
 * tapped. The intent carries the camera serial, the timestamp and a push flag as extras. The
 * timestamp is parsed into a long, and the event type picks the icon and color. One hash of
 * serial, type and timestamp serves as both the notification ID and the PendingIntent request
 * code, which ties each notification to its own launch intent.
 */
package com.cydenia.vue.pushnotifications;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;
import com.cydenia.vue.R;
import com.cydenia.vue.VueConstants;
import com.cydenia.vue.activity.welcome.WelcomeActivity;

public class VueGcmListenerService extends GcmListenerService {

    /**
     * Extra keys placed on the intent that opens WelcomeActivity from the notification; code
     * reading those extras has to use these same names.
     */
    public static final String EXTRA_IS_FROM_PUSH_NOTIFICATION = "is_from_push_notification";
    public static final String EXTRA_CAMERA_SERIAL = "extra_camera_serial";
    public static final String EXTRA_TIMESTAMP = "extra_timestamp";

    private static final String TAG = "VueGcmListenerService";

    /**
     * Called when message is received.
     *
     * @param from SenderID of the sender.
     * @param data Data bundle containing message data as key/value pairs.
     *             For Set of keys use data.keySet().
     */
    @Override
    public void onMessageReceived(String from, Bundle data) {

        final String message = data.getString("message");
        final String type = data.getString("type");
        // A missing serial stays null and then enters the hash string as the text "null", as a
        // missing type does.
        final String cameraSerial = data.getString("camera serial");
        // a push without a timestamp gets 0, as one whose timestamp cannot be parsed does below
        final String timeStamp = data.getString("timestamp", "0");

        Log.d(TAG, "From: " + from);
        Log.d(TAG, "Message: " + message);
        Log.d(TAG, "Camera Serial: " + data.getString("camera serial"));
        Log.d(TAG, "Timestamp: " + data.getString("timestamp"));
        Log.d(TAG, "Url: " + data.getString("url"));
        Log.d(TAG, "AlertType: " + data.getString("type"));

        if (from.startsWith("/topics/")) {
            // message received from some topic.
        } else {
            // normal downstream message.
        }

        // A plain integer parses directly, so "1500" gives 1500; a decimal such as "1500.6" fails
        // Long.parseLong and is rounded through Double to 1501; text that neither parser accepts
        // leaves 0.
        long resTimestamp = 0L;
        try {
            resTimestamp = Long.parseLong(timeStamp);
        } catch(NumberFormatException nex) {
            try {
                resTimestamp = Math.round(Double.parseDouble(timeStamp));
            } catch (NumberFormatException e) {
                Log.e(TAG, "NumberFormatException parsing timeStamp, " + nex.getMessage());
            }
        }
        showNotification(message, type, cameraSerial, resTimestamp);
    }

    /**
     * Create and show a simple notification containing the received GCM message.
     *
     * @param message GCM message received.
     */
    private void showNotification(final String message, final String type, final String cameraSerial, final long timeStamp) {
        Log.i(TAG, "sendNotification called,  message=" + message);

        Intent intent = new Intent(this, WelcomeActivity.class);
        intent.putExtra(EXTRA_IS_FROM_PUSH_NOTIFICATION, true);
        intent.putExtra(EXTRA_CAMERA_SERIAL, cameraSerial);
        intent.putExtra(EXTRA_TIMESTAMP, timeStamp);
        // If WelcomeActivity is already in the task, the activities above it are finished and it
        // is brought to the top for this intent.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // For example, serial "A1", type "motion" and timestamp 42 hash the string "A1motion42"; a
        // repeat of that event replaces its notification, while different events post separately.
        int uniqueCode = (cameraSerial + type + Long.toString(timeStamp)).hashCode();

        // Intents differing only in extras would match a single PendingIntent, so the per-event
        // request code keeps each notification's own extras; FLAG_ONE_SHOT lets it be sent once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, uniqueCode,
                intent, PendingIntent.FLAG_ONE_SHOT);

        // Types absent from the lookup maps keep the motion icon and color.
        int eventIcon = R.mipmap.movement_icon;
        if (VueConstants.sEventTypeIcons.containsKey(type)) {
            eventIcon = VueConstants.sEventTypeIcons.get(type);
        }

        int eventColorResource = R.color.event_motion;
        if (VueConstants.sEventTypeColors.containsKey(type)) {
            eventColorResource = VueConstants.sEventTypeColors.get(type);
        }

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // setColor takes a resolved ARGB value, not a resource ID, hence ContextCompat.getColor;
        // auto-cancel dismisses the notification once it is tapped.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(eventIcon).setColor(ContextCompat.getColor(getBaseContext(), eventColorResource))
                .setContentTitle(getString(R.string.push_notification_title))
                .setContentText(message)
                .setAutoCancel(true).setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        final NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(uniqueCode, notificationBuilder.build());
    }
}
