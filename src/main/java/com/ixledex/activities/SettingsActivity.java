/*
 * Settings screen that loads saved values into its controls and writes every change straight back
 * to shared preferences through PrefsHelper, with no separate save step. Three seek bars set
 * vibration length, bubble size and bubble transparency, and each stores both its raw position and
 * a clamped working value. Two check boxes store the boot start and vibration flags. The purchase
 * flag hides the buy and restore buttons and the ad consent entry, and leaves boot start enabled;
 * purchases go to BillerActivity, and the consent entry loads a consent form whose result sets the
 * stored consent status.
 */
package com.ixledex.activities;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.Toolbar;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.ixledex.R;
import com.ixledex.iab.BillerActivity;

import java.net.MalformedURLException;
import java.net.URL;

import app.ads.PrefKeys;
import app.ads.PrefsHelper;

public class SettingsActivity extends AppCompatActivity {

    private CheckBox bootStartCheckBox;
    private CheckBox vibrationCheckBox;
    private Button unlockProButton;
    private Button restorePurchasesButton;
    private AppCompatSeekBar vibrationDurationSeekBar;
    private AppCompatSeekBar bubbleSizeSeekBar;
    private AppCompatSeekBar bubbleTransparencySeekBar;
    private ImageView bubbleSizeImageView;
    private ImageView bubbleTransparencyImageView;
    /**
     * Held in a field so displayConsentForm can show the form once onConsentFormLoaded fires.
     */
    private ConsentForm consentForm;

    /**
     * Seek bar progress is restored before the listeners are attached, so restoring saved values
     * does not fire the listeners and rewrite preferences.
     */
    private void initViews(){
        Toolbar toolbar = findViewById(R.id.toolbarSettings);
        toolbar.setContentInsetsAbsolute(0,0);
        setSupportActionBar(toolbar);

        toolbar.findViewById(R.id.settingsBackBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        bootStartCheckBox = findViewById(R.id.bootStartUpCheckBox);
        vibrationCheckBox = findViewById(R.id.vibrationCheckBox);
        unlockProButton = findViewById(R.id.unlockProBtn);
        restorePurchasesButton = findViewById(R.id.restorePurchasesBtn);
        vibrationDurationSeekBar = findViewById(R.id.vibrationDurationSeekBar);
        bubbleSizeSeekBar = findViewById(R.id.bubbleSizeSeekBar);
        bubbleTransparencySeekBar = findViewById(R.id.bubbleTransparencySeekBar);
        bubbleSizeImageView = findViewById(R.id.bubbleSizeImageView);
        bubbleTransparencyImageView = findViewById(R.id.bubbleTransparencyImageView);

        // Stored sizes are in pixels; with nothing stored the preview defaults to 40 dp converted
        // to pixels.
        int validSize = PrefsHelper.getPrefs(this).getInt(PrefKeys.bubbleSize, (int)PrefKeys.dpToPx(40, SettingsActivity.this));
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(validSize, validSize);
        layoutParams.addRule(RelativeLayout.RIGHT_OF, bubbleSizeSeekBar.getId());
        bubbleSizeImageView.setLayoutParams(layoutParams);

        bubbleSizeSeekBar.setMax(80);
        // Stored position defaults to 40, matching the 40 dp default size.
        bubbleSizeSeekBar.setProgress(PrefsHelper.getPrefs(SettingsActivity.this).getInt(PrefKeys.progress, 40));

        bubbleTransparencySeekBar.setProgress(PrefsHelper.getPrefs(SettingsActivity.this).getInt(PrefKeys.transparency, 40));
        // The preview alpha comes from the stored float, not from the stored position.
        bubbleTransparencyImageView.setAlpha(PrefsHelper.getPrefs(SettingsActivity.this).getFloat(PrefKeys.transparencyValue, 0.50f));

        // Range 0 to 50. Positions below 20 are saved as 20 under vibrationProgress, while
        // vibrationProgressValue keeps the raw position for restoring this bar. Example: position
        // 12 saves 20 and 12; position 35 saves 35 and 35.
        vibrationDurationSeekBar.setMax(50);
        vibrationDurationSeekBar.setProgress(PrefsHelper.getPrefs(SettingsActivity.this).getInt(PrefKeys.vibrationProgressValue, 20));

        vibrationDurationSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (progress < 20){
                    PrefsHelper.getPrefs(SettingsActivity.this).edit().putInt(PrefKeys.vibrationProgress, 20).apply();
                }else{
                    PrefsHelper.getPrefs(SettingsActivity.this).edit().putInt(PrefKeys.vibrationProgress, progress).apply();
                }
                PrefsHelper.getPrefs(SettingsActivity.this).edit().putInt(PrefKeys.vibrationProgressValue, progress).apply();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        bubbleSizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                int limitPx = (int)PrefKeys.dpToPx(30, SettingsActivity.this);
                // Below 30, the preview and the stored bubbleSize use 30 dp, and progress is
                // stored as 20. From 30 up, size is dpToPx(progress) and progress is stored as is.
                if (progress < 30) {
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(limitPx, limitPx);
                    layoutParams.addRule(RelativeLayout.RIGHT_OF, bubbleSizeSeekBar.getId());
                    bubbleSizeImageView.setLayoutParams(layoutParams);
                    bubbleSizeImageView.invalidate();
                    PrefsHelper.getPrefs(SettingsActivity.this).edit()
                            .putInt(PrefKeys.bubbleSize, limitPx)
                            .putInt(PrefKeys.progress, 20)
                            .apply();
                }else{
                    // Example: position 50 saves dpToPx(50) as bubbleSize and 50 as progress, so
                    // the bar reopens at 50; any position below 30 reopens at 20.
                    int validSize = (int)PrefKeys.dpToPx(progress, SettingsActivity.this);
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(validSize, validSize);
                    layoutParams.addRule(RelativeLayout.RIGHT_OF, bubbleSizeSeekBar.getId());
                    bubbleSizeImageView.setLayoutParams(layoutParams);
                    bubbleSizeImageView.invalidate();
                    PrefsHelper.getPrefs(SettingsActivity.this).edit()
                            .putInt(PrefKeys.bubbleSize, validSize)
                            .putInt(PrefKeys.progress, progress)
                            .apply();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Fires once when a drag ends rather than on every progress step.
                Toast.makeText(SettingsActivity.this,
                        "You need to restart Ragdu if running in order to apply this " +
                                "settings.", Toast.LENGTH_SHORT).show();
            }
        });

