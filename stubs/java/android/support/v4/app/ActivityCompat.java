// Stands in for android.support.v4.app.ActivityCompat: runtime permission requests through the framework Activity.
package android.support.v4.app;

import android.app.Activity;
import android.os.Build;
import android.support.v4.content.ContextCompat;

public class ActivityCompat extends ContextCompat {

    /**
     * Below API 23 no result callback follows, though the support library sends one.
     */
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        // Before API 23 permissions are granted at install time, so there is nothing to ask.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            activity.requestPermissions(permissions, requestCode);
        }
    }
}
