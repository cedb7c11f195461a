/*
 * Checks the account settings screen reached from the camera list's drawer and what logging out
 * there clears. Each test signs in against the CloudServerRule's server, opens the camera list,
 * taps the drawer's third row and takes the AccountSettingsActivity it starts. Logging out must
 * end on the sign-in screen with the camera cache empty and the shared client no longer
 * initialized, even when the server is unreachable. Other checks cover the server's push tokens
 * and session after logout, and the saved camera images across a restart.
 */
package com.cydenia.vue.activity.settings;

import static com.cydenia.vuesdk.CloudServerRule.PASSWORD;
import static com.cydenia.vuesdk.CloudServerRule.USER;
import static com.cydenia.vuesdk.CloudServerRule.ok;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;
import android.widget.ListView;

import com.cydenia.vue.R;
import com.cydenia.vue.Screens;
import com.cydenia.vue.activity.authentication.signin.SignInActivity;
import com.cydenia.vue.activity.cameras.YourCamerasActivity;
import com.cydenia.vue.activity.cameras.YourCamerasActivityTest;
import com.cydenia.vue.cache.CameraCache;
import com.cydenia.vue.util.SettingsUtil;
import com.cydenia.vue.util.VueSaveBitmapUtil;
import com.cydenia.vuesdk.CloudServerRule;
import com.cydenia.vuesdk.VueClient;
import com.cydenia.vuesdk.model.response.AuthenticationResponse;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;

/** Account settings from the drawer: the account's rows, and logging out. */
@RunWith(RobolectricTestRunner.class)
public class AccountSettingsActivityTest {

    /**
     * A fresh server per test; one test stops it to make it unreachable.
     */
    @Rule
    public CloudServerRule cloud = new CloudServerRule();

    @Test
    public void showsTheAccountAndLogsOutToSignIn() throws Exception {
        SettingsUtil.sharedInstance().setDebugServer(cloud.hostPort());
        VueClient client = cloud.client();
        // Kept so its access token can be tried after logging out.
        AuthenticationResponse session = ok(cb -> client.signIn(USER, PASSWORD, cb));
        // as sign-in leaves it: the credentials saved and a push token on the server
        SettingsUtil.sharedInstance().saveLastUserCredentials(USER, PASSWORD);
        ok(cb -> client.setNotificationToken("push-token", cb));

        // Opens the camera list; the drawer row at position 2 is the one these tests use for
        // account settings.
        YourCamerasActivity cameras = YourCamerasActivityTest.open(null);
        ((ListView) cameras.findViewById(R.id.drawer_list)).performItemClick(null, 2, 2);
        // Screens.next takes the activity the last tap started and builds it.
        AccountSettingsActivity account = Screens.next(AccountSettingsActivity.class);
        // Screens.text joins a layout's texts with a newline after each, so every row reads as its
        // lines in order.
        assertEquals(USER + "\nLog Out\n", Screens.text(account.findViewById(R.id.email_setting_layout)));
        assertEquals("Cameras\n4\n", Screens.text(account.findViewById(R.id.camera_setting_layout)));
        assertEquals("About\nVersion 1.0\n", Screens.text(account.findViewById(R.id.about_setting_layout)));

        // Tapping the email row logs out.
        account.findViewById(R.id.email_setting_layout).performClick();
        Screens.started(SignInActivity.class);
        // The push token set above must be gone from the server.
        assertTrue(cloud.server.pushTokens(USER).isEmpty());
        assertEquals(0, CameraCache.sharedInstance().getCameraCount());
        assertFalse(VueClient.sharedInstance().isInitialized());
        // the server no longer takes the signed-out session's token
        URL url = new URL("https://" + cloud.hostPort() + "/api/1/cameras?access_token=" + session.data.access_token);
        assertEquals(401, ((HttpURLConnection) url.openConnection()).getResponseCode());
    }

    @Test
    public void savedImagesAreGoneAfterLogOutAndARestartAndBadBase64IsNotSaved() {
        SettingsUtil.sharedInstance().setDebugServer(cloud.hostPort());
        ok(cb -> cloud.client().signIn(USER, PASSWORD, cb));
        VueSaveBitmapUtil images = VueSaveBitmapUtil.sharedInstance();
        // The test treats this as bad Base64, so nothing is stored and no path comes back.
        images.saveBase64ImageToDisk("cut", "hello");
        assertNull(images.getFilePathForId("cut"));
        // Three bytes, properly encoded, are saved under the camera's id.
        images.saveBase64ImageToDisk("CAM0001", Base64.encodeToString(new byte[] {1, 2, 3}, Base64.DEFAULT));
        assertTrue(new File(images.getFilePathForId("CAM0001")).exists());

        YourCamerasActivity cameras = YourCamerasActivityTest.open(null);
        ((ListView) cameras.findViewById(R.id.drawer_list)).performItemClick(null, 2, 2);
        Screens.next(AccountSettingsActivity.class).findViewById(R.id.email_setting_layout).performClick();
        Screens.started(SignInActivity.class);
        // the app's process starts again
        VueSaveBitmapUtil.initialize(RuntimeEnvironment.getApplication());
        // The image saved before logout must not be found after re-initializing.
        assertNull(VueSaveBitmapUtil.sharedInstance().getFilePathForId("CAM0001"));
    }

    @Test
    public void loggingOutWhileTheServerIsUnreachableStillClearsTheAccount() {
        SettingsUtil.sharedInstance().setDebugServer(cloud.hostPort());
        VueClient client = cloud.client();
        ok(cb -> client.signIn(USER, PASSWORD, cb));
        YourCamerasActivity cameras = YourCamerasActivityTest.open(null);
        ((ListView) cameras.findViewById(R.id.drawer_list)).performItemClick(null, 2, 2);
        AccountSettingsActivity account = Screens.next(AccountSettingsActivity.class);

        // Stopped after the screen opened, so only the logout meets the unreachable server.
        cloud.server.stop();
        account.findViewById(R.id.email_setting_layout).performClick();
        Screens.started(SignInActivity.class);
        assertEquals(0, CameraCache.sharedInstance().getCameraCount());
        assertFalse(VueClient.sharedInstance().isInitialized());
    }
}
