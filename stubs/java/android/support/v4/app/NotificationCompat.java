// Stands in for android.support.v4.app.NotificationCompat: a framework Notification.Builder, posted on a default channel from API 26.
package android.support.v4.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

public class NotificationCompat {

    public static class Builder {

        private static final String CHANNEL_ID = "default";

        private final Context mContext;
        private final Notification.Builder mBuilder;
        private Uri mSound;

        public Builder(Context context) {
            mContext = context;
            mBuilder = new Notification.Builder(context);
        }

        public Builder setSmallIcon(int icon) {
            mBuilder.setSmallIcon(icon);
            return this;
        }

        public Builder setColor(int argb) {
            mBuilder.setColor(argb);
            return this;
        }

        public Builder setContentTitle(CharSequence title) {
            mBuilder.setContentTitle(title);
            return this;
        }

        public Builder setContentText(CharSequence text) {
            mBuilder.setContentText(text);
            return this;
        }

        public Builder setAutoCancel(boolean autoCancel) {
            mBuilder.setAutoCancel(autoCancel);
            return this;
        }

        public Builder setSound(Uri sound) {
            mSound = sound;
            mBuilder.setSound(sound);
            return this;
        }

        public Builder setContentIntent(PendingIntent intent) {
            mBuilder.setContentIntent(intent);
            return this;
        }

        public Notification build() {
            // From API 26 a notification without a channel is dropped, and the channel decides the sound.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
                // Unlike the support library, which never creates channels, this stub creates a
                // "default" channel on the first build. That channel keeps the sound of the first
                // builder, because later builds find the channel already there.
                if (manager.getNotificationChannel(CHANNEL_ID) == null) {
                    NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                            mContext.getApplicationInfo().loadLabel(mContext.getPackageManager()),
                            NotificationManager.IMPORTANCE_DEFAULT);
                    if (mSound != null) {
                        channel.setSound(mSound, new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
                    }
                    manager.createNotificationChannel(channel);
                }
                mBuilder.setChannelId(CHANNEL_ID);
            }
            return mBuilder.build();
        }
    }
}
