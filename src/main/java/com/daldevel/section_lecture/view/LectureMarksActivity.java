/*
 * Shows the saved highlights or notes of one lecture in a list, switched by two tab views, and
 * lets the user swipe an item away to delete it from the database. The lecture id comes from the
 * launching intent. Each tab click disposes the previous query, clears the adapter and refills it
 * on the main thread from a query run on the io scheduler. Tapping an item or the back view ends
 * the activity, and finish hands the tapped position and a deleted flag back to the caller. The
 * single disposable is shared by both tabs and is released again in onDestroy.
 */
package com.daldevel.section_lecture.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.daldevel.BaseActivity;
import com.daldevel.R;
import com.daldevel.adapter.LectureMarksAdapter;
import com.daldevel.model.Highlight;
import com.daldevel.model.LectureMarksBase;
import com.daldevel.model.Note;
import com.daldevel.section_lecture.helper.DisplayArticleDbUtils;
import com.daldevel.view.SwipeToDeleteCallback;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

public class LectureMarksActivity extends BaseActivity {

    /**
     * Intent extra key for the lecture id read in initAttributes; if the extra is absent the id
     * defaults to 0.
     */
    public static final String LECTURE_ID = "LECTURE_ID";

    // VARIABLES
    private Disposable disposable = null;
    /**
     * Set once from the intent and used by both the highlight and the note query.
     */
    private int lectureId;
    /**
     * Position of the tapped item, or -1 while nothing was tapped; finish adds the "location"
     * extra only when this is not -1.
     */
    private int mItemClicked = -1;
    /**
     * Turns true after the first successful swipe deletion and never resets; it is returned as the
     * "deleted" extra.
     */
    private boolean mIsItemDeleted = false;

    // ATTRIBUTES
    private LectureMarksAdapter adapter;
    private View back;
    private AppCompatTextView highlight;
    private AppCompatTextView notes;
    private AppCompatTextView notification;
    private RecyclerView recycler;

