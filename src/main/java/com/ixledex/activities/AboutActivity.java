/*
 * Shows an about screen in which the toolbar back button and five tappable views each start one
 * action: open the store listing, share the app, draft a feedback email, open the licenses screen
 * or open the privacy policy page. onCreate inflates the layout before setupViews looks up the
 * views and attaches a click listener to each one, so the private helpers run only from those
 * clicks. The share, feedback and policy actions show a short toast when no app can take the
 * intent.
 */
package com.ixledex.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.ixledex.R;

/**
 * Holds no state of its own, and every action leaves the screen through an Intent.
 */
public class AboutActivity extends AppCompatActivity {

    /*
    @ids
    R.id.rateAppBtn
    R.id.shareAppBtn
    R.id.feedBackAndSuggestionsBtn
    R.id.licensesTV
    R.id.privacyPolicyTV
     */
    private void setupViews() {
        Toolbar toolbar = findViewById(R.id.toolbarAbout);
        // Clearing the toolbar's default content insets lets the custom back button sit flush with
        // the edge instead of being pushed inward.
        toolbar.setContentInsetsAbsolute(0, 0);
        setSupportActionBar(toolbar);
        // The back button is looked up inside the toolbar, and it behaves like the system back
        // key.
        toolbar.findViewById(R.id.aboutBackBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        findViewById(R.id.rateAppBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rateApp();
            }
        });
        findViewById(R.id.shareAppBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Any exception is caught here, including ActivityNotFoundException when no
                    // app handles the send intent.
                    shareApp();
                } catch (Exception e) {
                    Toast.makeText(AboutActivity.this, "No app found to share", Toast.LENGTH_SHORT).show();
                }
            }
        });
        findViewById(R.id.feedBackAndSuggestionsBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Because the subject is non-null, sendEmail also appends an empty body
                    // parameter for this empty string.
                    sendEmail("feedback@mail.example", "Ragdu - App Switcher", "");

                } catch (Exception e) {
                    Toast.makeText(AboutActivity.this, "No app found for email", Toast.LENGTH_SHORT).show();
                }
            }
        });
        findViewById(R.id.licensesTV).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(AboutActivity.this, LicenseWebViewActivity.class));
            }
        });
        findViewById(R.id.privacyPolicyTV).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPrivacyPolicy();
            }
        });
    }

    private void rateApp() {
        String packageName = getPackageName();
        try {
            // The store app's URI is tried first. If no activity can open it, the same details
            // page is opened over https, usually in a browser.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (android.content.ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, including the toolbar home item, closes the screen, while super still
        // supplies the return value.
        finish();
        return super.onOptionsItemSelected(item);
    }

    private void openPrivacyPolicy() {
        try {
            Intent openLink = new Intent(Intent.ACTION_VIEW, Uri.parse("http://policy.example/privacy_policy.html"));
            startActivity(openLink);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "Couldn't find any app that can open this link.", Toast.LENGTH_SHORT).show();
        }
    }

    private void shareApp() {
        Intent i = new Intent();
        i.setAction(Intent.ACTION_SEND);
        // The share text embeds the store page built from getPackageName(), so it follows whatever
        // id the app is installed under.
        i.putExtra(Intent.EXTRA_TEXT, "Ragdu" + " :- Ultimate Instant App Switcher. Just tap and switch.\nDownload Free : https://play.google.com/store/apps/details?id=" + getPackageName());
        i.setType("text/plain");
        startActivity(i);
    }

    public void sendEmail(String toEmail, String subject, String body) {
        // The address and body are passed through Uri.encode, but the subject is appended as
        // given. The body is only added when a subject exists. ACTION_SENDTO with a mailto: URI
        // limits the choice to email apps, and a missing handler throws to the caller.
        StringBuilder uri = new StringBuilder("mailto:" + Uri.encode(toEmail));
        if (subject != null) {
            uri.append("?subject=").append(subject);
            if (body != null) {
                uri.append("&body=").append(Uri.encode(body));
            }
        }
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(uri.toString()));
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout has to be inflated before setupViews, because findViewById returns null until
        // it is.
        setContentView(R.layout.activity_about);
        setupViews();
    }
}
