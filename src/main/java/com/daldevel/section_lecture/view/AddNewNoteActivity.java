/*
 * Collects a note on a lecture passage, using the quoted text, lecture id and location passed in
 * as intent extras. On submit it stores the note through DisplayArticleDbUtils, hands it back to
 * the caller as the "note" result extra, records a CREATE highlight-tracking event and closes.
 * initAttributes runs in onCreate before any submit is possible, because the Note is built from
 * the fields it fills.
 */
package com.daldevel.section_lecture.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;

import androidx.appcompat.widget.AppCompatEditText;

import com.daldevel.BaseActivity;
import com.daldevel.R;
import com.daldevel.model.Note;
import com.daldevel.section_lecture.helper.DisplayArticleDbUtils;
import com.daldevel.util.CommonUtils;

public class AddNewNoteActivity extends BaseActivity {

    private AppCompatEditText note;
    private String text;
    private int lectureId;
    private int location;

    public static final String TEXT = "TEXT";
    public static final String LECTURE_ID = "LECTURE_ID";

    public static final String LOCATION = "LOCATION";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_add_new_note);

        initAttributes();

        note = findViewById(R.id.note);
        findViewById(R.id.submit).setOnClickListener(this::onClickSubmit);
    }

    /**
     * Each key is optional; a key left out keeps the field's default, null for text and 0 for
     * lectureId and location.
     */
    private void initAttributes() {
        Bundle extras = getIntent().getExtras();

        if (!extras.isEmpty()) {
            if (extras.containsKey(TEXT)) {
                text = extras.getString(TEXT);
            }

            if (extras.containsKey(LECTURE_ID)) {
                lectureId = extras.getInt(LECTURE_ID);
            }

            if (extras.containsKey(LOCATION)) {
                location = extras.getInt(LOCATION);
            }
        }
    }

    public void onClickBack(View view) {
        finish();
    }

    public void onClickSubmit(View view) {
        // With an empty field the tap does nothing and the screen stays open. Otherwise the note
        // is saved, the RESULT_OK intent is set and the event is tracked before finish, so the
        // caller receives the stored note.
        if (!TextUtils.isEmpty(note.getText())) {
            String content = note.getText().toString();
            Note n = new Note(lectureId, text, CommonUtils.getDateToFormatInDisplayArticleTimestamp(), content, location);
            DisplayArticleDbUtils.addNote(this, n);
            setResult(Activity.RESULT_OK, new Intent().putExtra("note", n));
            DisplayArticleActivity.trackLectureHighlight(this, new DisplayArticleActivity.HighlightTrackObj(lectureId,
                DisplayArticleActivity.HighlightAction.CREATE,
                text, content
            ));
            finish();
        }
    }
}