    //////////////
    // LIFECYCLE
    //////////////

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView adds content, otherwise Android
        // throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_lecture_marks);
        initAttributes();
        initView();
        // Opens on the highlights tab; this must come after initAttributes and initView because it
        // needs lectureId, the adapter and the tab views.
        onClickHighlight();
    }

    //////////
    // INITS
    //////////

    private void initAttributes() {
        if (getIntent() != null) {
            lectureId = getIntent().getIntExtra(LECTURE_ID, 0);
        }
    }

    private void initView() {
        back = findViewById(R.id.back);
        highlight = findViewById(R.id.highlight);
        notes = findViewById(R.id.notes);
        notification = findViewById(R.id.notification);
        recycler = findViewById(R.id.recycler);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        recycler.setLayoutManager(layoutManager);
        adapter = new LectureMarksAdapter(
                selectedItemPosition -> {
                    // The position is stored before finishing so the overridden finish can put it
                    // in the result.
                    this.mItemClicked = selectedItemPosition;
                    finish();
                }
        );
        recycler.setAdapter(adapter);
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(
                new SwipeToDeleteCallback(this,
                        (position) -> {
                            // When the removed item comes back null, nothing is deleted, tracked
                            // or flagged.
                            LectureMarksBase object = adapter.removeItem(position);
                            if (object != null) {
                                mIsItemDeleted = true;
                                // Holds the empty-list message for the item's type; both branches
                                // below set it.
                                int no = 0;
                                DisplayArticleActivity.HighlightTrackObj obj;
                                // type 2 is a highlight, anything else is a note
                                if (object.getType() == LectureMarksBase.HIGHLIGHT) {
                                    Highlight hl = (Highlight) object;
                                    // The highlight is deleted from the database, and a DELETE
                                    // tracking object is built from its lecture id and highlighted
                                    // text.
                                    DisplayArticleDbUtils.removeHighlight(LectureMarksActivity.this, hl);
                                    obj = new DisplayArticleActivity.HighlightTrackObj(hl.getLectureId(), DisplayArticleActivity.HighlightAction.DELETE, hl.getHighlightedText());
                                    no = R.string.no_highlight_made;
                                } else {
                                    Note nt = (Note) object;
                                    // Notes are tracked with both the marked text and the note
                                    // body.
                                    DisplayArticleDbUtils.removeNote(LectureMarksActivity.this, nt);
                                    obj = new DisplayArticleActivity.HighlightTrackObj(nt.getLectureId(), DisplayArticleActivity.HighlightAction.DELETE, nt.getText(), nt.getNote());
                                    no = R.string.no_notes_taken;
                                }

                                // The subscriptions only show the empty message when a list loads,
                                // so it must also be shown here once the last item is swiped away.
                                if (adapter.getItemCount() == 0 && no != 0) {
                                    notification.setVisibility(View.VISIBLE);
                                    notification.setText(getResources().getString(no));
                                }

                                //track action
                                DisplayArticleActivity.trackLectureHighlight(LectureMarksActivity.this, obj);
                            }
                        }));

        // attaching RecyclerView to item touch helper
        itemTouchHelper.attachToRecyclerView(recycler);

        back.setOnClickListener(v -> {
            finish();
        });

        highlight.setOnClickListener(v -> {
            onClickHighlight();
        });
        notes.setOnClickListener(v -> {
            onClickNotes();
        });
    }

    /**
     * The pending query is disposed first so that a late result from the other tab cannot append
     * to the list after it has been cleared.
     */
    private void onClickHighlight() {
        if (disposable != null) {
            disposable.dispose();
        }
        adapter.clear();
        highlight.setBackgroundResource(R.drawable.back_button_lecture_marks_active);
        notes.setBackgroundResource(R.drawable.back_button_lecture_marks_active_gray);
        disposable = DisplayArticleDbUtils.getHighlightsByLectureId(LectureMarksActivity.this, lectureId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(highlights -> {
                // A null or empty result shows the no-highlights message; otherwise the message is
                // hidden and the highlights are appended in the order received.
                if (highlights != null && highlights.size() > 0) {
                    notification.setVisibility(View.GONE);
                    int size = highlights.size();
                    for (int i = 0; i < size; i++) {
                        adapter.addItem(highlights.get(i));
                    }
                }
                else {
                    notification.setVisibility(View.VISIBLE);
                    notification.setText(getResources().getString(R.string.no_highlight_made));
                }
            }, error -> {
                // Errors are only printed, so the list stays cleared and the message keeps its
                // last state.
                error.printStackTrace();
            });
    }

    /**
     * Same steps as onClickHighlight, but for notes and with the tab backgrounds swapped.
     */
    private void onClickNotes() {
        if (disposable != null) {
            disposable.dispose();
        }
        adapter.clear();
        highlight.setBackgroundResource(R.drawable.back_button_lecture_marks_active_gray);
        notes.setBackgroundResource(R.drawable.back_button_lecture_marks_active);
        disposable = DisplayArticleDbUtils.getNoteByLectureId(LectureMarksActivity.this, lectureId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(notes -> {
                    if (notes != null && notes.size() > 0) {
                        notification.setVisibility(View.GONE);
                        int size = notes.size();
                        for (int i = 0; i < size; i++) {
                            adapter.addItem(notes.get(i));
                        }
                    }
                    else {
                        notification.setVisibility(View.VISIBLE);
                        notification.setText(getResources().getString(R.string.no_notes_taken));
                    }
                }, error -> {
                    error.printStackTrace();
                });
    }

    @Override
    public void finish() {
        // The result is always RESULT_OK; for example, swiping one item and then pressing back
        // returns deleted=true and no location extra.
        Intent intent = new Intent();
        if (mItemClicked != -1) {
            intent.putExtra("location", mItemClicked);
        }
        intent.putExtra("deleted", mIsItemDeleted);
        setResult(RESULT_OK, intent);
        super.finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disposing here stops a running query from delivering to views of the destroyed activity.
        if (disposable != null) {
            disposable.dispose();
        }
    }

}
