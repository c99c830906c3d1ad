/*
 * Shows a bundled help page from the app's assets in a WebView with built-in zoom controls, zooms
 * it out three steps once it has loaded, and closes on the back button.
 */
package cn.garnemex.lss.aty;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import cn.garnemex.lss.custom.R;

public class HelpActivity extends AppCompatActivity {

    private TextView tvTitle;
    private WebView webview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aty_help);
        tvTitle = (TextView) findViewById(R.id.tv_title);
        tvTitle.setText("帮助中心");
        webview = (WebView) findViewById(R.id.wv);
        WebSettings settings = webview.getSettings();
        // Built-in zoom controls let the user zoom back in after the automatic zoom-out applied
        // below.
        settings.setBuiltInZoomControls(true);
        webview.loadUrl("file:///android_asset/help_center.html");
        webview.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Each zoomOut call moves one step; three calls shrink the page three steps, and
                // a call at the minimum zoom does nothing.
                webview.zoomOut();
                webview.zoomOut();
                webview.zoomOut();
            }
        });
    }

    /**
     * Public with a single View parameter, the signature a layout's onClick attribute needs; it
     * only closes the screen.
     */
    public void onBackButtonClick(View v) {
        finish();
    }
}
