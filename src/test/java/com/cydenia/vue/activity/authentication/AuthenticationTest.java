/*
 * Drives the account-creation, sign-in and password-reset screens under Robolectric against the
 * server that CloudServerRule provides, then checks what the screens show and what the server
 * records. Each test builds a screen, fills its email and password fields through type, clicks a
 * button, and reads the outcome through Screens: the alert's title and message, the next activity
 * started, or the mails in the server's outbox. The before-method runs ahead of every test body,
 * so each screen a test builds already has the rule's address in the shared settings.
 */
package com.cydenia.vue.activity.authentication;

import static com.cydenia.vuesdk.CloudServerRule.PASSWORD;
import static com.cydenia.vuesdk.CloudServerRule.USER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.EditText;

import com.cydenia.vue.R;
import com.cydenia.vue.Screens;
import com.cydenia.vue.activity.authentication.create.CreateAccountActivity;
import com.cydenia.vue.activity.authentication.passwordreset.ForgotPasswordActivity;
import com.cydenia.vue.activity.authentication.signin.SignInActivity;
import com.cydenia.vue.activity.cameras.YourCamerasActivity;
import com.cydenia.vue.util.SettingsUtil;
import com.cydenia.vuesdk.CloudServerRule;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Creating an account, signing in and asking for a new password, on the app's screens. */
@RunWith(RobolectricTestRunner.class)
public class AuthenticationTest {

    /**
     * JUnit makes a new test instance for every test, so each test gets its own rule instance.
     */
    @Rule
    public CloudServerRule cloud = new CloudServerRule();

    @Before
    public void pointAtServer() {
        // This goes into the shared settings object before any screen is built. The assertions on
        // cloud.server only hold if the screens' requests reach this host and port.
        SettingsUtil.sharedInstance().setDebugServer(cloud.hostPort());
    }

    /**
     * Both screens use the same two field ids. setText replaces earlier text, so the creation test
     * can call this three times on one screen, each time overwriting the last attempt.
     */
    private static void type(Activity screen, String email, String password) {
        ((EditText) screen.findViewById(R.id.email_edit_text)).setText(email);
        ((EditText) screen.findViewById(R.id.password_edit_text)).setText(password);
    }

    @Test
    public void createAccountThenOnToSignInWithItOrShowTheServersRefusal() {
        CreateAccountActivity create = Robolectric.buildActivity(CreateAccountActivity.class).setup().get();
        type(create, "new@example.com", "");
        // An email with an empty password leaves the create button disabled.
        assertFalse(create.findViewById(R.id.create_account_button).isEnabled());

        // The expected alert says USER already exists on the server, so creating it again is
        // refused. The title and message come back as one string on two lines.
        type(create, USER, "secret12");
        create.findViewById(R.id.create_account_button).performClick();
        assertEquals("Registration Failed\nA user named " + USER + " already exists", Screens.alert());

        // The screen is reused after the refusal: a new email with a password enables the button
        // again, and this time the click moves on to SignInActivity.
        type(create, "new@example.com", "secret12");
        assertTrue(create.findViewById(R.id.create_account_button).isEnabled());
        create.findViewById(R.id.create_account_button).performClick();
        SignInActivity signIn = Screens.next(SignInActivity.class);
        // The sign-in screen arrives with the new account's email and password already filled in.
        // Each field's text is expected to end with a newline.
        assertEquals("new@example.com\nsecret12\n", Screens.text(signIn.findViewById(R.id.email_edit_text))
                + Screens.text(signIn.findViewById(R.id.password_edit_text)));
        // Creating the account sends a mail, and the first one in the outbox is addressed to the
        // new email.
        assertEquals("new@example.com", cloud.server.outbox().get(0).to);
    }

    @Test
    public void signInOpensYourCamerasAndAWrongPasswordShowsTheError() {
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
        // A wrong password for the known user gets the server's refusal shown as an alert, and the
        // screen stays put.
        type(signIn, USER, "wrong");
        signIn.findViewById(R.id.sign_in_button).performClick();
        assertEquals("Sign In Failed\nInvalid user name or password", Screens.alert());

        // PASSWORD is the rule's valid password for USER. With it, the click starts
        // YourCamerasActivity and the shared settings record a signed-in user.
        type(signIn, USER, PASSWORD);
        signIn.findViewById(R.id.sign_in_button).performClick();
        Screens.started(YourCamerasActivity.class);
        assertTrue(SettingsUtil.sharedInstance().hasUserAuthenticated());
    }

    @Test
    public void forgotPasswordMailsTheResetLink() {
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
        // The forgot-password link starts ForgotPasswordActivity. Screens.next hands back that
        // screen as an activity the test can work with.
        signIn.findViewById(R.id.forgot_password_text_view).performClick();
        ForgotPasswordActivity forgot = Screens.next(ForgotPasswordActivity.class);
        ((EditText) forgot.findViewById(R.id.email_edit_text)).setText(USER);
        forgot.findViewById(R.id.send_button).performClick();
        assertEquals("E-mail Sent\nCheck your e-mail for a link to reset your password.", Screens.alert());
        // The reset mail goes to the address typed into the form.
        assertEquals(USER, cloud.server.outbox().get(0).to);

        // The screen finishes only once its alert is dismissed. Idling the main looper runs the
        // work that dismiss posts; without it, isFinishing would still be false.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(forgot.isFinishing());
    }
}
