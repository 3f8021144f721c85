/*
 * Shows a lecture's reading passage as HTML and lets the reader highlight text, attach notes,
 * search inside the passage, mark some sections complete, and optionally listen to the lecture
 * audio. onCreate reads the intent extras, wires the views, then loads the passage on an IO
 * thread. Back on the main thread it stores originalText and chains initNotes, then
 * initHighlights, then renders the text through processedText. processedText rebuilds every
 * highlight and note span from originalText, so each edit, search or cancel re-renders from
 * scratch. The audio plays in a service that startAudio starts; the service is bound in onStart
 * and unbound in onStop. onPause saves playback progress and logs time spent.
 */
package com.daldevel.section_lecture.view;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.lifecycle.Lifecycle;
import androidx.core.content.res.ResourcesCompat;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.gson.annotations.SerializedName;
import com.daldevel.BaseActivity;
import com.daldevel.MyApplication;
import com.daldevel.R;
import com.daldevel.model.Highlight;
import com.daldevel.model.Note;
import com.daldevel.section_lecture.helper.DisplayArticleDbUtils;
import com.daldevel.section_lecture.helper.ExoPlayerHelper;
import com.daldevel.section_lecture.helper.LectureAudioHelper;
import com.daldevel.section_lecture.helper.LectureProgressDBUtil;
import com.daldevel.testMaxAPI.API;
import com.daldevel.testMaxAPI.APIRequest;
import com.daldevel.testMaxAPI.Parameter;
import com.daldevel.util.APILogManager;
import com.daldevel.util.CommonUtils;
import com.daldevel.util.Constants;
import com.daldevel.util.ContentSyncManager;
import com.daldevel.util.KeyboardUtils;
import com.daldevel.util.PicassoImageGetter;
import com.daldevel.util.ProgressUtility;
import com.daldevel.util.SharedPreferenceUtility;
import com.daldevel.util.TimeManager;
import com.daldevel.util.Utility;
import com.daldevel.util.database.MultipleChoiceActivityDbUtil;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.sufficientlysecure.htmltextview.HtmlFormatter;
import org.sufficientlysecure.htmltextview.HtmlFormatterBuilder;
import org.sufficientlysecure.htmltextview.HtmlTextView;

