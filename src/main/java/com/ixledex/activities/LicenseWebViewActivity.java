/*
 * Shows the bundled license.html asset in a WebView under a "Licenses" action bar with an up arrow
 * that returns to the previous screen.
 */
package com.ixledex.activities;

import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;

import com.ixledex.R;
import androidx.appcompat.app.AppCompatActivity;

public class LicenseWebViewActivity extends AppCompatActivity {

    private WebView webView;

    private void setupWebView() {
        getSupportActionBar().setTitle("Licenses");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        webView = findViewById(R.id.licenseWebView);
        // JavaScript is turned on before loading the asset page.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl("file:///android_asset/license.html");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.license_webview);
        setupWebView();
    }

    /**
     * Every menu item, including the up arrow, runs onBackPressed first, which leaves this screen.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        onBackPressed();
        return super.onOptionsItemSelected(item);
    }
}
