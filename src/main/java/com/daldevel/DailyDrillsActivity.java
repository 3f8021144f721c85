/*
 * Shows the daily drills summary. Drill records are loaded off the main thread and listed in a
 * RecyclerView whose rows open MCQReviewActivity, and a header shows the correct/total count and a
 * coloured circular percentage. The settings screen is started for a result; when it returns
 * RESULT_OK, the list and header are reset and the data is loaded again. Subscriptions are
 * collected in one CompositeDisposable that is disposed in onDestroy, so the load callback stops
 * touching views once the activity is gone.
 */
package com.daldevel;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.daldevel.adapter.DailyDrillsAdapter;
import com.daldevel.components.CircularProgressView;
import com.daldevel.model.DailyDrills;
import com.daldevel.util.CommonUtils;
import com.daldevel.util.Utility;
import com.daldevel.util.database.DailyDrillsDbUtil;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

public class DailyDrillsActivity extends AppCompatActivity {

    private static final int DAILY_DRILLS_SETTING_REQUEST_CODE = 1002;

    private AppCompatTextView count;
    private AppCompatTextView percent;
    private CircularProgressView progress;
    private RecyclerView recycler;

    private DailyDrillsAdapter adapter;

    private final CompositeDisposable disposables = new CompositeDisposable();

    private View today;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because Android rejects window features requested after
        // the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_daily_drills);
        count = findViewById(R.id.count);
        percent = findViewById(R.id.percent);
        progress = findViewById(R.id.progress);
        recycler = findViewById(R.id.recycler);
        today = findViewById(R.id.today);
        findViewById(R.id.close).setOnClickListener(this::onClickClose);
        findViewById(R.id.setting).setOnClickListener(this::onClickSettings);
        // The adapter must exist before initData, since the load callback adds items to it.
        initRecycler();
        initData();
    }

    private void initRecycler() {
        adapter = new DailyDrillsAdapter(drills ->
                MCQReviewActivity.startActivity(this, drills.getTitle(),
                        drills.getId(), drills.getType(), true));

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        recycler.setLayoutManager(layoutManager);
        recycler.setAdapter(adapter);
    }

    private void initData() {
        // The query runs on the io scheduler and results come back on the main thread because they
        // update the adapter and views. Errors are only printed, so the header keeps its previous
        // values.
        disposables.add(DailyDrillsDbUtil.calculateDailyDrills(this)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(drillList -> {
                    // A null or empty list leaves the header as it was. If every drill has a count
                    // of 0, the division gives NaN, which the int cast turns into 0.
                    if (drillList != null && drillList.size() > 0) {
                        double total = 0;
                        double correct = 0;

                        for (DailyDrills drills : drillList) {
                            total += drills.getCount();
                            correct += drills.getCountRight();

                            adapter.addItem(drills);
                        }

                        // The percentage is truncated, not rounded. For example, 2 right out of 3
                        // gives 66.66…, shown as 66.
                        initHeader((int) correct, (int) total, (int) ((correct / total) * 100));
                    }
                }, Throwable::printStackTrace));

        // Set right away, without waiting for the asynchronous load.
        if (CommonUtils.isTodayAvailableDailyDrills(this))
            today.setVisibility(View.VISIBLE);
        else
            today.setVisibility(View.GONE);

    }

    private void initHeader(int correct, int total, int percentage) {
        count.setText(correct + "/" + total);
        count.setContentDescription(correct + " out of " + total + " are correct. ");
        progress.setProgress(percentage);
        // The same percentage picks the colour for both the bar and the text.
        progress.setBarColor(getResources().getColor(Utility.getColorbyScore(percentage)));
        percent.setText(percentage + "%");
        percent.setContentDescription(percentage + " percent complete.");
        percent.setTextColor(getResources().getColor(Utility.getColorbyScore(percentage)));
    }

    public void onClickClose(View view) {
        finish();
    }

    public void onClickSettings(View view) {
        startActivityForResult(new Intent(this, DailyDrillsSettingsActivity.class), DAILY_DRILLS_SETTING_REQUEST_CODE);
    }

    public void onClickToday(View view) {
        startActivity(CommonUtils.getAvailableDailyDrills(this));
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The list is cleared and the header zeroed before reloading, because initData only
        // appends items and only updates the header when the new list is non-empty. Without this,
        // old rows would be duplicated and old totals would stay.
        if (requestCode == DAILY_DRILLS_SETTING_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                adapter.clear();
                initHeader(0, 0, 0);
                initData();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Disposed before super so that no pending subscription can deliver into a destroyed
        // activity.
        disposables.dispose();
        super.onDestroy();
    }

}
