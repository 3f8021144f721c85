/*
 * Shows the study calendars read through StudyCalHelper as a vertical list, or a placeholder view
 * when there are none. Each row shows a calendar's title and opens that calendar's address in a
 * web page when tapped. The list is built from onCreate.
 */
package com.daldevel.section_study_cal.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatTextView;

import com.daldevel.BaseActivity;
import com.daldevel.R;
import com.daldevel.notifications.NotificationsManager;
import com.daldevel.section_study_cal.helper.StudyCalHelper;
import com.daldevel.section_study_cal.model.StudyCalender;
import com.daldevel.util.Utility;

import java.util.ArrayList;

public class StudyCalActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_study_cal);
        initView();
    }

    private void initView(){
        ArrayList<StudyCalender> calendars = StudyCalHelper.readStudyCalendars(this);
        // With no calendars, only the placeholder is made visible and the container is left
        // untouched.
        if(calendars.size() == 0){
            findViewById(R.id.no_study_cal_view).setVisibility(View.VISIBLE);
        }else{
            LinearLayout container = findViewById(R.id.container);
            // Clears earlier rows so that running initView again does not duplicate them.
            container.removeAllViews();
            LayoutInflater inflater = LayoutInflater.from(this);
            // 20 dp converted to pixels, used as top padding on every row after the first: the
            // first row sits flush and each later row gets the same gap.
            int height = Utility.pxFromDp(this, 20f);
            for(int i=0; i<calendars.size(); i++){
                final StudyCalender calender = calendars.get(i);
                // With a null parent the row root's layout_ attributes are not applied; addView
                // then gives it the container's default layout params.
                View view = inflater.inflate(R.layout.item_study_cal, null);
                view.setPadding(0, i==0?0:height, 0, 0);
                AppCompatTextView mTitle = view.findViewById(R.id.studyCalTitle);
                mTitle.setText(calender.getTitle());
                view.setOnClickListener(v ->
                        NotificationsManager.launchWebPage(StudyCalActivity.this, calender.getCalURL()));
                container.addView(view);
            }
        }
    }

    /**
     * Has the single View argument that layout onClick attributes require, and hands off to the
     * standard back handling.
     */
    public void onBackClicked(View v){
        onBackPressed();
    }

}
