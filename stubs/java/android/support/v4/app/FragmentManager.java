// Stands in for android.support.v4.app.FragmentManager: a thin wrapper of the activity's framework FragmentManager.
package android.support.v4.app;

public class FragmentManager {

    private final android.app.FragmentManager mFragmentManager;

    public FragmentManager(android.app.FragmentManager fragmentManager) {
        mFragmentManager = fragmentManager;
    }

    public FragmentTransaction beginTransaction() {
        return new FragmentTransaction(mFragmentManager.beginTransaction());
    }
}