public class DisplayArticleActivity
        extends BaseActivity
        implements Player.Listener {

    /**
     * Request codes for the marks screen and the new-note screen; onActivityResult matches results
     * against them.
     */
    public static final int REQUEST_CODE_LECTURE_MARKS = 1881;
    public static final int REQUEST_CODE_NEW_NOTES = 1991;
    /**
     * Search bar states: INPUT shows the query field, and SELECT shows the prev/next controls once
     * a search has found at least one hit.
     */
    public static final int SEARCH_STEP_INPUT = 1;
    public static final int SEARCH_STEP_SELECT = 2;
    /**
     * Background colours for search hits, noted text and highlighted text. They are added as
     * BackgroundColorSpan, so overlapping ranges stack.
     */
    public static final int COLOR_TEXT_SEARCH = Color.parseColor("#c1e7f4");
    public static final int COLOR_TEXT_NOTE = Color.parseColor("#deeeee");
    public static final int COLOR_TEXT_HIGHLIGHT = Color.parseColor("#faf7bf");
    private AppCompatTextView titleTextView, titleTwoTextView;
    private AppCompatTextView prev, next;
    private View inputSearch, selectSearch;
    private View searchContainer;
    private AppCompatEditText search;
    private int stepSearch = SEARCH_STEP_INPUT;
    private ScrollView scrollContent;
    private FrameLayout toolbar, bottomToolbar;
    private HtmlTextView contentTextView;
    private RelativeLayout toolbarViews;
    private AppCompatTextView countFound;
    private View brakeFocus;
    /**
     * Passage HTML after LectureAudioHelper.editHTML. It stays null until the database query
     * returns; performSearch checks for null, but processedText assumes a value.
     */
    private String originalText = null;
    /**
     * Start offsets of search hits, in the order they appear; currentIndexFoundText indexes into
     * this list and is reset to 0 by each search.
     */
    private final List<Integer> indexSearch = new ArrayList<>();
    private int currentIndexFoundText = 0;
    private int mCatID;
    private String mTitle;
    private String mSecType;
    private String mLectureFileName;
    private String mLectureTitle = "";
    private String mLectureURL;
    private String mLectureURIPath;
    private boolean isShowNavigationPanels = true;
    /**
     * Each chained query replaces this field, so it holds the subscription assigned last, which
     * onDestroy disposes.
     */
    private Disposable mDisposable;
    private PlayerControlView mPlayerView;
    private SimpleExoPlayer mPlayer;
    /**
     * Null until startAudio runs; onStart does not bind while it is null.
     */
    private ServiceConnection mServiceConnection;
    private final List<Highlight> listHighlight = new ArrayList<>();
    private final List<Note> listNote = new ArrayList<>();
    /**
     * Set in initData. It decides which toolbars initMode shows and how focus mode restores them.
     */
    private boolean mIsPlayerMode = false;
    /**
     * Keeps bind and unbind paired, so the service is never unbound without being bound or bound
     * twice.
     */
    private boolean mIsServiceBound = false;
    /**
     * Reset in every onResume and read in onPause, so each foreground stretch is timed on its own.
     */
    private Date mTimeStart;
    private AppCompatCheckBox checkBox1MarkComplete, checkBox2MarkComplete;
    /**
     * Receiver for the audio service's unbind broadcast, registered in onResume and unregistered
     * in onPause; the flag prevents double registration or unregistration.
     */
    private LectureAudioHelper.AudioServiceBroadcastReceiver myReceiver = null;
    private boolean myReceiverIsRegistered = false;
    private int mSubcategoryID;

    /**
     * Order matters here: initView needs mSecType from initAttributes to colour the toolbar, and
     * initData needs the views to exist. The receiver is only created here and is registered
     * later, in onResume.
     */
    @SuppressLint("CheckResult")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_display_article);

        initAttributes();
        initView();
        initData(true);

        // When the service broadcasts its unbind action, the screen releases its binding and hides
        // the player controls.
        myReceiver = new LectureAudioHelper.AudioServiceBroadcastReceiver(() -> {
            unBindFromAudioService();
            hidePlayerView();
        });
    }

    /**
     * Copies the launch extras into fields. Keys that are absent leave ids at 0 and strings at
     * null. The URI path is always computed from the file name and URL; when it comes back empty,
     * initData keeps player mode off.
     */
    private void initAttributes() {
        Bundle extras = getIntent().getExtras();
        if (!extras.isEmpty()) {
            if (extras.containsKey("EXTRA_TITLE")) {
                mTitle = extras.getString("EXTRA_TITLE");
            }
            if (extras.containsKey("EXTRA_ID")) {
                mCatID = extras.getInt("EXTRA_ID");
            }
            if (extras.containsKey("EXTRA_TYPE")) {
                mSecType = extras.getString("EXTRA_TYPE");
            }
            if (extras.containsKey("KEY_SUBCATEGORY_MENU_ID")) {
                mSubcategoryID = extras.getInt("KEY_SUBCATEGORY_MENU_ID");
            }

            mLectureFileName = extras.getString("VIDEO_NAME");
            mLectureURL = extras.getString("video_url");
            mLectureTitle = extras.getString("VIDEO_TITLE");
        }

        mLectureURIPath = LectureAudioHelper.getLectureURIPath(this, mLectureFileName, mLectureURL);

    }

    /**
     * Looks up all views and colours the toolbar and navigation icons from the section type. It
     * installs a custom text-selection menu that drops select-all, cut and copy and adds
     * highlight, note and search actions.
     */
    private void initView() {
        titleTextView = findViewById(R.id.title);
        titleTwoTextView = findViewById(R.id.title_two);
        mPlayerView = findViewById(R.id.playerView);

        titleTextView.setSelected(true);
        titleTwoTextView.setSelected(true);

        contentTextView = findViewById(R.id.content);
        countFound = findViewById(R.id.count_found);

        prev = findViewById(R.id.prev);
        next = findViewById(R.id.next);

        toolbar = findViewById(R.id.toolbar);
        bottomToolbar = findViewById(R.id.bottom_toolbar);

        brakeFocus = findViewById(R.id.brake_focus);

        searchContainer = findViewById(R.id.search_container);
        inputSearch = findViewById(R.id.input_search);
        selectSearch = findViewById(R.id.select_search);
        search = findViewById(R.id.search);

        scrollContent = findViewById(R.id.scroll_content);
        toolbarViews = findViewById(R.id.toolbar_views);

        prev.setOnClickListener(this::onClickSearchPrev);
        next.setOnClickListener(this::onClickSearchNext);
        findViewById(R.id.cancel_search).setOnClickListener(this::onClickCancelSearch);

        int color = getResources().getColor(Constants.getColorByType(mSecType, -1));
        toolbar.setBackgroundColor(color);

        ImageView fontOptionsIcon = findViewById(R.id.navigate_bar_font_options);
        ImageView searchIcon = findViewById(R.id.navigate_bar_search_text);
        ImageView marksIcon = findViewById(R.id.navigate_bar_lecture_marks);
        ImageView focusIcon = findViewById(R.id.navigate_bar_focus);

        fontOptionsIcon.setColorFilter(color);
        searchIcon.setColorFilter(color);
        marksIcon.setColorFilter(color);
        focusIcon.setColorFilter(color);

        // The keyboard's search key runs the search; returning true consumes the action so the IME
        // does not handle it further.
        search.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                performSearch();

                return true;
            }

            return false;
        });

        // Tapping the passage toggles focus mode, which hides or shows the toolbars.
        contentTextView.setOnClickListener(v -> onClickFocusContent(null));

        contentTextView.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                menu.removeItem(android.R.id.selectAll);
                menu.removeItem(android.R.id.cut);
                menu.removeItem(android.R.id.copy);

                mode.getMenuInflater().inflate(R.menu.display_article_content, menu);

                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // Returning false tells the framework the menu built in onCreateActionMode needs
                // no further changes.
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.action_highlight:
                        onClickMenuItemHighlight();
                        // Each handler finishes the action mode, so the selection handles close
                        // once the action has used the selection offsets.
                        mode.finish();
                        return true;

                    case R.id.action_note:
                        onClickMenuItemNote();
                        mode.finish();
                        return true;

                    case R.id.action_search:
                        onClickMenuItemSearch();
                        mode.finish();
                        return true;
                }

                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {

            }
        });
    }

    /**
     * inflatePlayerView is true on first load and false when reloading after marks were deleted. A
     * reload therefore leaves audio and toolbar mode untouched and only re-queries the passage,
     * notes and highlights.
     */
    @SuppressLint("CheckResult")
    private void initData(boolean inflatePlayerView) {
        if (!TextUtils.isEmpty(mTitle)) {
            titleTextView.setText(mTitle);
            titleTwoTextView.setText(mTitle);
        }

        if (inflatePlayerView) {
            // Player mode needs both a category that is not flagged by isMissPlayerMode and a
            // non-empty lecture URI path. If the notification alert is needed, audio starts only
            // from the alert's callback.
            if (!CommonUtils.isMissPlayerMode(mCatID) && !TextUtils.isEmpty(mLectureURIPath)) {
                mIsPlayerMode = true;
                if (LectureAudioHelper.shouldDisplayNotifDisabledAlert(this)) {
                    LectureAudioHelper.showNotifDisplayedAlert(this, () -> startAudio());
                } else {
                    startAudio();
                }
            } else {
                mIsPlayerMode = false;
            }

            initMode();
        }

        mDisposable = MultipleChoiceActivityDbUtil.getReadingPassageById(DisplayArticleActivity.this, mCatID)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(text -> {
                    // An empty passage means the content is unavailable: the store screen opens
                    // and this screen closes.
                    if (TextUtils.isEmpty(text)) {
                        Utility.loadTheStore(this);
                        finish();
                        return;
                    }

                    // The edited HTML becomes originalText before anything else reads it, so
                    // search offsets, span clamping and rendering all work on the same string.
                    text = LectureAudioHelper.editHTML(mCatID, text);
                    originalText = text;

                    initNotes();

                    // Performance Test sections show two mirrored completion checkboxes. Any
                    // non-zero stored progress counts as complete.
                    if (mSecType.equalsIgnoreCase("Performance Test")) {
                        checkBox1MarkComplete = findViewById(R.id.checkbox1);
                        checkBox2MarkComplete = findViewById(R.id.checkbox2);

                        checkBox1MarkComplete.setVisibility(View.VISIBLE);
                        checkBox2MarkComplete.setVisibility(View.VISIBLE);

                        boolean isLectureComplete = ProgressUtility.getProgress(getApplicationContext(), mCatID) != 0;

                        String markText = "mark as complete";
                        if (isLectureComplete) {
                            markText = "mark as incomplete";
                        }

                        // The checked state is set before the listeners are attached, so loading
                        // the screen writes no progress.
                        checkBox1MarkComplete.setChecked(isLectureComplete);
                        checkBox2MarkComplete.setChecked(isLectureComplete);
                        checkBox1MarkComplete.setText(markText);
                        checkBox2MarkComplete.setText(markText);

                        // Only this listener persists progress, as 100 or 0, and syncs it.
                        // Checking box 2 mirrors into box 1, which triggers this listener. The
                        // mirroring stops because setChecked fires a listener only when the state
                        // actually changes.
                        checkBox1MarkComplete.setOnCheckedChangeListener((buttonView, isChecked) -> {
                            checkBox1MarkComplete.setText(isChecked ? "mark as incomplete" : "mark as complete");

                            checkBox2MarkComplete.setChecked(isChecked);

                            int new_progress = isChecked ? 100 : 0;
                            ProgressUtility.setProgress(getApplicationContext(), mCatID, new_progress);

                            // sync the manually set completion state
                            if (mSecType.equalsIgnoreCase("Performance Test")) {
                                ContentSyncManager.manuallyMarkComplete(getApplicationContext(), mCatID, isChecked);
                            }
                        });
                        
                        checkBox2MarkComplete.setOnCheckedChangeListener((buttonView, isChecked) -> {
                            checkBox2MarkComplete.setText(isChecked ? "mark as incomplete" : "mark as complete");
                            checkBox1MarkComplete.setChecked(isChecked);
                        });

                    }
                }, Throwable::printStackTrace);
    }

    /**
     * In player mode the bottom toolbar is hidden. Otherwise the top toolbar's inner views are
     * hidden and the second title is shown.
     */
    private void initMode() {
        if (mIsPlayerMode) {
            bottomToolbar.setVisibility(View.GONE);
        } else {
            toolbarViews.setVisibility(View.GONE);
            titleTwoTextView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs after the passage is stored. Notes are appended to listNote; on a reload the lists are
     * cleared first, so entries are not duplicated. It then chains into initHighlights.
     */
    @SuppressLint("CheckResult")
    private void initNotes() {
        mDisposable = DisplayArticleDbUtils.getNoteByLectureId(this, mCatID)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(noteList -> {
                    if (noteList != null && noteList.size() > 0) {
                        listNote.addAll(noteList);
                    }

                    initHighlights();
                });
    }

    @SuppressLint("CheckResult")
    private void initHighlights() {
        // The last step of loading: once highlights are appended, the passage is rendered with all
        // stored spans.
        mDisposable = DisplayArticleDbUtils.getHighlightsByLectureId(this, mCatID)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(highlightList -> {
                    if (highlightList != null && highlightList.size() > 0) {
                        listHighlight.addAll(highlightList);
                    }

                    contentTextView.setText(processedText());
                });
    }

    /**
     * Case-insensitive search over the rendered plain text, not the raw HTML. Hit offsets found
     * there are applied as spans on a fresh processedText and clamped to originalText's length.
     * Each next indexOf starts at the end of the previous hit, so hits never overlap: "aa" in
     * "aaa" is found once, at 0. When nothing matches, the passage is shown without highlights or
     * notes and the bar stays in INPUT.
     */
    private void performSearch() {
        indexSearch.clear();
        currentIndexFoundText = 0;
        if (originalText != null && search.getText().toString().length() > 0) {
            String removedFormatContent = search.getText().toString().toLowerCase();
            String removedFormatOriginal = normalizedText(originalText.toLowerCase());
            int index = removedFormatOriginal.indexOf(removedFormatContent);

            if (index < 0) {
                contentTextView.setText(transformText(originalText));
            } else {
                Spannable processedOriginal = processedText();

                while (index != -1) {
                    int start = Math.min(index, originalText.length());
                    int end = Math.min(index + removedFormatContent.length(), originalText.length());

                    processedOriginal.setSpan(new BackgroundColorSpan(COLOR_TEXT_SEARCH), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    index = removedFormatOriginal.indexOf(removedFormatContent, end);
                    indexSearch.add(start);
                }
                // With at least one hit, the bar switches to prev/next mode, the keyboard hides,
                // and the view jumps to the first hit.
                selectSearch.setVisibility(View.VISIBLE);
                inputSearch.setVisibility(View.GONE);

                contentTextView.setText(processedOriginal);

                KeyboardUtils.hideSoftInput(this);

                stepSearch = SEARCH_STEP_SELECT;
                processSearch();
            }
        }
    }

    /**
     * Converts HTML to styled text. Images load through Picasso into the content view.
     */
    private Spanned transformText(String t) {
        return HtmlFormatter.formatHtml(
                new HtmlFormatterBuilder()
                        .setHtml(t)
                        .setImageGetter(new PicassoImageGetter(contentTextView, getApplicationContext())));
    }

    /**
     * Lowercases and renders to plain text. Replacing newlines with spaces keeps the length the
     * same, so a query containing a space can match across a line break.
     */
    private String normalizedText(String t) {
        return transformText(t.toLowerCase()).toString().replace("\n", " ").trim();
    }

    /**
     * Scrolls to the current hit and updates the counter and buttons. It needs a laid-out content
     * view, because getLayout() is read directly. The scroll is posted to the ScrollView's queue
     * rather than done right away.
     */
    private void processSearch() {
        int line = contentTextView.getLayout().getLineForOffset(indexSearch.get(currentIndexFoundText));
        scrollContent.post(() -> {
            final int y = contentTextView.getLayout().getLineTop(line);
            scrollContent.scrollTo(0, y);
        });

        // The prev button greys out on the first hit and next on the last. With a single hit, both
        // grey out.
        if (currentIndexFoundText == 0) {
            prev.setTextColor(getResources().getColor(android.R.color.darker_gray));
            prev.setBackgroundResource(R.drawable.back_button_search_select_gray);
        } else {
            prev.setTextColor(getResources().getColor(android.R.color.black));
            prev.setBackgroundResource(R.drawable.back_button_search_select);
        }

        if (currentIndexFoundText == indexSearch.size() - 1) {
            next.setTextColor(getResources().getColor(android.R.color.darker_gray));
            next.setBackgroundResource(R.drawable.back_button_search_select_gray);
        } else {
            next.setTextColor(getResources().getColor(android.R.color.black));
            next.setBackgroundResource(R.drawable.back_button_search_select);
        }

        // The counter is 1-based: index 2 of five hits shows "3 of 5".
        countFound.setText((currentIndexFoundText + 1) + " of " + indexSearch.size());
    }

    /**
     * Builds a new Spannable each call, so search spans from an earlier render are dropped.
     * Highlights are applied first and notes second. Each span runs from the stored location for
     * the length of the stored text, clamped to originalText's length. For example, location 40
     * with "hello" gives 40 to 45, and a 42-character originalText cuts that to 40 to 42.
     */
    private Spannable processedText() {
        Spannable processedOriginal = (Spannable) transformText(originalText);

        for (Highlight highlight : listHighlight) {
            int start = Math.min(highlight.getLocation(), originalText.length());
            int end = Math.min(highlight.getLocation() + highlight.getHighlightedText().length(), originalText.length());

            processedOriginal.setSpan(new BackgroundColorSpan(COLOR_TEXT_HIGHLIGHT), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        for (Note note : listNote) {
            int start = Math.min(note.getLocation(), originalText.length());
            int end = Math.min(note.getLocation() + note.getText().length(), originalText.length());

            processedOriginal.setSpan(new BackgroundColorSpan(COLOR_TEXT_NOTE), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return processedOriginal;
    }

    /**
     * Applies the saved font size (sp) and font family. It runs from onResume, so changes made in
     * FontOptionsActivity take effect on return.
     */
    private void refreshFontContentText() {
        int textSize = SharedPreferenceUtility.getFontOptionTextSize(this);
        String textStyle = SharedPreferenceUtility.getFontOptionTextFont(this);

        contentTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        contentTextView.setTypeface(ResourcesCompat.getFont(this, Utility.getFontTypeface(textStyle)));
    }

    /**
     * Opens the search bar in input mode and shows the keyboard. isClear is true from the toolbar
     * button and false when the query was prefilled from a selection.
     */
    private void initSearch(boolean isClear) {
        stepSearch = SEARCH_STEP_INPUT;
        searchContainer.setVisibility(View.VISIBLE);
        inputSearch.setVisibility(View.VISIBLE);
        selectSearch.setVisibility(View.GONE);

        if (isClear) {
            search.setText("");
        }

        KeyboardUtils.showSoftInput(search, this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A new note is appended to the list and rendered immediately, without re-querying the
        // database.
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_CODE_NEW_NOTES) {
                if (data != null) {
                    Note newNote = (Note) data.getSerializableExtra("note");
                    if (newNote != null) {
                        listNote.add(newNote);

                        refreshLayout();

                        contentTextView.setText(processedText());
                    }
                }
            } else if (requestCode == REQUEST_CODE_LECTURE_MARKS) {
                if (data != null) {
                    // If marks were deleted, both lists are cleared and everything is reloaded
                    // from the database. The scroll below uses the current layout while that
                    // reload is still running.
                    if (data.getBooleanExtra("deleted", false)) {
                        listHighlight.clear();
                        listNote.clear();
                        initData(false);
                    }

                    // Scrolls to the chosen mark's offset, or to the top (offset 0) when none was
                    // sent.
                    int location = data.getIntExtra("location", 0);
                    int line = contentTextView.getLayout().getLineForOffset(location);
                    scrollContent.post(() -> {
                        final int y = contentTextView.getLayout().getLineTop(line);
                        scrollContent.scrollTo(0, y);
                    });
                }
            }
        }


        // Request code 100 restarts audio whatever the result code is.
        if (requestCode == 100) {
            startAudio();
        }


    }

    /**
     * Saves the selected text and its start offset in the rendered text. The highlight is written
     * to the database, added to the in-memory list, re-rendered and reported to the tracking API.
     */
    private void onClickMenuItemHighlight() {
        CharSequence highlightedText = contentTextView.getText().subSequence(contentTextView.getSelectionStart(), contentTextView.getSelectionEnd());
        String timestamp = CommonUtils.getDateToFormatInDisplayArticleTimestamp();
        int position = contentTextView.getSelectionStart();
        Highlight highlight = new Highlight(mCatID, highlightedText.toString(), timestamp, position);
        DisplayArticleDbUtils.addHighlight(this, highlight);
        listHighlight.add(highlight);

        refreshLayout();

        contentTextView.setText(processedText());

        trackLectureHighlight(this, new HighlightTrackObj(mCatID, HighlightAction.CREATE, highlightedText.toString()));
    }

    /**
     * Hiding and then showing the scroll view requests a new layout pass for it and its content.
     */
    private void refreshLayout() {
        scrollContent.setVisibility(View.GONE);
        scrollContent.setVisibility(View.VISIBLE);
    }

    /**
     * Hands the selection's text and start offset to the note editor. The saved note comes back
     * through onActivityResult as the "note" extra.
     */
    private void onClickMenuItemNote() {
        CharSequence text = contentTextView.getText().subSequence(contentTextView.getSelectionStart(), contentTextView.getSelectionEnd());
        int location = contentTextView.getSelectionStart();

        Intent intent = new Intent(this, AddNewNoteActivity.class);
        intent.putExtra("LECTURE_ID", mCatID);
        intent.putExtra("LOCATION", location);
        intent.putExtra("TEXT", text.toString());

        startActivityForResult(intent, REQUEST_CODE_NEW_NOTES);
    }

    /**
     * Prefills the query from the selection only when the selection is non-empty; otherwise the
     * previous query is kept.
     */
    private void onClickMenuItemSearch() {
        String text = contentTextView.getText().subSequence(contentTextView.getSelectionStart(), contentTextView.getSelectionEnd()).toString();
        if (!TextUtils.isEmpty(text)) {
            search.setText(text);
        }

        initSearch(false);
    }

    public void onClickBack(View view) {
        finish();
    }

    public void onClickSearchText(View view) {
        initSearch(true);
    }

    /**
     * Cancel steps back one level. From INPUT it closes the bar and restores the marks-only
     * render. From SELECT it removes the search spans and returns to the query field, keeping the
     * bar open.
     */
    public void onClickCancelSearch(View view) {
        if (stepSearch == SEARCH_STEP_INPUT) {
            searchContainer.setVisibility(View.GONE);

            contentTextView.setText(processedText());

            KeyboardUtils.hideSoftInput(this);

        } else if (stepSearch == SEARCH_STEP_SELECT) {
            inputSearch.setVisibility(View.VISIBLE);
            selectSearch.setVisibility(View.GONE);

            contentTextView.setText(processedText());

            stepSearch = SEARCH_STEP_INPUT;
        }
    }

    /**
     * Prev and next stay within the hit list's bounds; at either end they do nothing.
     */
    public void onClickSearchPrev(View view) {
        if (indexSearch != null && indexSearch.size() > 0) {
            if (currentIndexFoundText > 0) {
                currentIndexFoundText--;
                processSearch();
            }
        }
    }

    public void onClickSearchNext(View view) {
        if (indexSearch != null && indexSearch.size() > 0) {
            if (currentIndexFoundText < indexSearch.size() - 1) {
                currentIndexFoundText++;
                processSearch();
            }
        }
    }

    /**
     * Marks screen results come back under REQUEST_CODE_LECTURE_MARKS and are handled in
     * onActivityResult.
     */
    public void onClickLectureMarks(View view) {
        Intent intent = new Intent(this, LectureMarksActivity.class);
        intent.putExtra("LECTURE_ID", mCatID);
        startActivityForResult(intent, REQUEST_CODE_LECTURE_MARKS);
    }

    /**
     * Toggles focus mode. Entering it hides the keyboard, both toolbars and the search bar, and
     * shows the brake_focus view when not in player mode. Leaving it keeps the bottom toolbar
     * hidden in player mode, matching initMode.
     */
    public void onClickFocusContent(View view) {
        refreshLayout();

        if (isShowNavigationPanels) {
            isShowNavigationPanels = false;

            KeyboardUtils.hideSoftInput(this);

            toolbar.setVisibility(View.GONE);
            bottomToolbar.setVisibility(View.GONE);

            searchContainer.setVisibility(View.GONE);

            if (!mIsPlayerMode) {
                brakeFocus.setVisibility(View.VISIBLE);
            }

        } else {
            toolbar.setVisibility(View.VISIBLE);
            if (mIsPlayerMode) {
                bottomToolbar.setVisibility(View.GONE);
            } else {
                bottomToolbar.setVisibility(View.VISIBLE);
                brakeFocus.setVisibility(View.GONE);
            }

            isShowNavigationPanels = true;
        }
    }

    public void onClickFontOptions(View view) {
        startActivity(new Intent(this, FontOptionsActivity.class));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // On first start the connection usually exists already, because startAudio ran from
        // onCreate. When the notification alert delays audio, the connection is null here and
        // startAudio binds it itself.
        if (mIsPlayerMode && !mIsServiceBound && mServiceConnection != null) {
            mIsServiceBound = LectureAudioHelper.bindAudioService(this, mServiceConnection);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Fonts and the timing start are refreshed on every resume.
        refreshFontContentText();

        mTimeStart = new Date();

        if (!myReceiverIsRegistered) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.daldevel.section_lecture.helper.AudioService.KEY_UNBIND_AUDIO_SERVICE");

            registerReceiver(myReceiver, intentFilter);

            myReceiverIsRegistered = true;
        }
    }

    @Override
    protected void onPause() {
        // Progress is saved and time logged before super.onPause.
        updateProgress();
        logLastActiveEvent();

        if (myReceiverIsRegistered) {
            unregisterReceiver(myReceiver);
            myReceiverIsRegistered = false;
        }

        super.onPause();
    }

    @Override
    protected void onStop() {
        // Releases the service binding and pushes user content for syncing each time the screen
        // leaves view.
        unBindFromAudioService();
        MyApplication.syncUserContentPush(getApplicationContext());
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (mDisposable != null) {
            mDisposable.dispose();
        }
        super.onDestroy();
    }

    private void unBindFromAudioService() {
        if (mIsServiceBound) {
            LectureAudioHelper.unbindAudioService(this, mServiceConnection);
            mIsServiceBound = false;
        }
    }

    /**
     * Does nothing outside player mode. Otherwise it starts the audio service with the lecture's
     * title, file name and path, then creates the connection through which the service hands over
     * its player.
     */
    private void startAudio() {
        if (mIsPlayerMode) {
            Intent intent = LectureAudioHelper.getLectureAudioServiceIntent(this, mLectureTitle, mLectureFileName, mLectureURIPath);
            LectureAudioHelper.startAudioService(this, intent);

            // connection that hands over the service's player once it is ready
            mServiceConnection = LectureAudioHelper.getServiceConnection(new LectureAudioHelper.AudioServiceConnector() {
                @Override
                public void onPlayerReady(SimpleExoPlayer exoPlayer) {
                    // The controls are attached only once the service provides a non-null player.
                    mPlayer = exoPlayer;

                    if (mPlayer != null) {
                        showPlayerView();
                    }
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                }
            });
            // onStart binds the connection; when the screen has already started (after the
            // notifications alert), it is bound here.
            if (!mIsServiceBound && getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
                mIsServiceBound = LectureAudioHelper.bindAudioService(this, mServiceConnection);
            }
        }
    }


    /**
     * Attaches the service's player to the controls, then sets up the speed button and font
     * buttons for it.
     */
    private void showPlayerView() {
        mPlayerView.setPlayer(mPlayer);
        mPlayerView.setVisibility(View.VISIBLE);

        ExoPlayerHelper.initializeSpeedUpButton(this, mPlayer);
        ExoPlayerHelper.initializeFontOptionsButtons(this);
    }

    private void hidePlayerView() {
        mPlayerView.setVisibility(View.GONE);
    }

    /**
     * Stores the player's duration and current position for this lecture file. It is skipped when
     * no player was handed over or there is no file name.
     */
    private void updateProgress() {
        if (mPlayer != null && !TextUtils.isEmpty(mLectureFileName)) {

            LectureProgressDBUtil.updateProgress(mLectureTitle, mLectureFileName, mPlayer.getDuration(), mPlayer.getCurrentPosition(), getApplicationContext());
        }
    }

    /**
     * Reports a lecture last-active event only when the time since mTimeStart, as returned by
     * TimeManager.getTimeDiff, is 60 or more.
     */
    private void logLastActiveEvent() {
        long timeSpent = TimeManager.getTimeDiff(mTimeStart);

        if (timeSpent >= 60) {
            APILogManager.LastActiveEventObj lastActiveEventObj = new APILogManager.LastActiveEventObj(APILogManager.LastActiveEvent.LECTURE, mCatID, mSubcategoryID);
            APILogManager.getManager().log(this, APILogManager.Action.lastActiveEvent, lastActiveEventObj);
        }
    }

    public enum HighlightAction {
        CREATE, DELETE
    }


    /**
     * Payload for highlight tracking, serialized by Gson under the SerializedName keys. The action
     * is stored as the string "CREATE" or "DELETE", and note_text stays null with the
     * three-argument constructor.
     */
    public static class HighlightTrackObj {
        @SerializedName("category_id")
        int mCatID;

        @SerializedName("action")
        String mAction;

        @SerializedName("highlight_text")
        String mHighlightText;

        @SerializedName("note_text")
        String mNoteText;

        public HighlightTrackObj(int catID, HighlightAction action, String highlightText) {
            this.mCatID = catID;
            this.mAction = (action == HighlightAction.CREATE) ? "CREATE" : "DELETE";
            this.mHighlightText = highlightText;
        }

        public HighlightTrackObj(int catID, HighlightAction action, String highlightText, String noteText) {
            this(catID, action, highlightText);
            this.mNoteText = noteText;
        }
    }

    /**
     * Serializes the payload to JSON and sends it as a HighlightTrack request through
     * processSilently.
     */
    public static void trackLectureHighlight(Context context, HighlightTrackObj highlightTrackObj) {
        API.getManager().processSilently(context, new APIRequest(context, API.Action.HighlightTrack,
                new Parameter(Parameter.ID.obj, Utility.getJsonString(highlightTrackObj))));
    }
}
