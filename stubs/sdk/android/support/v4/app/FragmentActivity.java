// Stand-in for android.support.v4.app.FragmentActivity (Android support library v4).
package android.support.v4.app;

import android.app.Activity;
import android.app.FragmentManager;

public class FragmentActivity extends Activity {

    /**
     * Support fragments are platform fragments here, so the platform manager serves them.
     */
    public FragmentManager getSupportFragmentManager() {
        return getFragmentManager();
    }
}
