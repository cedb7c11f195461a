/*
 * Walks the add-camera flows: choosing Ethernet or Wi-Fi, reading the Wi-Fi details from a QR
 * code, searching the LAN, naming the found camera, and landing on the camera list, which opens
 * live view for it. CameraAnnouncer, built from the seed file, announces cameras on the LAN for
 * the search to find, and both discovery and the announcer are stopped after each test. open
 * builds a screen without making it visible, and next builds whichever screen the previous step
 * started, from that step's intent, so extras flow from one screen to the next. Frames are paused
 * in setup so that idling the main looper ends; the QR redraw test turns them back on.
 */
package com.cydenia.vue.activity.cameras.addcamera;

import static com.cydenia.vuesdk.CloudServerRule.PASSWORD;
import static com.cydenia.vuesdk.CloudServerRule.USER;
import static com.cydenia.vuesdk.CloudServerRule.await;
import static com.cydenia.vuesdk.CloudServerRule.ok;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cydenia.vue.R;
import com.cydenia.vue.Screens;
import com.cydenia.vue.activity.cameras.YourCamerasActivity;
import com.cydenia.vue.activity.cameras.addcamera.addcameraname.AddCameraNameActivity;
import com.cydenia.vue.activity.cameras.addcamera.connectcameratowifi.ConnectCameraToWifiActivity;
import com.cydenia.vue.activity.liveview.LiveViewActivity;
import com.cydenia.vue.busnotifications.CameraDiscoveredNotification;
import com.cydenia.vue.model.DiscoveredCamera;
import com.cydenia.vue.util.BusNotificationUtils;
import com.cydenia.vue.util.CameraDiscoveryUtil;
import com.cydenia.vuesdk.CloudServerRule;
import com.cydenia.vuesdk.VueClient;
import com.cydenia.vuesdk.model.response.GetCamerasResponse;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.squareup.otto.Subscribe;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import cloud.CameraAnnouncer;

/** Adding a camera found on the LAN or after a Wi-Fi QR code: named, provisioned, opened. */
@RunWith(RobolectricTestRunner.class)
public class AddCameraTest {

    @Rule
    public CloudServerRule cloud = new CloudServerRule();

    /**
     * The application, used here for the Wi-Fi system service.
     */
    private Application app;
    private VueClient client;
    /**
     * Null until a test starts announcing, which is why the after-method checks it before
     * stopping.
     */
    private CameraAnnouncer cameras;

    @Before
    public void signIn() {
        app = RuntimeEnvironment.getApplication();
        // frames only as the clock is moved: unpaused, each frame of the search screen's endless pulse animations
        // would move the clock itself, so idling would never end
        ShadowChoreographer.setPaused(true);
        // A signed-in client for reading the server's camera list after provisioning.
        client = cloud.client();
        ok(cb -> client.signIn(USER, PASSWORD, cb));
    }

    @After
    public void stop() {
        // the search screens stay up here, where Android would destroy them on leaving (which stops discovery)
        CameraDiscoveryUtil.sharedInstance().stopDiscovery();
        if (cameras != null) {
            cameras.stop();
        }
    }

    @Test
    public void ethernetCameraFoundOnTheLanIsNamedProvisionedAndOpened() throws Exception {
        // From here on, cameras described in the seed file announce themselves on the LAN for the
        // search to find.
        cameras = new CameraAnnouncer(new File("stubs/server/cloud/seed.json"));
        open(ChooseCameraTypeActivity.class, null).findViewById(R.id.ethernet_button).performClick();
        // next builds AddCameraActivity from the intent that the Ethernet button started.
        Activity search = next(AddCameraActivity.class);
        search.findViewById(R.id.search_for_cameras_button).performClick();
        String serial = pickFoundCamera(search);
        Activity name = next(AddCameraNameActivity.class);

        // Pressing Enter with an empty name shows an alert and does not move on. It is dismissed
        // before the real name is entered.
        enter(name, R.id.camera_name_edit_text, "");
        assertEquals("Add Camera\nEnter a name for the camera.", Screens.alert());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // A valid name starts YourCamerasActivity, with auto_open_camera_id set to the serial that
        // was picked.
        enter(name, R.id.camera_name_edit_text, "Hall");
        Intent yourCameras = Screens.started(YourCamerasActivity.class);
        assertEquals(serial, yourCameras.getStringExtra("auto_open_camera_id"));
        // Building the list from that intent opens live view for the new camera under the name
        // just entered.
        open(YourCamerasActivity.class, yourCameras);
        Intent liveView = Screens.started(LiveViewActivity.class);
        assertEquals(serial, liveView.getStringExtra("camera_id"));
        assertEquals("Hall", liveView.getStringExtra("camera_name"));
    }

    @Test
    public void wifiCameraReadsTheNetworkFromAQrCodeThenIsFoundAndProvisioned() throws Exception {
        cameras = new CameraAnnouncer(new File("stubs/server/cloud/seed.json"));
        // Fakes a current Wi-Fi connection named "Home", which the connect screen reads.
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setSSID("Home");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);
        open(ChooseCameraTypeActivity.class, null).findViewById(R.id.wifi_button).performClick();
        Activity connect = next(ConnectCameraToWifiActivity.class);
        // The screen shows the SSID inside double quotes.
        assertEquals("\"Home\"", ((TextView) connect.findViewById(R.id.ssid_text_view)).getText().toString());

