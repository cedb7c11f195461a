/*
 * Exercises VueClient's account calls against the local server: sign in and out, refresh,
 * verification, password reset, push tokens and log hygiene. Each test gets a new server and
 * client. ok and error block by idling the main looper until the callback fires. Mailed codes are
 * taken from the server's outbox.
 */
package com.cydenia.vuesdk;

import static com.cydenia.vuesdk.CloudServerRule.PASSWORD;
import static com.cydenia.vuesdk.CloudServerRule.USER;
import static com.cydenia.vuesdk.CloudServerRule.error;
import static com.cydenia.vuesdk.CloudServerRule.ok;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.cydenia.vuesdk.model.response.AuthenticationResponse;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

/** Accounts, sessions and push tokens through VueClient against the cloud server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class VueClientAccountTest {

    @Rule
    public CloudServerRule cloud = new CloudServerRule();

    private VueClient client;

    @Before
    public void setUp() {
        client = cloud.client();
    }

    private String codeFromMailTo(String user) {
        // reduce keeps the later element, so this is the most recent mail to that user; get()
        // throws if there is none.
        String link = cloud.server.outbox().stream().filter(m -> m.to.equals(user)).reduce((a, b) -> b).get().link;
        // For a link ending in /{user}/{code}, the second-to-last segment must be the user, and
        // the last segment is returned as the code.
        String[] parts = link.split("/");
        assertEquals(user, parts[parts.length - 2]);
        return parts[parts.length - 1];
    }

    @Test
    public void signInAndOutAndRefuseWrongPasswordOrToken() {
        assertEquals("Invalid user name or password", error(cb -> client.signIn(USER, "wrong", cb)));
        // A refused sign-in must leave the client unauthenticated.
        assertFalse(client.hasAuthenticated());

        AuthenticationResponse response = ok(cb -> client.signIn(USER, PASSWORD, cb));
        assertTrue(response.data.verified);
        String token = client.getAccessToken();
        assertEquals(response.data.access_token, token);
        ok(cb -> client.getCameras(cb));

        ok(cb -> client.signOut(cb));
        assertFalse(client.hasAuthenticated());
        // Putting the old token back shows signOut revoked it on the server, not only in the
        // client.
        client.setAuthenticationToken(token);
        assertEquals("Invalid access token", error(cb -> client.getCameras(cb)));
    }

    @Test
    public void autoAuthenticateWithTheRefreshToken() {
        ok(cb -> client.signIn(USER, PASSWORD, cb));
        String token = client.getAccessToken();

        // The refresh token buys a new access token, and the new one must work for camera calls.
        ok(cb -> client.autoAuthenticate(cb));
        assertNotEquals(token, client.getAccessToken());
        ok(cb -> client.getCameras(cb));

        client.setAuthenticationToken("no-refresh-token");
        assertEquals("Invalid refresh token", error(cb -> client.autoAuthenticate(cb)));
    }

    @Test
    public void createdUserVerifiesWithTheMailedCode() {
        ok(cb -> client.createUser("new@example.com", "secret12", cb));
        // A second account with the same address is refused.
        assertTrue(error(cb -> client.createUser("new@example.com", "other123", cb)).contains("already exists"));
        AuthenticationResponse unverified = ok(cb -> client.signIn("new@example.com", "secret12", cb));
        // An unverified account can still sign in, but it reports verified as false.
        assertFalse(unverified.data.verified);

        String code = codeFromMailTo("new@example.com");
        // Appending a digit gives a code that never equals the mailed one.
        assertEquals("Invalid verification code", error(cb -> client.verifiyUser("new@example.com", code + "0", cb)));
        ok(cb -> client.verifiyUser("new@example.com", code, cb));
        AuthenticationResponse verified = ok(cb -> client.signIn("new@example.com", "secret12", cb));
        assertTrue(verified.data.verified);
    }

    @Test
    public void passwordChangesWithTheMailedResetCode() {
        ok(cb -> client.requestPasswordChange(USER, cb));
        // This test sends only one mail, so the first mail in the outbox is the reset mail.
        assertTrue(cloud.server.outbox().get(0).link.contains("/verifyPasswordChange/"));
        String code = codeFromMailTo(USER);

        assertEquals("Invalid verification code", error(cb -> client.changePassword(USER, code + "0", "newpass1", cb)));
        ok(cb -> client.changePassword(USER, code, "newpass1", cb));
        // Once the password is changed, the old one must be refused.
        error(cb -> client.signIn(USER, PASSWORD, cb));
        ok(cb -> client.signIn(USER, "newpass1", cb));
    }

    @Test
    public void notificationTokenIsKeptAndCleared() {
        ok(cb -> client.signIn(USER, PASSWORD, cb));
        ok(cb -> client.setNotificationToken("push-token-1", cb));
        // The server keeps push tokens per user, and clearing them leaves an empty list.
        assertEquals(List.of("push-token-1"), cloud.server.pushTokens(USER));

        ok(cb -> client.clearNotificationTokens(cb));
        assertEquals(List.of(), cloud.server.pushTokens(USER));
    }

    @Test
    public void tokensStayOutOfTheLog() {
        ok(cb -> client.signIn(USER, PASSWORD, cb));
        String access = client.getAccessToken();
        String refresh = client.getRefreshToken();
        ok(cb -> client.autoAuthenticate(cb));
        // Scans every log line Robolectric captured, including those from the refresh;
        // String.valueOf keeps a null message from throwing.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            for (String token : List.of(access, refresh, client.getAccessToken(), client.getRefreshToken())) {
                assertFalse(item.msg, String.valueOf(item.msg).contains(token));
            }
        }
    }
}
