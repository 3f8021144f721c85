/*
 * Shows a filter screen with three category tiles (LR, LG, RC), five difficulty tiles and three
 * switches (starred, correct, incorrect), and returns the chosen flags to the activity that
 * started it. onCreate loads every flag from the saved-state Bundle if one exists, otherwise from
 * the launching Intent, then binds views, paints them from the flags and attaches listeners, in
 * that order. Each tap or switch change updates a field, and tile taps also recolor their tile.
 * Apply sends all fields back with RESULT_OK, while cancel and back return RESULT_CANCELED with no
 * data. onSaveInstanceState writes the same keys so that recreation restores the edits.
 */
package com.daldevel;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.cardview.widget.CardView;

public class CustomFilterActivity extends AppCompatActivity {


    /**
     * View references are filled by initializeViews and stay null until it runs, so setupStates
     * and setListeners must come after it.
     */
    CardView applyButton;
    SwitchCompat toggleStarred;
    SwitchCompat toggleIncorrect;
    SwitchCompat toggleCorrect;

    AppCompatTextView textViewLR;
    AppCompatTextView textViewLG;
    AppCompatTextView textViewRC;
    AppCompatTextView tvdifficult1;
    AppCompatTextView tvdifficult2;
    AppCompatTextView tvdifficult3;
    AppCompatTextView tvdifficult4;
    AppCompatTextView tvdifficult5;

    RelativeLayout layoutLR;
    RelativeLayout layoutLG;
    RelativeLayout layoutRC;
    RelativeLayout layoutDifficulty1;
    RelativeLayout layoutDifficulty2;
    RelativeLayout layoutDifficulty3;
    RelativeLayout layoutDifficulty4;
    RelativeLayout layoutDifficulty5;

