package com.cydenia.vue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.cydenia.vue.util.SettingsUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import cloud.CameraAnnouncer;
import cloud.CloudServer;

/**
 * The app's start (README "Start"), not a test: {@code mvn -B -ntp test -Dtest=StartApp}. It does the host's
 * part: brings up the cloud server stand-in with its seed on loopback and points the debug_server setting at
 * it; Robolectric creates the Application from the manifest; it launches the launcher activity as Android
 * would, lets the splash time pass, runs the services and follows the activities the app starts; then it
 * prints the screen that is up, its text and the stand-in's outbox, and writes target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        CloudServer server = new CloudServer(new File("stubs/server/cloud/seed.json"));
        // Port 0 lets the system choose a free port; hostPort reports the chosen one.
        server.start(0);
        CameraAnnouncer cameras = new CameraAnnouncer(new File("stubs/server/cloud/seed.json"));
        try {
            Application app = RuntimeEnvironment.getApplication();
            SettingsUtil.sharedInstance().setDebugServer(server.hostPort());

            Activity screen = null;
            Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            // Ends once a screen starts no further activity.
            while (intent != null) {
                Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
                Activity started = Robolectric.buildActivity(type, intent).setup().get();
                // Runs main-thread posts due within 3 s, such as a delayed switch from the splash;
                // a longer delay would not fire here.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
                // Each started service is created and given one start command with flags 0 and
                // start id 1.
                for (Intent service; (service = shadowOf(app).getNextStartedService()) != null; ) {
                    Class<? extends Service> serviceType = (Class<? extends Service>) Class.forName(service.getComponent().getClassName());
                    Robolectric.buildService(serviceType, service).create().startCommand(0, 1);
                }
                // A finishing screen that hands off is not kept; the last one still up is. If
                // every screen finishes, screen stays null and the lookup below throws.
                screen = started.isFinishing() ? screen : started;
                do {
                    intent = shadowOf(app).getNextStartedActivity();
                } while (intent != null && intent.getComponent() == null); // the system's permission request
            }

            View content = ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
            System.out.println("Screen up: " + screen.getClass().getSimpleName());
            System.out.print(Screens.text(content));
            System.out.println("Server stand-in " + server.hostPort() + ", outbox: " + server.outbox().size() + " e-mail(s)");
            server.outbox().forEach(System.out::println);

            // createBitmap throws for a width or height of 0, so the content must have been laid
            // out.
            Bitmap bitmap = Bitmap.createBitmap(content.getWidth(), content.getHeight(), Bitmap.Config.ARGB_8888);
            content.draw(new Canvas(bitmap));
            File png = new File("target", "start-screen.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                // PNG is lossless, so the quality value 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + png.getAbsolutePath());
        } finally {
            cameras.stop();
            server.stop();
        }
    }
}
