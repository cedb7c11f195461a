// Stands in for android.support.v4.app.Fragment: the framework Fragment, whose lifecycle the activity's FragmentManager drives.
package android.support.v4.app;

public class Fragment extends android.app.Fragment {
}
