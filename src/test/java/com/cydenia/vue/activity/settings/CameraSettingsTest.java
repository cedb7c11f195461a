/*
 * Drives camera settings, rename and delete through the screens against the CloudServerRule's
 * server, then checks both what the screens show and what the server holds. Setup signs in and
 * opens the camera list so the four seeded cameras are cached. Screens are reached by building
 * each one from the intent its predecessor started (open), so each step must be taken in the same
 * order as a user would tap. Rows are found by their visible texts or setting identifiers, and
 * server state is read back through the same client.
 */
package com.cydenia.vue.activity.settings;

import static com.cydenia.vuesdk.CloudServerRule.PASSWORD;
import static com.cydenia.vuesdk.CloudServerRule.USER;
import static com.cydenia.vuesdk.CloudServerRule.await;
import static com.cydenia.vuesdk.CloudServerRule.ok;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cydenia.vue.R;
import com.cydenia.vue.activity.cameras.YourCamerasActivity;
import com.cydenia.vue.activity.settings.camerasettings.CameraSettingsActivity;
import com.cydenia.vue.activity.settings.camerasettings.cameraname.CameraNameActivity;
import com.cydenia.vue.activity.settings.camerasettings.enumsetting.EnumSettingActivity;
import com.cydenia.vue.activity.settings.selectcamera.SelectCameraActivity;
import com.cydenia.vue.cache.CameraCache;
import com.cydenia.vue.ui.InterchangableSettingItem;
import com.cydenia.vue.util.SettingsUtil;
import com.cydenia.vuesdk.CloudServerRule;
import com.cydenia.vuesdk.VueClient;
import com.cydenia.vuesdk.model.VueCamera;
import com.cydenia.vuesdk.model.response.GetCameraSettingsResponse;
import com.cydenia.vuesdk.model.response.GetCamerasResponse;
import com.cydenia.vuesdk.model.setting.VueSetting;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Camera settings, rename and delete, through the screens against the cloud server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CameraSettingsTest {

    /**
     * A fresh server per test with four seeded cameras.
     */
    @Rule
    public CloudServerRule cloud = new CloudServerRule();

    private VueClient client;
    /**
     * Kept open so tests can check that changes reach the camera list too.
     */
    private YourCamerasActivity yourCameras;

    @Before
    public void signInAndListCameras() {
        SettingsUtil.sharedInstance().setDebugServer(cloud.hostPort());
        client = cloud.client();
        ok(cb -> client.signIn(USER, PASSWORD, cb));
        // Building the camera list loads the cameras into the cache that the settings screens
        // read.
        yourCameras = Robolectric.buildActivity(YourCamerasActivity.class).setup().get();
        await(() -> CameraCache.sharedInstance().getCameraCount() == 4);
    }

    @Test
    public void boolAndEnumSettingsReachTheServerAndShow() {
        CameraSettingsActivity settings = cameraSettings("Front Door");
        // The status light's check box starts checked; one tap on its row turns it off on the
        // server.
        CheckBox statusLight = settingRow(settings, "statusLight").findViewById(R.id.setting_value_checkbox);
        assertTrue(statusLight.isChecked());
        settingRow(settings, "statusLight").performClick();
        await(() -> "false".equals(serverState("statusLight")));
        assertFalse(statusLight.isChecked());

        assertEquals("Continuous", text(settingRow(settings, "uploadMode").findViewById(R.id.setting_value_text_view)));
        settingRow(settings, "uploadMode").performClick();
        EnumSettingActivity choices = open(EnumSettingActivity.class);
        ListView values = choices.findViewById(R.id.enum_values_list_view);
        // The first choice in the list is stored on the server as "0" and shown as Off.
        values.performItemClick(values.getChildAt(0), 0, 0);
        // Hands the chooser's result back to the settings screen, as Android would on finishing
        // it.
        shadowOf(settings).receiveResult(choices.getIntent(), shadowOf(choices).getResultCode(), shadowOf(choices).getResultIntent());
        await(() -> "0".equals(serverState("uploadMode")));
        assertEquals("Off", text(settingRow(settings, "uploadMode").findViewById(R.id.setting_value_text_view)));
    }

    @Test
    public void renameShowsOnCameraSettingsAndYourCamerasAndReachesTheServer() {
        CameraSettingsActivity settings = cameraSettings("Front Door");
        settingRow(settings, "cameraName").performClick();
        CameraNameActivity rename = open(CameraNameActivity.class);
        EditText name = rename.findViewById(R.id.camera_name_edit_text);
        name.setText("Porch");
        // Enter, pressed and released, submits the name and finishes the screen.
        name.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        name.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        await(rename::isFinishing);

        await(() -> texts(settingRow(settings, "cameraName")).contains("Porch"));
        await(() -> texts(yourCameras.findViewById(R.id.your_cameras_list_view)).contains("Porch"));
        // Read from the server, not from the app's cache.
        assertTrue(serverCameras().contains("Porch"));
    }

    @Test
    public void deleteAsksAndOnConfirmRemovesTheCameraFromServerAndLists() {
        SelectCameraActivity select = selectCamera();
        ListView list = select.findViewById(R.id.select_camera_list_view);
        swipeAndDelete(list, "Garage");
        // The neutral button dismisses the dialog without deleting, so Garage stays in the list
        // and on the server.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        await(() -> texts(list).contains("Garage"));
        assertTrue(serverCameras().contains("Garage"));

        swipeAndDelete(list, "Garage");
        assertEquals("Delete Garage?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // Only the positive button deletes.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> !texts(list).contains("Garage") && !serverCameras().contains("Garage"));
        await(() -> !texts(yourCameras.findViewById(R.id.your_cameras_list_view)).contains("Garage"));
    }

    /** Account → Cameras → SelectCamera. */
    private SelectCameraActivity selectCamera() {
        // Built directly; tapping its Cameras row starts SelectCameraActivity.
        Robolectric.buildActivity(AccountSettingsActivity.class).setup().get().findViewById(R.id.camera_setting_layout).performClick();
        SelectCameraActivity select = open(SelectCameraActivity.class);
        // Waits for all four cameras to be laid out as rows.
        await(() -> ((ListView) select.findViewById(R.id.select_camera_list_view)).getChildCount() == 4);
        return select;
    }

    /** SelectCamera → tap the camera → its settings, once they have loaded. */
    private CameraSettingsActivity cameraSettings(String cameraName) {
        ListView list = selectCamera().findViewById(R.id.select_camera_list_view);
        View row = rowWithText(list, cameraName);
        list.performItemClick(row, list.indexOfChild(row), 0);
        CameraSettingsActivity settings = open(CameraSettingsActivity.class);
        // Waits until the five setting rows are laid out.
        await(() -> ((ListView) settings.findViewById(R.id.camera_settings_list_view)).getChildCount() == 5);
        return settings;
    }

    private static View rowWithText(ListView list, String text) {
        // Only laid-out child rows are searched, and the first row whose texts contain the text
        // wins.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError(text + " not in " + texts(list));
    }

    /** Swipes the row to the left, which shows its Delete button, and taps that. */
    private static void swipeAndDelete(ListView list, String cameraName) {
        ViewGroup row = (ViewGroup) rowWithText(list, cameraName);
        float y = row.getTop() + row.getHeight() / 2f;
        long time = SystemClock.uptimeMillis();
        // Three events 50 ms apart: down near the right edge, a move 50 px left, then up near the
        // left edge.
        float[] xs = {row.getWidth() - 10, row.getWidth() - 60, 10};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < 3; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 50, actions[i], xs[i], y, 0));
        }
        // The row's second child holds the Delete button as its first child.
        View deleteButton = ((ViewGroup) row.getChildAt(1)).getChildAt(0);
        // A translation of 0 means the button container has slid fully into view.
        assertEquals(0f, row.getChildAt(1).getTranslationX(), 0f);
        deleteButton.performClick();
    }

    private static InterchangableSettingItem settingRow(Activity settings, String identifier) {
        ListView list = settings.findViewById(R.id.camera_settings_list_view);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Every child of this list is expected to be an InterchangableSettingItem; any other
            // child would throw ClassCastException.
            InterchangableSettingItem row = (InterchangableSettingItem) list.getChildAt(i);
            if (row.getSetting().identifier.equals(identifier)) {
                return row;
            }
        }
        throw new AssertionError("no row " + identifier);
    }

    /** The screen that the last one started, built as Android would. */
    private static <T extends Activity> T open(Class<T> screen) {
        // Takes the next started intent off Robolectric's queue, so each call gets a newer one.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // Built from that intent so the screen gets the extras its predecessor put in.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private String serverState(String identifier) {
        // Always reads CAM0001's settings.
        GetCameraSettingsResponse response = ok(cb -> client.getCameraSettings("CAM0001", cb));
        for (VueSetting setting : response.data.cameraSettings) {
            if (setting.identifier.equals(identifier)) {
                return setting.state;
            }
        }
        // Null when the camera has no setting with that identifier.
        return null;
    }

    private String serverCameras() {
        GetCamerasResponse response = ok(cb -> client.getCameras(cb));
        StringBuilder names = new StringBuilder();
        for (VueCamera camera : response.data.cameras) {
            // Each name ends with '|', so a contains check finds a name without matching across
            // two names.
            names.append(camera.name).append('|');
        }
        return names.toString();
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /** The texts shown under a view, joined. */
    private static String texts(View view) {
        // Hidden views contribute nothing, so a swiped-away or hidden row doesn't count.
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            // Each text ends with '|', as in serverCameras, so contains checks stay within one
            // text.
            return text(view) + "|";
        }
        StringBuilder texts = new StringBuilder();
        // Other views are walked child by child. A view that is neither a TextView nor a ViewGroup
        // gives an empty string.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts.toString();
    }
}
