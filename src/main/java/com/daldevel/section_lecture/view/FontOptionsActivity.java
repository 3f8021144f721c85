/*
 * Lets the user set system screen brightness with a seek bar and choose a reading text size and
 * one of five fonts, both kept through SharedPreferenceUtility. Each font is shown as a sample
 * text view. A size or font change saves the value, then updateTextViews redraws all samples at
 * the saved size: it first resets every sample to plain, then underlines and emphasizes the saved
 * font. Brightness is written to system settings; on Android M and later this needs the
 * write-settings permission, which is requested when the user releases the bar, and the bar is
 * reread on return.
 */
package com.daldevel.section_lecture.view;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.SeekBar;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

import com.daldevel.BaseActivity;
import com.daldevel.R;
import com.daldevel.util.SharedPreferenceUtility;

public class FontOptionsActivity extends BaseActivity {
    /**
     * These keys are the saved font values matched in updateTextViews; a saved value that equals
     * none of them leaves every sample plain.
     */
    public static final String TEXT_FONT_MUSEO_SANS = "museo_sans";
    public static final String TEXT_FONT_HELVETICA = "helvetica";
    public static final String TEXT_FONT_GEORGIA = "georgia";
    public static final String TEXT_FONT_OPEN_SANS = "open_sans";
    public static final String TEXT_FONT_LORA = "lora";
    private SeekBar changeScreenBrightness;
    private AppCompatTextView museoSans, helvetica, georgia, openSans, lora;
    /**
     * Captured once in initData from the layout, before any style is applied, so clearTextView can
     * put each sample back on its original face.
     */
    private Typeface typefaceMuseoSans, typefaceHelvetica, typefaceGeorgia, typefaceOpenSans, typefaceLora;

