/*
 * Shows an intro for the next daily drill: the category title, the number of questions in that
 * category from DailyDrillsDbUtil, and a start button that launches the drill in test mode and
 * closes this screen.
 */
package com.daldevel;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import androidx.appcompat.widget.AppCompatTextView;

import com.daldevel.section_mcq_lsac.activities.McqLsacActivity;
import com.daldevel.util.SharedPreferenceUtility;
import com.daldevel.util.Utility;
import com.daldevel.util.database.DailyDrillsDbUtil;

public class PreDailyDrillsActivity extends BaseActivity {

    private AppCompatTextView count;
    private AppCompatTextView name;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_pre_daily_drills);
        count = findViewById(R.id.count);
        name = findViewById(R.id.name);
        findViewById(R.id.start).setOnClickListener(this::onClickStart);
        name.setText(getIntent().getStringExtra("EXTRA_TITLE"));
        // EXTRA_ID falls back to 1401 here and in onClickStart, so the count and the launched
        // drill use the same category.
        int countdata = DailyDrillsDbUtil.getCountQuestionByCategoryId(this, getIntent().getIntExtra("EXTRA_ID", 1401));
        // Progress always starts at 0 here, and the content description gives screen readers a
        // full sentence.
        count.setText("0 / " + countdata);
        count.setContentDescription(" 0 out of " + countdata + " questions answered.");
    }

    public void onClickStart(View view) {
        Intent mcIntent = new Intent(this, MultipleChoiceActivity.class);
        // MultipleChoiceActivity is used only when Utility.isBarMax() is true; otherwise
        // McqLsacActivity is used.
        if (!Utility.isBarMax()) {
            mcIntent = new Intent(this, McqLsacActivity.class);
        }
        // The title uses the stored number N + 1; the category is the one announced on this
        // screen (EXTRA_ID, looked up by that title in CommonUtils.getAvailableDailyDrills).
        int drillId = SharedPreferenceUtility.getLastDailyDrills(this);
        // For example, a stored value of 4 yields the title "Daily Drills 5".
        drillId = drillId + 1;
        int catId = getIntent().getIntExtra("EXTRA_ID", 1401);
        mcIntent.putExtra("EXTRA_TYPE", "Logical Reasoning");
        mcIntent.putExtra("EXTRA_IS_EXAM", false);
        mcIntent.putExtra("EXTRA_TEST_MODE", true);
        mcIntent.putExtra("EXTRA_TITLE", "Daily Drills " + drillId);
        mcIntent.putExtra("EXTRA_ID", catId);
        startActivity(mcIntent);
        // Closes so that backing out of the drill skips this intro screen.
        finish();
    }

    public void onClickBack(View view) {
        finish();
    }
}
