/*
 * The launcher activity: loads the bundled web page into the layout's WebView and lays the
 * intro-video splash over the whole screen until the page has loaded.
 */
package com.obnerio.academy;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class MainActivity extends Activity {
    private PersonaSplashOverlayView splashOverlay;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        WebView webView = (WebView) ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);

        splashOverlay = new PersonaSplashOverlayView(this);
        addContentView(splashOverlay, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                splashOverlay.notifyWebReady();
            }
        });
        webView.loadUrl("file:///android_asset/index.html");
    }

    @Override
    protected void onDestroy() {
        splashOverlay.destroyNow();
        super.onDestroy();
    }
}