    /**
     * Each key is used three ways: to read the launching Intent's extras, to write the result
     * Intent, and to save and restore instance state, so the caller must use these same constants.
     */
    public static String LG_FILTER = "LG_FILTER";
    private boolean LGFilter = true;
    public static String LR_FILTER = "LR_FILTER";
    private boolean LRFilter = true;
    public static String RC_FILTER = "RC_FILTER";
    private boolean RCFilter = true;
    public static String DIFFICULTY_FILTER = "DIFFICULTY_FILTER";
    /**
     * Index i holds the state of difficulty tile i+1, for example index 0 drives layoutDifficulty1
     * and tvdifficult1; setupStates and the listeners read indexes 0 to 4.
     */
    private boolean[] difficultyFilter;
    public static String STARRED_FILTER = "STARRED_FILTER";
    public static String CORRECT_FILTER = "CORRECT_FILTER";
    public static String INCORRECT_FILTER = "INCORRECT_FILTER";
    private boolean correctFilter = true;
    private boolean incorrectFilter = true;
    private boolean starredFilter = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_filter);
        difficultyFilter = new boolean[5];
        // A saved Bundle takes priority over the Intent so that edits made before recreation
        // survive. On first launch, a flag the caller did not supply defaults to false.
        LRFilter = savedInstanceState == null ? getIntent().getBooleanExtra(LR_FILTER,false): savedInstanceState.getBoolean(LR_FILTER);
        LGFilter = savedInstanceState == null ? getIntent().getBooleanExtra(LG_FILTER,false): savedInstanceState.getBoolean(LG_FILTER);
        RCFilter = savedInstanceState == null ? getIntent().getBooleanExtra(RC_FILTER,false): savedInstanceState.getBoolean(RC_FILTER);
        starredFilter = savedInstanceState == null ? getIntent().getBooleanExtra(STARRED_FILTER,false): savedInstanceState.getBoolean(STARRED_FILTER);
        correctFilter = savedInstanceState == null ? getIntent().getBooleanExtra(CORRECT_FILTER,false): savedInstanceState.getBoolean(CORRECT_FILTER);
        incorrectFilter = savedInstanceState == null ? getIntent().getBooleanExtra(INCORRECT_FILTER,false): savedInstanceState.getBoolean(INCORRECT_FILTER);
        // The array read here replaces the one allocated above. The caller must therefore pass a
        // boolean array of at least five entries under DIFFICULTY_FILTER, because setupStates
        // indexes it directly.
        if(savedInstanceState != null) {
            difficultyFilter = savedInstanceState.getBooleanArray(DIFFICULTY_FILTER);
        } else {
            difficultyFilter = getIntent().getBooleanArrayExtra(DIFFICULTY_FILTER);
        }
        // setContentView must already have run for findViewById to resolve. Views are painted
        // before listeners are attached, so the setChecked calls in setupStates occur while no
        // change listener is set.
        initializeViews();
        setupStates();
        setListeners();
    }

    /**
     * The switches copy their checked value straight into their field. Each tile flips its flag
     * and recolors using the same mapping as setupStates: when on, the background is filter_blue
     * and the text white; when off, the background is white and the text filter_uncheck.
     */
    private void setListeners() {
        toggleCorrect.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Only the field changes here; the value reaches the caller when Apply is pressed
                // and the saved state on rotation.
                correctFilter = b;
            }
        });

        toggleIncorrect.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                incorrectFilter = b;
            }
        });

        toggleStarred.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                starredFilter = b;
            }
        });

        layoutLR.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // For example, if LRFilter starts true, one tap makes it false and paints a white
                // background with filter_uncheck text, and a second tap restores filter_blue with
                // white text.
                LRFilter = !LRFilter;
                layoutLR.setBackgroundColor(getApplicationContext().getResources().getColor(LRFilter ? R.color.filter_blue : R.color.white));
                textViewLR.setTextColor(getApplicationContext().getResources().getColor(LRFilter ? R.color.white : R.color.filter_uncheck));
            }
        });
        layoutLG.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LGFilter = !LGFilter;
                layoutLG.setBackgroundColor(getApplicationContext().getResources().getColor(LGFilter ? R.color.filter_blue : R.color.white));
                textViewLG.setTextColor(getApplicationContext().getResources().getColor(LGFilter ? R.color.white : R.color.filter_uncheck));
            }
        });
        layoutRC.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RCFilter = !RCFilter;
                layoutRC.setBackgroundColor(getApplicationContext().getResources().getColor(RCFilter ? R.color.filter_blue : R.color.white));
                textViewRC.setTextColor(getApplicationContext().getResources().getColor(RCFilter ? R.color.white : R.color.filter_uncheck));
            }
        });

        // The five difficulty tiles follow the LR/LG/RC pattern, each flipping its own array slot,
        // from index 0 for tile 1 through index 4 for tile 5.
        layoutDifficulty1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // This changes the shared array in place, so onSaveInstanceState and the Apply
                // result both see the updated slot.
                difficultyFilter[0] = !difficultyFilter[0];
                layoutDifficulty1.setBackgroundColor(getApplicationContext().getResources().getColor(difficultyFilter[0] ? R.color.filter_blue : R.color.white));
                tvdifficult1.setTextColor(getApplicationContext().getResources().getColor(difficultyFilter[0] ? R.color.white : R.color.filter_uncheck));
            }
        });

        layoutDifficulty2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                difficultyFilter[1] = !difficultyFilter[1];
                layoutDifficulty2.setBackgroundColor(getApplicationContext().getResources().getColor(difficultyFilter[1] ? R.color.filter_blue : R.color.white));
                tvdifficult2.setTextColor(getApplicationContext().getResources().getColor(difficultyFilter[1] ? R.color.white : R.color.filter_uncheck));
            }
        });

        layoutDifficulty3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                difficultyFilter[2] = !difficultyFilter[2];
                layoutDifficulty3.setBackgroundColor(getApplicationContext().getResources().getColor(difficultyFilter[2] ? R.color.filter_blue : R.color.white));
                tvdifficult3.setTextColor(getApplicationContext().getResources().getColor(difficultyFilter[2] ? R.color.white : R.color.filter_uncheck));
            }
        });

        layoutDifficulty4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                difficultyFilter[3] = !difficultyFilter[3];
                layoutDifficulty4.setBackgroundColor(getApplicationContext().getResources().getColor(difficultyFilter[3] ? R.color.filter_blue : R.color.white));
                tvdifficult4.setTextColor(getApplicationContext().getResources().getColor(difficultyFilter[3] ? R.color.white : R.color.filter_uncheck));
            }
        });

        layoutDifficulty5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                difficultyFilter[4] = !difficultyFilter[4];
                layoutDifficulty5.setBackgroundColor(getApplicationContext().getResources().getColor(difficultyFilter[4] ? R.color.filter_blue : R.color.white));
                tvdifficult5.setTextColor(getApplicationContext().getResources().getColor(difficultyFilter[4] ? R.color.white : R.color.filter_uncheck));
            }
        });

        // Apply copies every current field into a fresh Intent under the same keys used for input,
        // so the caller can read the result exactly as it wrote the extras.
        applyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent data = new Intent();
                data.putExtra(LG_FILTER,LGFilter);
                data.putExtra(LR_FILTER,LRFilter);
                data.putExtra(RC_FILTER,RCFilter);
                data.putExtra(INCORRECT_FILTER,incorrectFilter);
                data.putExtra(CORRECT_FILTER,correctFilter);
                data.putExtra(STARRED_FILTER,starredFilter);
                // The whole difficulty array is sent as a boolean[] extra, with its length
                // unchanged from what was read in onCreate.
                data.putExtra(DIFFICULTY_FILTER,difficultyFilter);
                // setResult must come before finish so that the caller receives RESULT_OK and this
                // data.
                setResult(RESULT_OK, data);
                finish();
            }
        });

        // Cancel goes through onBackPressed so both exits share one path that returns
        // RESULT_CANCELED and drops any edits made on this screen.
        findViewById(R.id.cancelButtonFilterView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

    }

    /**
     * Paints every control from the current fields without changing them. The color mapping is
     * repeated in each tile listener, so a change to the colors must be made in both places to
     * stay consistent.
     */
    private void setupStates() {
        toggleCorrect.setChecked(correctFilter);
        toggleIncorrect.setChecked(incorrectFilter);
        toggleStarred.setChecked(starredFilter);
        // getColor is called on the application context's Resources, so colors are resolved from
        // resource IDs instead of the activity theme.
        layoutLR.setBackgroundColor(getApplicationContext().getResources().getColor(LRFilter ? R.color.filter_blue : R.color.white));
        textViewLR.setTextColor(getApplicationContext().getResources().getColor(LRFilter ? R.color.white : R.color.filter_uncheck));
        layoutLG.setBackgroundColor(getApplicationContext().getResources().getColor(LGFilter ? R.color.filter_blue : R.color.white));
        textViewLG.setTextColor(getApplicationContext().getResources().getColor(LGFilter ? R.color.white : R.color.filter_uncheck));
        layoutRC.setBackgroundColor(getApplicationContext().getResources().getColor(RCFilter ? R.color.filter_blue : R.color.white));
        textViewRC.setTextColor(getApplicationContext().getResources().getColor(RCFilter ? R.color.white : R.color.filter_uncheck));
        layoutDifficulty1.setBackgroundColor(getApplicationContext().getResources().getColor(difficultyFilter[0] ? R.color.filter_blue : R.color.white));
        tvdifficult1.setTextColor(getApplicationContext().getResources().getColor(difficultyFilter[0] ? R.color.white : R.color.filter_uncheck));
        layoutDifficulty2.setBackgroundColor(getApplicationContext().getResources().getColor(difficultyFilter[1] ? R.color.filter_blue : R.color.white));
        tvdifficult2.setTextColor(getApplicationContext().getResources().getColor(difficultyFilter[1] ? R.color.white : R.color.filter_uncheck));
        layoutDifficulty3.setBackgroundColor(getApplicationContext().getResources().getColor(difficultyFilter[2] ? R.color.filter_blue : R.color.white));
        tvdifficult3.setTextColor(getApplicationContext().getResources().getColor(difficultyFilter[2] ? R.color.white : R.color.filter_uncheck));
        layoutDifficulty4.setBackgroundColor(getApplicationContext().getResources().getColor(difficultyFilter[3] ? R.color.filter_blue : R.color.white));
        tvdifficult4.setTextColor(getApplicationContext().getResources().getColor(difficultyFilter[3] ? R.color.white : R.color.filter_uncheck));
        layoutDifficulty5.setBackgroundColor(getApplicationContext().getResources().getColor(difficultyFilter[4] ? R.color.filter_blue : R.color.white));
        tvdifficult5.setTextColor(getApplicationContext().getResources().getColor(difficultyFilter[4] ? R.color.white : R.color.filter_uncheck));
    }

    /**
     * Resolves IDs from activity_custom_filter. A missing ID would leave a field null and make the
     * later setup calls throw.
     */
    private void initializeViews() {
        textViewLR = findViewById(R.id.textViewLR);
        textViewLG = findViewById(R.id.textViewLG);
        textViewRC = findViewById(R.id.textViewRC);
        tvdifficult1 = findViewById(R.id.textView1);
        tvdifficult2 = findViewById(R.id.textView2);
        tvdifficult3 = findViewById(R.id.textView3);
        tvdifficult4 = findViewById(R.id.textView4);
        tvdifficult5 = findViewById(R.id.textView5);
        layoutLR = findViewById(R.id.layoutLR);
        layoutLG = findViewById(R.id.layoutLG);
        layoutRC = findViewById(R.id.layoutRC);
        layoutDifficulty1 = findViewById(R.id.layout1);
        layoutDifficulty2 = findViewById(R.id.layout2);
        layoutDifficulty3 = findViewById(R.id.layout3);
        layoutDifficulty4 = findViewById(R.id.layout4);
        layoutDifficulty5 = findViewById(R.id.layout5);
        toggleStarred = findViewById(R.id.toggleStarred);
        toggleIncorrect = findViewById(R.id.toggleIncorrect);
        toggleCorrect = findViewById(R.id.toggleCorrect);
        // applyButton is the only control whose click finishes with RESULT_OK. The cancel button
        // is looked up directly in setListeners and is not stored in a field.
        applyButton = findViewById(R.id.applyButton);
    }

    /**
     * The result is set before super so that the canceled status is in place when the default back
     * handling finishes the activity; no data Intent accompanies it.
     */
    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    /**
     * Writes the same keys that onCreate reads from savedInstanceState. A flag left out here would
     * come back as false after recreation, and a missing array would be null.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(LG_FILTER,LGFilter);
        outState.putBoolean(LR_FILTER,LRFilter);
        outState.putBoolean(RC_FILTER,RCFilter);
        outState.putBoolean(INCORRECT_FILTER,incorrectFilter);
        outState.putBoolean(CORRECT_FILTER,correctFilter);
        outState.putBoolean(STARRED_FILTER,starredFilter);
        outState.putBooleanArray(DIFFICULTY_FILTER,difficultyFilter);
    }
}