    /**
     * Tells onActivityResult that the return came from the system write-settings screen.
     */
    private static final int REQUEST_CODE_SETTINGS_PERMISSION = 11;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_font_options);

        initView();
        initData();
    }

    private void initView() {
        changeScreenBrightness = findViewById(R.id.change_screen_brightness);
        museoSans = findViewById(R.id.museo_sans);
        helvetica = findViewById(R.id.helvetica);
        georgia = findViewById(R.id.georgia);
        openSans = findViewById(R.id.open_sans);
        lora = findViewById(R.id.lora);

        museoSans.setOnClickListener(this::onClickFontChange);
        helvetica.setOnClickListener(this::onClickFontChange);
        georgia.setOnClickListener(this::onClickFontChange);
        openSans.setOnClickListener(this::onClickFontChange);
        lora.setOnClickListener(this::onClickFontChange);
    }

    private void initData() {
        // The bar starts at the current system brightness, or 0 when the setting cannot be read.
        changeScreenBrightness.setProgress(Settings.System.getInt(
            getContentResolver(),
            Settings.System.SCREEN_BRIGHTNESS, 0));
        changeScreenBrightness.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Manual mode is written first so the new value is not overridden by automatic
                // brightness. On M and later, a move made without permission changes only the bar,
                // not the screen.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (Settings.System.canWrite(FontOptionsActivity.this)) {
                        Settings.System.putInt(getContentResolver(),
                            Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
                        Settings.System.putInt(getContentResolver(),
                            Settings.System.SCREEN_BRIGHTNESS, i);
                    }
                } else {
                    Settings.System.putInt(getContentResolver(),
                        Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
                    Settings.System.putInt(getContentResolver(),
                        Settings.System.SCREEN_BRIGHTNESS, i);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Checking on release rather than on every progress change opens the settings
                    // screen once per drag, not on each step.
                    if (!Settings.System.canWrite(FontOptionsActivity.this)) {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS,
                            Uri.parse("package:" + getPackageName()));
                        startActivityForResult(intent, REQUEST_CODE_SETTINGS_PERMISSION);
                    }
                }
            }
        });

        typefaceMuseoSans = museoSans.getTypeface();
        typefaceHelvetica = helvetica.getTypeface();
        typefaceGeorgia = georgia.getTypeface();
        typefaceOpenSans = openSans.getTypeface();
        typefaceLora = lora.getTypeface();

        updateTextViews();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_SETTINGS_PERMISSION) {
            // The system value is read again whether or not permission was granted, so the bar
            // drops back to the real brightness if the earlier writes were refused.
            changeScreenBrightness.setProgress(Settings.System.getInt(
                getContentResolver(),
                Settings.System.SCREEN_BRIGHTNESS, 0));
        }
    }

    private void updateTextViews() {
        // Example: a saved size of 20 sets all five samples to 20 sp, so the user compares fonts
        // at the same size.
        int sizeText = SharedPreferenceUtility.getFontOptionTextSize(this);
        museoSans.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeText);
        helvetica.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeText);
        georgia.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeText);
        openSans.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeText);
        lora.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeText);

        // Resetting first removes the underline and bold from the previously chosen sample, so
        // only the current choice is marked.
        clearTextView();

        String textFont = SharedPreferenceUtility.getFontOptionTextFont(this);
        switch (textFont) {
            // Museo Sans, Helvetica and Georgia are emphasized through a text appearance style,
            // while Open Sans and Lora get a bold face on their captured typeface.
            case TEXT_FONT_MUSEO_SANS:
                underlineText(museoSans);
                museoSans.setTextAppearance(this, R.style.TMaxFont_Medium);
                break;
            case TEXT_FONT_HELVETICA:
                underlineText(helvetica);
                helvetica.setTextAppearance(this, R.style.TMaxFont_Heavy);
                break;
            case TEXT_FONT_GEORGIA:
                underlineText(georgia);
                georgia.setTextAppearance(this, R.style.TMaxFont_Medium);
                break;
            case TEXT_FONT_OPEN_SANS:
                underlineText(openSans);
                openSans.setTypeface(typefaceOpenSans, Typeface.BOLD);
                break;
            case TEXT_FONT_LORA:
                underlineText(lora);
                lora.setTypeface(typefaceLora, Typeface.BOLD);
                break;
        }
    }

    private void clearTextView() {
        // Setting a plain String drops any UnderlineSpan that underlineText added earlier.
        museoSans.setText(museoSans.getText().toString());
        helvetica.setText(helvetica.getText().toString());
        georgia.setText(georgia.getText().toString());
        openSans.setText(openSans.getText().toString());
        lora.setText(lora.getText().toString());

        museoSans.setTypeface(typefaceMuseoSans, Typeface.NORMAL);
        helvetica.setTypeface(typefaceHelvetica, Typeface.NORMAL);
        georgia.setTypeface(typefaceGeorgia, Typeface.NORMAL);
        openSans.setTypeface(typefaceOpenSans, Typeface.NORMAL);
        lora.setTypeface(typefaceLora, Typeface.NORMAL);
    }

    private void underlineText(AppCompatTextView view) {
        SpannableString spannableString = new SpannableString(view.getText().toString());
        // The span covers the whole text, from 0 to its length, with no span flags.
        spannableString.setSpan(new UnderlineSpan(), 0, spannableString.length(), 0);
        view.setText(spannableString);
    }

    //listener
    public void onClickBack(View view) {
        finish();
    }

    public void onClickReduceSizeText(View view) {
        // Size stays within 16 to 36 sp. Example: at 17 a tap saves 16 and redraws; at 16 the tap
        // does nothing.
        if (SharedPreferenceUtility.getFontOptionTextSize(this) > 16) {
            SharedPreferenceUtility.setFontOptionTextSize(this, SharedPreferenceUtility.getFontOptionTextSize(this) - 1);
            updateTextViews();
        }
    }

    public void onClickIncreaseSizeText(View view) {
        // Mirrors the lower bound: at 35 a tap saves 36, and at 36 further taps are ignored.
        if (SharedPreferenceUtility.getFontOptionTextSize(this) < 36) {
            SharedPreferenceUtility.setFontOptionTextSize(this, SharedPreferenceUtility.getFontOptionTextSize(this) + 1);
            updateTextViews();
        }
    }

    public void onClickFontChange(View view) {
        // Maps the tapped sample's view id to its font key, saves it and redraws; clicks from
        // other views fall through with no change.
        switch (view.getId()) {
            case R.id.museo_sans:
                SharedPreferenceUtility.setFontOptionTextFont(this, TEXT_FONT_MUSEO_SANS);
                updateTextViews();
                break;
            case R.id.helvetica:
                SharedPreferenceUtility.setFontOptionTextFont(this, TEXT_FONT_HELVETICA);
                updateTextViews();
                break;
            case R.id.georgia:
                SharedPreferenceUtility.setFontOptionTextFont(this, TEXT_FONT_GEORGIA);
                updateTextViews();
                break;
            case R.id.open_sans:
                SharedPreferenceUtility.setFontOptionTextFont(this, TEXT_FONT_OPEN_SANS);
                updateTextViews();
                break;
            case R.id.lora:
                SharedPreferenceUtility.setFontOptionTextFont(this, TEXT_FONT_LORA);
                updateTextViews();
                break;
        }
    }
}
