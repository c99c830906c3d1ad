// Stand-in for android.support.v4.app.FragmentManager (Android support library v4).
package android.support.v4.app;

import android.app.FragmentTransaction;

/**
 * Support fragments are platform fragments here, so this hands out the activity's platform
 * transactions.
 */
public class FragmentManager {

    private final android.app.FragmentManager fm;

    FragmentManager(android.app.FragmentManager fm) {
        this.fm = fm;
    }

    public FragmentTransaction beginTransaction() {
        return fm.beginTransaction();
    }

    public Fragment findFragmentByTag(String tag) {
        // A platform fragment from outside this package fails this cast; the library's manager
        // holds only its own fragments.
        return (Fragment) fm.findFragmentByTag(tag);
    }
}