        // Max 100 lets progress / 100 span the alpha range up to 1.0.
        bubbleTransparencySeekBar.setMax(100);
        bubbleTransparencySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                float value;
                // Alpha is floored at 0.4. Above that it is progress / 100, so 75 gives 0.75. The
                // raw position and the alpha are stored separately.
                if (progress < 40){
                    value = .4f;
                    bubbleTransparencyImageView.setAlpha(.4f);
                }else{
                    value = (float)progress  / 100;
                    bubbleTransparencyImageView.setAlpha(value);
                }
                PrefsHelper.getPrefs(SettingsActivity.this).edit()
                        .putInt(PrefKeys.transparency, progress)
                        .putFloat(PrefKeys.transparencyValue, value)
                        .apply();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                Toast.makeText(SettingsActivity.this,
                        "You need to restart Ragdu if running in order to apply this settings.", Toast.LENGTH_SHORT).show();
            }
        });

        // Hidden whenever the purchase flag is set.
        if (PrefsHelper.getPrefs(this).getBoolean(PrefKeys.purchaseFlag, false)){
            unlockProButton.setVisibility(View.GONE);
            restorePurchasesButton.setVisibility(View.GONE);
        }

        bootStartCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                PrefsHelper.getPrefs(SettingsActivity.this).edit().putBoolean(PrefKeys.bootFlag, isChecked).apply();
            }
        });
        vibrationCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                PrefsHelper.getPrefs(SettingsActivity.this).edit().putBoolean(PrefKeys.vibrationFlag, isChecked).apply();
            }
        });

        unlockProButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showProPopup(unlockProButton);
            }
        });
        restorePurchasesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SettingsActivity.this, BillerActivity.class));
            }
        });

        // The listeners are already attached, so these setChecked calls also write the same values
        // back.
        if (PrefsHelper.getPrefs(this).getBoolean(PrefKeys.bootFlag, false)){
            bootStartCheckBox.setChecked(true);
        }

        // Vibration defaults to on when nothing is stored.
        vibrationCheckBox.setChecked(PrefsHelper.getPrefs(this).getBoolean(PrefKeys.vibrationFlag, true));

        // For unpaid users boot start stays visible but disabled; a stored true still shows as
        // checked.
        if (!PrefsHelper.getPrefs(this).getBoolean(PrefKeys.purchaseFlag, false)){
            bootStartCheckBox.setEnabled(false);
        }

        findViewById(R.id.adsConsentTV).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showConsentForm();
            }
        });

        // The consent entry shows only when isRequestLocationInEeaOrUnknown() is true and the user
        // has not bought pro.
        if (!ConsentInformation.getInstance(this).isRequestLocationInEeaOrUnknown()){
            findViewById(R.id.adsConsentTV).setVisibility(View.GONE);
        }else if (PrefsHelper.getPrefs(this).getBoolean(PrefKeys.purchaseFlag, false)){
            findViewById(R.id.adsConsentTV).setVisibility(View.GONE);
        }
    }

    /**
     * Builds the form with personalized and non-personalized options and starts loading it;
     * showing waits for onConsentFormLoaded. A malformed URL leaves privacyUrl null.
     */
    private void showConsentForm(){
        URL privacyUrl = null;
        try {
            privacyUrl = new URL("http://policy.example/privacy_policy.html");
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        consentForm = new ConsentForm.Builder(this, privacyUrl)
                .withListener(new ConsentFormListener() {
                    @Override
                    public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
                        // The chosen status is saved only when the user did not ask for the
                        // ad-free choice.
                        if (!userPrefersAdFree) {
                            switch (consentStatus) {
                                case PERSONALIZED: setConsentPersonalized();
                                    break;
                                case NON_PERSONALIZED: setConsentNonPersonalized();
                                    break;
                                case UNKNOWN: setConsentUnknown();
                                    break;
                            }
                        }
                    }

                    @Override
                    public void onConsentFormLoaded() {
                        // The toast appears only when no form exists and the screen is still open.
                        if (!displayConsentForm() && !isFinishing()) {
                            Toast.makeText(SettingsActivity.this, "Something went wrong. Try again!", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onConsentFormError(String errorDescription) {
                        Toast.makeText(SettingsActivity.this, "Something went wrong. Try again!", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onConsentFormOpened() {

                    }
                }).withPersonalizedAdsOption().withNonPersonalizedAdsOption().build();
        consentForm.load();
    }

    /**
     * Returns false only when no form was built; it returns true even when the screen is finishing
     * and the form is not shown.
     */
    private boolean displayConsentForm() {
        if (consentForm == null) {
            return false;
        }
        if (!isFinishing()) {
            consentForm.show();
        }
        return true;
    }

    /**
     * Full-screen, focusable popup centred over anchorView. Touching outside or the dismiss button
     * closes it; the unlock button opens BillerActivity and leaves the popup open.
     */
    private void showProPopup(View anchorView){
        final PopupWindow popupWindow = new PopupWindow();
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);

        View popupView = View.inflate(this, R.layout.pro_popup, null);
        popupWindow.setContentView(popupView);
        popupWindow.showAtLocation(anchorView, Gravity.CENTER, 0, 0);

        popupView.findViewById(R.id.unlockProPopupBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SettingsActivity.this, BillerActivity.class));
            }
        });

        popupView.findViewById(R.id.dismissPopupBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity);
        initViews();
    }

    /**
     * Each of these three setters stores one ConsentStatus and is called from the consent form
     * listener.
     */
    private void setConsentUnknown() {
        ConsentInformation.getInstance(this).setConsentStatus(ConsentStatus.UNKNOWN);
    }

    private void setConsentNonPersonalized() {
        ConsentInformation.getInstance(this).setConsentStatus(ConsentStatus.NON_PERSONALIZED);
    }

    private void setConsentPersonalized() {
        ConsentInformation.getInstance(this).setConsentStatus(ConsentStatus.PERSONALIZED);
    }
}
