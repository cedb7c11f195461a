package com.cydenia.vue;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydenia.vuesdk.CloudServerRule;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;

/** Test helper: follows the app from screen to screen as Android starts them, and reads its alerts and text. */
public class Screens {

    /** Waits until the app starts the next screen, which must be a {@code type}, and returns its intent. */
    public static Intent started(Class<? extends Activity> type) {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Intent intent;
        // An intent with no component is taken and dropped, so it never reaches the check below.
        do {
            CloudServerRule.await(() -> app.peekNextStartedActivity() != null);
            intent = app.getNextStartedActivity();
        } while (intent.getComponent() == null); // the system's permission request
        // Compares exact class names, so a subclass of type fails.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Brings up the next screen that the app starts, which must be a {@code type}. */
    public static <T extends Activity> T next(Class<T> type) {
        // setup takes the activity through create, start, resume and visible, as a launch would.
        return Robolectric.buildActivity(type, started(type)).setup().get();
    }

    /** Waits for the app's alert and returns its title and message, one a line. */
    public static String alert() {
        // An alert already read still counts as the latest, so a second call returns it again
        // unless a newer one is shown.
        CloudServerRule.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog alert = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        return alert.getTitle() + "\n" + alert.getMessage();
    }

    /** The text of the shown TextViews, Buttons and EditTexts (their hint when empty), one a line. */
    public static String text(View view) {
        // isShown also checks the ancestors, so a hidden parent leaves out its whole subtree.
        if (!view.isShown()) {
            return "";
        }
        // Buttons and EditTexts are TextViews and end here; their children are not read.
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            CharSequence text = textView.getText().length() > 0 ? textView.getText() : textView.getHint();
            // A null or empty hint adds no blank line.
            return text != null && text.length() > 0 ? text + "\n" : "";
        }
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                text.append(text(((ViewGroup) view).getChildAt(i)));
            }
        }
        return text.toString();
    }
}
