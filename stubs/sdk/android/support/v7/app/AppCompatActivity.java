// Stand-in for android.support.v7.app.AppCompatActivity (Android support library appcompat-v7).
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;

/**
 * No getSupportActionBar or other AppCompat members here, unlike appcompat.
 */
public class AppCompatActivity extends FragmentActivity {
}
