// Stand-in for android.support.v4.app.FragmentActivity (Android support library v4).
package android.support.v4.app;

import android.app.Activity;

public class FragmentActivity extends Activity {

    private FragmentManager supportFragmentManager;

    /**
     * Support fragments are platform fragments here, so the platform manager serves them.
     */
    public FragmentManager getSupportFragmentManager() {
        if (supportFragmentManager == null) {
            supportFragmentManager = new FragmentManager(getFragmentManager());
        }
        return supportFragmentManager;
    }
}
