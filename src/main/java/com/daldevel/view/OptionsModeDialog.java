/*
 * Shows a two-choice dialog for study or test mode that highlights the tapped option, waits 300
 * ms, tells the listener and closes. setStudyMode(boolean) must be called before the dialog is
 * first shown, because initView reads isStudyMode once, in onCreate, to pick the first highlight.
 * A pending flag drops further taps until the delayed close has run.
 */
package com.daldevel.view;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatTextView;

import com.daldevel.R;

public class OptionsModeDialog extends Dialog{

    public interface OnOptionsModeDialogListener {
        void onClickStudyMode();
        void onClickTestMode();
    }

    private Activity activity;
    private OnOptionsModeDialogListener listener;

    private View studyMode;
    private View testMode;
    private ImageView studyModeImg;
    private ImageView testModeImg;
    private AppCompatTextView studyModeText;
    private AppCompatTextView testModeText;
    /**
     * Option highlighted when the dialog is built; defaults to study mode.
     */
    private boolean isStudyMode = true;
    /** True while a tapped option waits for the delayed close. */
    private boolean isChoicePending = false;

    public OptionsModeDialog(Activity context) {
        super(context);
        this.activity = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.view_options_mode);
        initView();
    }

    @Override
    protected void onStart() {
        super.onStart();
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        WindowManager.LayoutParams params = getWindow().getAttributes();
        // Tapping outside closes the dialog without calling the listener.
        setCanceledOnTouchOutside(true);
        params.gravity = Gravity.BOTTOM | Gravity.LEFT;
    }

    private void initView() {
        studyMode = findViewById(R.id.study_mode);
        testMode = findViewById(R.id.test_mode);
        studyModeImg = findViewById(R.id.study_mode_img);
        testModeImg = findViewById(R.id.test_mode_img);
        studyModeText = findViewById(R.id.study_mode_text);
        testModeText = findViewById(R.id.test_mode_text);
        if (isStudyMode) {
            setStudyMode();
        } else {
            setTestMode();
        }
        studyMode.setOnClickListener(view -> {
            // Ignores taps while an earlier choice is waiting, so a double tap does not call the
            // listener twice.
            if (isChoicePending) return;
            isChoicePending = true;
            setStudyMode();
            // The 300 ms delay lets the new highlight show before closing; the listener runs
            // before dismiss.
            new Handler().postDelayed(() -> {
                isChoicePending = false;
                if(listener != null) listener.onClickStudyMode();
                dismiss();
            },300);
        });
        testMode.setOnClickListener(view -> {
            if (isChoicePending) return;
            isChoicePending = true;
            setTestMode();
            new Handler().postDelayed(() -> {
                isChoicePending = false;
                if(listener != null) listener.onClickTestMode();
                dismiss();
            }, 300);
        });
    }

    /**
     * Colors the study option with the theme color and greys out the test option; setTestMode does
     * the reverse.
     */
    private void setStudyMode() {
        studyModeImg.setColorFilter(activity.getResources().getColor(R.color.app_theme_color));
        studyModeText.setTextColor(activity.getResources().getColor(R.color.app_theme_color));
        testModeImg.setColorFilter(activity.getResources().getColor(android.R.color.darker_gray));
        testModeText.setTextColor(Color.BLACK);
    }

    private void setTestMode() {
        testModeImg.setColorFilter(activity.getResources().getColor(R.color.app_theme_color));
        testModeText.setTextColor(activity.getResources().getColor(R.color.app_theme_color));
        studyModeImg.setColorFilter(activity.getResources().getColor(android.R.color.darker_gray));
        studyModeText.setTextColor(Color.BLACK);
    }

    public void setListener(OnOptionsModeDialogListener listener) {
        this.listener = listener;
    }

    /**
     * Takes effect only if called before onCreate runs.
     */
    public void setStudyMode(boolean studyMode) {
        isStudyMode = studyMode;
    }
}
