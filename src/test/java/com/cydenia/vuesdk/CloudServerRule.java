package com.cydenia.vuesdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.cydenia.vuesdk.callbacks.VueCallback;
import com.cydenia.vuesdk.model.response.VueErrorResponse;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import cloud.CloudServer;

/**
 * Test helper: {@code @Rule public CloudServerRule cloud = new CloudServerRule();} starts the cloud server
 * stand-in with its seed on a free loopback port before each test and stops it after; {@code hostPort()} is
 * the value for the app's debug_server setting, {@code server} gives the outbox; {@code await} idles the
 * main looper until a condition holds; {@code client()}, {@code ok} and {@code error} drive VueClient.
 */
public class CloudServerRule extends ExternalResource {

    public static final String USER = "demo@example.com";
    public static final String PASSWORD = "demo1234";

    public CloudServer server;

    @Override
    protected void before() throws Throwable {
        // This relative path resolves against the JVM's working directory, so the tests have to
        // run from the module root.
        server = new CloudServer(new File("stubs/server/cloud/seed.json"));
        // Port 0 lets the OS pick a free port; hostPort() then reports the one it chose.
        server.start(0);
    }

    @Override
    protected void after() {
        // Stopping after each test means that no test sees accounts, mail or tokens left by
        // another.
        server.stop();
    }

    public String hostPort() {
        return server.hostPort();
    }

    /** Initialises the SDK as the Application does and points VueClient at the server as sign-in does. */
    public VueClient client() {
        VueSDK.initialize(RuntimeEnvironment.getApplication());
        VueClient client = VueClient.sharedInstance();
        String[] host = hostPort().split(":");
        client.initialize(host[0], Integer.parseInt(host[1]), null, "https://" + hostPort(), "vue-android", "", null);
        return client;
    }

    /** Idles the main looper (where loopj and the SDK call back) until done, for at most 20 s. */
    public static void await(BooleanSupplier done) {
        // The condition is checked before each round, so one that already holds returns at once;
        // 2000 rounds with 10 ms sleeps bound the wait at about 20 s.
        for (int i = 0; i < 2000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // The sleep gives the HTTP threads time to deliver their results to the looper
                // between idles.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interruption fails the test instead of being swallowed.
                throw new AssertionError(e);
            }
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Runs an SDK call and returns its response; the test fails if the call fails. */
    @SuppressWarnings("unchecked")
    public static <T> T ok(Consumer<VueCallback> call) {
        Object[] result = run(call);
        if (result[1] != null) {
            throw new AssertionError("call failed: " + ((VueErrorResponse) result[1]).errorMessage);
        }
        return (T) result[0];
    }

    /** Runs an SDK call that must fail and returns its error message. */
    public static String error(Consumer<VueCallback> call) {
        Object[] result = run(call);
        assertTrue("call succeeded", result[1] != null);
        return ((VueErrorResponse) result[1]).errorMessage;
    }

    private static Object[] run(Consumer<VueCallback> call) {
        // Slot 0 holds the response, slot 1 the error and slot 2 a done flag, which is needed
        // because a successful response may itself be null.
        Object[] result = new Object[3];
        call.accept(new VueCallback<Object>() {
            @Override
            protected void onSuccessAction(Object response) {
                result[0] = response;
                result[2] = true;
            }

            @Override
            protected void onFailedAction(VueErrorResponse errorResponse) {
                // A null error is replaced, so a non-null slot 1 always marks a failure.
                result[1] = errorResponse != null ? errorResponse : new VueErrorResponse(VueSDKConstants.VueErrorType.Other, null);
                result[2] = true;
            }
        });
        await(() -> result[2] != null);
        return result;
    }
}