        enter(connect, R.id.password_edit_text, "s3cret");
        // Entering the password makes the screen draw the QR code.
        Bitmap qr = ((BitmapDrawable) ((ImageView) connect.findViewById(R.id.qr_code_image_view)).getDrawable()).getBitmap();
        // getPixels copies the bitmap row by row with a stride of its width into ARGB ints. ZXing
        // then reads those ints as luminance and decodes the code.
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        // The code holds the SSID without quotes and the key in one query-style string.
        assertEquals("SSID=Home&KEY=s3cret", new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText());
        connect.findViewById(R.id.qr_code_continue_button).performClick();
        String serial = pickFoundCamera(next(AddWifiCameraActivity.class));
        enter(next(AddCameraNameActivity.class), R.id.camera_name_edit_text, "Porch");
        Screens.started(YourCamerasActivity.class);
        // The server's camera list now has the picked serial under the name "Porch".
        GetCamerasResponse response = ok(cb -> client.getCameras(cb));
        assertTrue(response.data.cameras.stream().anyMatch(c -> c.identifier.equals(serial) && c.name.equals("Porch")));
    }

    @Test
    public void wifiSearchFindingNoCameraOffersAssistance() {
        // No announcer is running, so nothing can be found.
        open(AddWifiCameraActivity.class, null);
        // Advances the main looper's clock by 20 seconds, within which the search gives up and
        // shows the "No Camera Found" alert.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertTrue(Screens.alert().startsWith("No Camera Found\n"));
    }

    /** Waits until the search lists a camera, picks the first and returns its serial number. */
    private static String pickFoundCamera(Activity search) {
        ListView list = search.findViewById(R.id.cameras_found_list_view);
        // Discovery reports cameras asynchronously, so this waits until the list has an adapter
        // with at least one row.
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        // The shadow's click runs the list's item listener for row 0, as a user tap would.
        shadowOf(list).performItemClick(0);
        // The row's item is a DiscoveredCamera, and its serial is what later screens and the
        // server are checked against.
        return ((DiscoveredCamera) list.getItemAtPosition(0)).serialNumber;
    }

    private static void enter(Activity activity, int editTextId, String text) {
        EditText editText = activity.findViewById(editTextId);
        editText.setText(text);
        // Only the key-up of Enter is sent, and the screens here submit on it, as the tests that
        // follow show.
        editText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
    }

    private static <T extends Activity> T next(Class<T> screen) {
        // Screens.started gives the intent that started this class of screen. Building from it
        // carries its extras into the new activity.
        return open(screen, Screens.started(screen));
    }

    /** Not made visible: a window would hold the main queue at each layout request until a frame comes. */
    private static <T extends Activity> T open(Class<T> screen, Intent intent) {
        // Runs create, start, postCreate and resume but not visible(). That keeps the screen off a
        // window, so layout requests do not hold the main queue.
        return Robolectric.buildActivity(screen, intent).create().start().postCreate(null).resume().get();
    }

    @Test
    public void leavingTheSearchAsItStartsStopsTheDiscoveryAndItsLocks() throws Exception {
        // Built by hand so the test keeps the controller and can drive the teardown itself.
        ActivityController<AddCameraActivity> search = Robolectric.buildActivity(AddCameraActivity.class).create().start().postCreate(null).resume();
        search.get().findViewById(R.id.search_for_cameras_button).performClick();
        // The screen is torn down right after the search starts, as a user leaving at once would
        // do.
        search.pause().stop().destroy();
        ShadowWifiManager wifi = shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE));
        // Idling runs the teardown work posted to the main looper. The wait then ends once the
        // Wi-Fi manager reports no active locks.
        shadowOf(Looper.getMainLooper()).idle();
        await(() -> wifi.getActiveLockCount() == 0);

        // and no search goes on: a camera announcing itself now is not found in 15 s (a search finds it in a few)
        List<CameraDiscoveredNotification> found = new ArrayList<>();
        // Otto delivers each posted CameraDiscoveredNotification to the subscribe-annotated method
        // of this anonymous subscriber, which collects them.
        BusNotificationUtils.sharedInstance().register(new Object() {
            @Subscribe
            public void onCameraDiscovered(CameraDiscoveredNotification notification) {
                found.add(notification);
            }
        });
        // The announcer starts only after teardown, so any find would come from discovery still
        // running.
        cameras = new CameraAnnouncer(new File("stubs/server/cloud/seed.json"));
        // Up to 150 rounds of 100 ms, 15 s of real time. Each round idles the main looper so bus
        // posts queued there are delivered, and the loop stops early once anything is found.
        for (int i = 0; i < 150 && found.isEmpty(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(found.isEmpty());
    }

    @Test
    public void qrCodeShowsAgainOnTheFragmentsNewView() {
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setSSID("Home");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);
        // Unlike the other tests, this one needs frames, and its screen is built visible through
        // setup().
        ShadowChoreographer.setPaused(false);
        Activity connect = Robolectric.buildActivity(ConnectCameraToWifiActivity.class).setup().get();
        enter(connect, R.id.password_edit_text, "s3cret");
        // One second on the main looper's clock lets the first QR code finish appearing before the
        // view is rebuilt.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // the host takes the fragment's view down and builds a new one
        android.app.Fragment fragment = connect.getFragmentManager().findFragmentById(R.id.main_container);
        // Detaching then attaching the same fragment destroys and recreates its view. commitNow
        // applies each transaction before the next line runs.
        connect.getFragmentManager().beginTransaction().detach(fragment).commitNow();
        connect.getFragmentManager().beginTransaction().attach(fragment).commitNow();
        // The password is entered again on the new view, and the QR image must be shown there too.
        enter(connect, R.id.password_edit_text, "s3cret");
        assertTrue(connect.findViewById(R.id.qr_code_image_view).isShown());
    }
}
