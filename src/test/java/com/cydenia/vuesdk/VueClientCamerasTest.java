/*
 * Runs VueClient's camera and settings calls with a client signed in as the seed user. cameras()
 * flattens the list so that a single assertEquals checks order, names and statuses together.
 * setting() builds a bare VueSetting with only an identifier and a state, for the set calls.
 */
package com.cydenia.vuesdk;

import static com.cydenia.vuesdk.CloudServerRule.PASSWORD;
import static com.cydenia.vuesdk.CloudServerRule.USER;
import static com.cydenia.vuesdk.CloudServerRule.error;
import static com.cydenia.vuesdk.CloudServerRule.ok;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.graphics.BitmapFactory;

import com.cydenia.vuesdk.model.response.GetCameraSettingsResponse;
import com.cydenia.vuesdk.model.response.GetCamerasResponse;
import com.cydenia.vuesdk.model.response.GetUserSettingsResponse;
import com.cydenia.vuesdk.model.setting.VueSetting;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.stream.Collectors;

/** Cameras and settings through VueClient against the cloud server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class VueClientCamerasTest {

    @Rule
    public CloudServerRule cloud = new CloudServerRule();

    private VueClient client;

    @Before
    public void setUp() {
        client = cloud.client();
        ok(cb -> client.signIn(USER, PASSWORD, cb));
    }

    private String cameras() {
        GetCamerasResponse response = ok(cb -> client.getCameras(cb));
        // For example, two cameras give "Driveway online, Front Door online".
        return response.data.cameras.stream().map(c -> c.name + " " + c.status).collect(Collectors.joining(", "));
    }

    private static VueSetting setting(String identifier, String state) {
        VueSetting setting = new VueSetting();
        setting.identifier = identifier;
        setting.state = state;
        return setting;
    }

    @Test
    public void camerasComeOnlineSleepingOfflineWithThumbnailsAndWake() throws Exception {
        // The seed order and statuses; the wake below shows that Garage is CAM0002.
        assertEquals("Driveway online, Front Door online, Garage sleeping, Backyard offline", cameras());
        GetCamerasResponse response = ok(cb -> client.getCameras(cb));
        // Fetches the first thumbnail from its URL; a non-null bitmap shows the server sends
        // decodable image bytes.
        try (InputStream in = new URL(response.data.cameras.get(0).thumbnailUrl).openStream()) {
            assertNotNull(BitmapFactory.decodeStream(in));
        }

        ok(cb -> client.wakeCamera("CAM0002", cb));
        assertEquals("Driveway online, Front Door online, Garage online, Backyard offline", cameras());
    }

    @Test
    public void provisionRenameAndDeprovision() {
        assertEquals("Unknown camera or wrong auth key", error(cb -> client.provisionCamera("CAM0101", "000000", "Hall", cb)));
        // A camera already on this account cannot be provisioned again.
        error(cb -> client.provisionCamera("CAM0001", "fd21a7", "Mine", cb));
        ok(cb -> client.provisionCamera("CAM0101", "51a9d2", "Hall", cb));
        ok(cb -> client.renameCamera("CAM0101", "Hallway", cb));
        // The new camera appears third, under its new name, and is online.
        assertEquals("Driveway online, Front Door online, Hallway online, Garage sleeping, Backyard offline", cameras());

        ok(cb -> client.deprovisionCamera("CAM0101", cb));
        assertEquals("Driveway online, Front Door online, Garage sleeping, Backyard offline", cameras());
        // After deprovisioning, the serial is unknown to the server.
        assertEquals("Unknown camera CAM0101", error(cb -> client.renameCamera("CAM0101", "Hall", cb)));
    }

    @Test
    public void cameraAndUserSettingsRoundTrip() {
        // The three writes cover multi-choice, text and bool settings.
        ok(cb -> client.setCameraSetting("CAM0001", setting("uploadMode", "0"), cb));
        ok(cb -> client.setCameraSetting("CAM0001", setting("timeZone", "Europe/Berlin"), cb));
        ok(cb -> client.setCameraSetting("CAM0001", setting("statusLight", "false"), cb));
        GetCameraSettingsResponse camera = ok(cb -> client.getCameraSettings("CAM0001", cb));
        List<String> settings = camera.data.cameraSettings.stream()
                .map(s -> s.identifier + " " + s.type + " " + s.state).sorted().collect(Collectors.toList());
        assertEquals(List.of("motionSensitivity VueSettingTypeInt 5", "statusLight VueSettingTypeBool false",
                "timeZone VueSettingTypeText Europe/Berlin", "uploadMode VueSettingTypeMultiChoice 0"), settings);
        // An identifier the camera lacks is refused by name.
        assertEquals("Unknown setting volume", error(cb -> client.setCameraSetting("CAM0001", setting("volume", "3"), cb)));

        ok(cb -> client.setUserSetting(setting("currentMode", "Arm"), cb));
        GetUserSettingsResponse user = ok(cb -> client.getUserSettings(cb));
        // Only the first user setting is checked.
        assertEquals("currentMode Arm", user.data.userSettings.get(0).identifier + " " + user.data.userSettings.get(0).state);
    }
}
