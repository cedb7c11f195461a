// Stands in for android.support.v7.app.AppCompatActivity: the framework Activity with the support getters; needs a framework theme with an action bar.
package android.support.v7.app;

import android.app.Activity;
import android.support.v4.app.FragmentManager;

public class AppCompatActivity extends Activity {

    public FragmentManager getSupportFragmentManager() {
        // A new wrapper on every call, unlike the support class.
        return new FragmentManager(getFragmentManager());
    }

    public ActionBar getSupportActionBar() {
        android.app.ActionBar actionBar = getActionBar();
        return actionBar != null ? new ActionBar(actionBar) : null;
    }
}
