/*
 * Shows one section's analytics as a list. The intent extra picks the section key and the title,
 * and an empty adapter is attached to the list. The section's rows are then queried on an IO
 * thread and handed to the adapter on the main thread. The subscription is kept in mDisposable and
 * disposed in onDestroy, so a late result does not reach a destroyed screen.
 */
package com.daldevel;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.daldevel.adapter.AnalyticsAdapter;
import com.daldevel.util.database.AnalyticsDbUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

/**
 * The results of one section, category by category. KEY_INIT_CATEGORY names the section as the
 * menu numbers it: 1 Logical Reasoning, 2 Logic Games, 3 Reading Comp.
 */
public class AnalyticsActivity extends BaseActivity {

    public static final String KEY_INIT_CATEGORY = "KEY_INIT_CATEGORY";

    private Disposable mDisposable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_analytics);

        String section;
        int titleRes;
        // A missing extra, or any value other than 2 or 3, takes the default branch, so 0 or 7
        // shows Logical Reasoning.
        switch (getIntent().getIntExtra(KEY_INIT_CATEGORY, 1)) {
            case 2:
                section = AnalyticsDbUtils.LOGIC_GAMES;
                titleRes = R.string.logic_games;
                break;
            case 3:
                section = AnalyticsDbUtils.READING_COMP;
                titleRes = R.string.reading_comp;
                break;
            default:
                section = AnalyticsDbUtils.LOGICAL_REASONING;
                titleRes = R.string.logical_reasoning;
                break;
        }
        ((AppCompatTextView) findViewById(R.id.analytics_title)).setText(titleRes);

        // Starts with no items so the list is attached before the data arrives; addAll fills it
        // when the query emits.
        AnalyticsAdapter adapter = new AnalyticsAdapter(null);
        RecyclerView recyclerView = findViewById(R.id.analytics_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        // Errors are only printed, and the list then stays empty.
        mDisposable = AnalyticsDbUtils.getAnalytics(this, section)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(adapter::addAll, Throwable::printStackTrace);
    }

    @Override
    protected void onDestroy() {
        // Assigned in onCreate; disposing stops delivery to the adapter once the activity is gone.
        mDisposable.dispose();
        super.onDestroy();
    }

    public void onBackClicked(View v) {
        onBackPressed();
    }
}
