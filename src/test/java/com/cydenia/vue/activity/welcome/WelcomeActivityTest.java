/*
 * Drives the app's entry screen under Robolectric against the local server that CloudServerRule
 * runs for each test. Each test resolves an intent through the manifest and builds
 * WelcomeActivity. It then advances the main looper past the splash delay and checks which screen
 * was started. The launcher test checks the first-run route and the later signed-before route. The
 * link tests need the server's outbox to already hold a mail, so their SDK call must come before
 * openMailedLink.
 */
package com.cydenia.vue.activity.welcome;

import static com.cydenia.vuesdk.CloudServerRule.USER;
import static com.cydenia.vuesdk.CloudServerRule.ok;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.EditText;

import com.cydenia.vue.R;
import com.cydenia.vue.Screens;
import com.cydenia.vue.activity.authentication.create.CreateAccountActivity;
import com.cydenia.vue.activity.authentication.passwordreset.ResetPasswordActivity;
import com.cydenia.vue.activity.authentication.signin.SignInActivity;
import com.cydenia.vue.activity.cameras.YourCamerasActivity;
import com.cydenia.vue.pushnotifications.VueGCMRegisterService;
import com.cydenia.vue.util.SettingsUtil;
import com.cydenia.vuesdk.CloudServerRule;
import com.cydenia.vuesdk.VueClient;
import com.cydenia.vuesdk.VueSDK;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

/** The app's start from the launcher and from the e-mail links, through the splash screen. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

    @Rule
    public CloudServerRule cloud = new CloudServerRule();

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void pointAtServer() {
        // Each test gets a new server, so the debug server setting is set again before every
        // launch.
        SettingsUtil.sharedInstance().setDebugServer(cloud.hostPort());
    }

    /** Opens the screen that the manifest gives the intent, which must be Welcome, and lets the splash pass. */
    private void launch(Intent intent) {
        // Fails at once if the manifest sends this intent to another activity, rather than failing
        // later on a missing screen.
        assertEquals(WelcomeActivity.class.getName(), app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        // setup() takes the activity through create, start, resume and visible, so any splash work
        // it posts is now queued on the main looper.
        Robolectric.buildActivity(WelcomeActivity.class, intent).setup();
        // The main looper is paused, so nothing posted runs until it is idled; 3 s of virtual time
        // lets the splash's delayed step fire, provided its delay is no longer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    @Test
    public void freshInstallOpensCreateAccountAndFetchesThePushTokenThenSignIn() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        launch(launcher);
        // Robolectric only records service starts, so the test takes the queued start and runs the
        // service itself, synchronously, with handleIntent.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(VueGCMRegisterService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildIntentService(VueGCMRegisterService.class, service).create().handleIntent();
        assertFalse(TextUtils.isEmpty(SettingsUtil.sharedInstance().getPushToken()));
        Screens.started(CreateAccountActivity.class);

        // Marks the device as signed in before, which moves the second launch from Create Account
        // to Sign In.
        SettingsUtil.sharedInstance().userHasAuthenticated();
        launch(launcher);
        Screens.started(SignInActivity.class);
    }

    /** The mailed link starts the app afresh (a new SDK client) and leads to sign in alone. */
    private ActivityController<SignInActivity> openMailedLink() {
        VueSDK.initialize(app);
        // Uses the link of the first mail in the outbox; each caller makes exactly one SDK call
        // that sends mail. BROWSABLE matches what a browser adds when it follows a link.
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse(cloud.server.outbox().get(0).link)).addCategory(Intent.CATEGORY_BROWSABLE));
        Intent signIn = Screens.started(SignInActivity.class);
        // Welcome must start only Sign In, so any further screen, such as Reset Password, has to
        // come from SignInActivity once the next line sets it up.
        assertNull(shadowOf(app).peekNextStartedActivity());
        return Robolectric.buildActivity(SignInActivity.class, signIn).setup();
    }

    @Test
    public void verificationLinkVerifiesTheAccount() {
        VueClient client = cloud.client();
        // Creating the account makes the server mail the verification link that openMailedLink
        // follows.
        ok(cb -> client.createUser("new@example.com", "secret12", cb));
        openMailedLink();
        // The expected text is the dialog's title and message joined by a newline.
        assertEquals("Verification\nUser verification succeeded", Screens.alert());
    }

    @Test
    public void resetLinkSetsTheNewPasswordForSignIn() {
        VueClient client = cloud.client();
        // The server mails a reset link for the seed user, and the link route then goes through
        // Sign In to Reset Password.
        ok(cb -> client.requestPasswordChange(USER, cb));
        ActivityController<SignInActivity> signIn = openMailedLink();

        ResetPasswordActivity reset = Screens.next(ResetPasswordActivity.class);
        ((EditText) reset.findViewById(R.id.password_edit_text)).setText("newpass1");
        ((EditText) reset.findViewById(R.id.confirm_password_edit_text)).setText("newpass1");
        reset.findViewById(R.id.reset_password_button).performClick();
        assertEquals("Password Changed\nYour password has been changed.", Screens.alert());
        // Dismiss listeners are delivered through a message on the main looper, so the idle below
        // is needed before the activity can be finishing.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(reset.isFinishing());

        // back on sign in, the saved new credentials are filled in and sign in
        signIn.pause().resume();
        signIn.get().findViewById(R.id.sign_in_button).performClick();
        // Reaching Your Cameras shows that the server accepted the new password.
        Screens.started(YourCamerasActivity.class);
    }
}
