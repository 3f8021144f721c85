/*
 * Shows office-hours sessions in two lists: a vertical list of present sessions filtered by the
 * selected tags, and a bottom sheet of future sessions that swaps between a horizontal and a
 * vertical adapter as the sheet changes state. onCreate builds the present list, then the sheet,
 * then handles a one-time deep link, then draws the filter chips; later steps rely on fields the
 * earlier steps set. Each list keeps session IDs in an ArrayList that is handed to its adapters
 * and refilled in place before the adapters are notified. Filters change through
 * OfficeHoursFilterActivity results or chip close buttons, and future data is rechecked on resume
 * and whenever the sheet collapses.
 */
package com.daldevel.section_office_hrs.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.daldevel.R;
import com.daldevel.section_office_hrs.helper.OfficeHoursAdapter;
import com.daldevel.section_office_hrs.helper.OfficeHoursFutureAdapter;
import com.daldevel.section_office_hrs.helper.OfficeHoursManager;
import com.daldevel.section_office_hrs.model.FutureDataObserver;
import com.daldevel.section_office_hrs.model.OfficeHoursSession;
import com.daldevel.section_office_hrs.model.OfficeHoursTag;
import com.daldevel.section_office_hrs.model.SessionUIInfo;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class OfficeHoursActivity extends AppCompatActivity {

    DisplayMetrics displayMetrics;
    OfficeHoursAdapter officeHoursAdapter;
    RecyclerView mPresentOHRecycler;
    /**
     * The same list object is passed to officeHoursAdapter, so it must be cleared and refilled in
     * place rather than replaced, or the adapter would keep showing the old list.
     */
    ArrayList<Integer> mPresentSessionIDsData;
    RecyclerView mFutureOHRecycler;
    /**
     * Shared by reference with both future adapters, so one refill updates the horizontal and the
     * vertical adapter together.
     */
    ArrayList<Integer> mFutureSessionIDsData;
    LinearLayout filterContainer;
    HorizontalScrollView filterScrollView;
    private static final int FILTER_ACTIVITY_RESULT_CODE = 10;
    /**
     * Read from OfficeHoursManager in onCreate, so a deep link is handled once across activity
     * instances, not once per onCreate.
     */
    private boolean mDeepLinkProcessed;
    public static final String KEY_OPEN_FUTURE_OFFICE_HRS_ON_OPEN = "KEY_OPEN_FUTURE_OFFICE_HRS_ON_OPEN";
    private BottomSheetBehavior<LinearLayout> mBottomSheetBehavior;
    /**
     * One-shot hook set only by the future-session deep-link path; the sheet callback runs it when
     * the sheet reaches STATE_EXPANDED.
     */
    private BottomSheetStateChangeListener mBottomSheetListener;
    private LinearLayoutManager mPresentOHLayoutManager;
    private LinearLayoutManager mFutureOHLayoutManager;
    /**
     * Both future adapters are null when there were no future sessions at setup, because
     * displayFutureOH returns before creating them.
     */
    private OfficeHoursFutureAdapter mFutureOHAdapterH;
    private OfficeHoursFutureAdapter mFutureOHAdapterV;
    OfficeHoursFilterActivity.SelectedFilters selectedFilters;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_office_hours);
        displayMetrics = getApplicationContext().getResources().getDisplayMetrics();

        // Read before processDeepLink runs, so the future-sheet auto-open below only happens if a
        // deep link was already handled on an earlier creation.
        mDeepLinkProcessed = OfficeHoursManager.isDeepLinkProcessed(this);

        // setOHData must run before displaySelectedFilters because it creates selectedFilters, and
        // displayFutureOH must run before processDeepLink, which uses the sheet behavior and
        // future recycler.
        setOHData();
        displayFutureOH();

        processDeepLink();

        displaySelectedFilters();

        if (getIntent().getExtras() != null) {
            boolean isOpenFutureSessionList = getIntent().getExtras().getBoolean(KEY_OPEN_FUTURE_OFFICE_HRS_ON_OPEN, false);
            if (isOpenFutureSessionList && mDeepLinkProcessed) {
                // Open future office hours
                LinearLayout futureOhSheet = findViewById(R.id.bottom_sheet_future_oh);
                // Simulates a tap, which runs the sheet's click listener; if there were no future
                // sessions that listener was never set and nothing opens.
                futureOhSheet.callOnClick();
                // Clears the flag in the intent so a recreated activity, which gets the same
                // intent back, does not open the sheet again.
                getIntent().putExtra(KEY_OPEN_FUTURE_OFFICE_HRS_ON_OPEN, false);
            }
        }
    }

    private void setOHData() {
        mPresentOHRecycler = (RecyclerView) findViewById(R.id.oh_recyclerView);
        // available width is the screen width in dp
        int availableWidth = (int) ((displayMetrics.widthPixels / displayMetrics.density));
        // a session takes about 180dp of width
        int numberOfColumns = Math.min(3, availableWidth / 180);

        RequestManager requestManager = Glide.with(this);

        selectedFilters = new OfficeHoursFilterActivity.SelectedFilters(this, OfficeHoursManager.getInstance(this).getTags());
        // Add data to present sessions id recyclerview data
        mPresentSessionIDsData = new ArrayList<>();
        // Present sessions are filtered by the tags saved in selectedFilters; the first two
        // arguments are false and true here, while filter changes pass other values.
        mPresentSessionIDsData.addAll(OfficeHoursManager.getInstance(this).getFilteredSessions(false, true, selectedFilters));

        officeHoursAdapter = new OfficeHoursAdapter(this, requestManager, numberOfColumns, mPresentSessionIDsData, session -> onClickSession(session));
        mPresentOHLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        mPresentOHRecycler.setLayoutManager(mPresentOHLayoutManager);
        mPresentOHRecycler.setAdapter(officeHoursAdapter);
        mPresentOHRecycler.setItemViewCacheSize(10);
    }

    private void displayFutureOH() {
        LinearLayout layoutBottomSheet = findViewById(R.id.bottom_sheet_future_oh);
        mBottomSheetBehavior = BottomSheetBehavior.from(layoutBottomSheet);
        mFutureOHRecycler = (RecyclerView) layoutBottomSheet.findViewById(R.id.future_oh_recycler);
        // Add data to future sessions id recyclerview data
        mFutureSessionIDsData = new ArrayList<>(OfficeHoursManager.getInstance(this).getFutureSessionIDs());

        View bottomSheetShadow = findViewById(R.id.bottom_sheet_shadow);
        // update UI if there are no future sessions
        if (mFutureSessionIDsData.size() == 0) {
            bottomSheetShadow.setVisibility(View.GONE);
            mBottomSheetBehavior.setHideable(true);
            mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
            return;
        } else {
            bottomSheetShadow.setVisibility(View.VISIBLE);
            // A sheet with content is made non-hideable so dragging it down stops at the collapsed
            // peek instead of hiding it.
            mBottomSheetBehavior.setHideable(false);
        }
        mFutureOHLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);

        // Two adapters are built over the same ID list so the sheet can switch layouts by swapping
        // adapters rather than rebuilding data.
        mFutureOHAdapterH = new OfficeHoursFutureAdapter(OfficeHoursActivity.this, LinearLayoutManager.HORIZONTAL, mFutureSessionIDsData,
                 session -> onClickSession(session), displayMetrics);

        mFutureOHAdapterV = new OfficeHoursFutureAdapter(OfficeHoursActivity.this, LinearLayoutManager.VERTICAL, mFutureSessionIDsData,
                session -> onClickSession(session), displayMetrics);

        // init the recyclerview and put into it the adapters and layout manager.
        mFutureOHRecycler.setLayoutManager(mFutureOHLayoutManager);
        mFutureOHRecycler.setItemViewCacheSize(5);


        float heightDp = displayMetrics.heightPixels / displayMetrics.density;
        final int defaultOrientation;
        // Tall screens (over 500dp) show a horizontal strip at half expansion; for an 800dp-tall
        // screen the half-expanded ratio is 235 / 800, about 0.29 of the height.
        final boolean isPreferHorizontalLayout = (int) heightDp > 500;
        if (isPreferHorizontalLayout) {
            mBottomSheetBehavior.setHalfExpandedRatio((235F / heightDp));
            mFutureOHRecycler.setAdapter(mFutureOHAdapterH);
            mFutureOHLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
            defaultOrientation = LinearLayoutManager.HORIZONTAL;
        } else {
            mFutureOHRecycler.setAdapter(mFutureOHAdapterV);
            mFutureOHLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            defaultOrientation = LinearLayoutManager.VERTICAL;
        }

        // Fit-to-contents is turned off on tall screens so the half-expanded state is used; on
        // short screens the sheet goes straight from collapsed to expanded.
        mBottomSheetBehavior.setFitToContents
                (!isPreferHorizontalLayout);

        // Tapping the sheet cycles it: half expanded goes to expanded, expanded goes to collapsed,
        // and any other state opens to half expanded on tall screens or expanded on short ones.
        layoutBottomSheet.setOnClickListener(v -> {
            if (mBottomSheetBehavior.getState() == BottomSheetBehavior.STATE_HALF_EXPANDED)
                mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            else if (mBottomSheetBehavior.getState() != BottomSheetBehavior.STATE_EXPANDED)
                mBottomSheetBehavior.setState(isPreferHorizontalLayout ? BottomSheetBehavior.STATE_HALF_EXPANDED : BottomSheetBehavior.STATE_EXPANDED);
            else
                mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        });

        mBottomSheetBehavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {

            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                // Every state change resets the future list to its first item, so a swapped
                // adapter or orientation never starts partway through.
                mFutureOHLayoutManager.scrollToPositionWithOffset(0 , 0);
                switch (newState) {
                    case BottomSheetBehavior.STATE_COLLAPSED:
                        // No break here: after rechecking future data, a collapse falls through to
                        // the half-expanded case, which restores the horizontal adapter if the
                        // list is vertical on a tall screen.
                        observeFutureOHDataChanges();
                    case BottomSheetBehavior.STATE_HALF_EXPANDED:
                        // When the orientation already matches the default there is nothing to
                        // swap; on short screens the default is vertical, so the list stays
                        // vertical in every state.
                        if (mFutureOHLayoutManager.getOrientation() == defaultOrientation) {
                            return;
                        }
                        mFutureOHRecycler.setAdapter(mFutureOHAdapterH);
                        mFutureOHLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
                        break;
                    case BottomSheetBehavior.STATE_EXPANDED:
                        // Full expansion always shows the vertical adapter, which is why deep-link
                        // scrolling looks rows up in mFutureOHAdapterV.
                        mFutureOHRecycler.setAdapter(mFutureOHAdapterV);
                        mFutureOHLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);

                        // Runs the pending deep-link step once; the listener clears itself inside
                        // onComplete.
                        if (mBottomSheetListener != null)
                            mBottomSheetListener.onComplete();
                }
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {
            }
        });
    }

    private void processDeepLink() {
        if (!mDeepLinkProcessed) {
            mDeepLinkProcessed = true;
            OfficeHoursManager.markDeepLinkProcessed(this, true);
            OfficeHoursManager.DeepLinkOfficeHoursAction action = null;
            // A missing session ID defaults to -1, and the action stays null when absent, so
            // scrollToSession then only scrolls and opens nothing.
            int targetSessionID = getIntent().getIntExtra("KEY_DEEP_LINK_SESSION_ID", -1);
            if (getIntent().hasExtra("KEY_DEEP_LINK_OH_ACTION"))
                action = (OfficeHoursManager.DeepLinkOfficeHoursAction) getIntent().getSerializableExtra("KEY_DEEP_LINK_OH_ACTION");

            // Chooses the list by whether the ID is among the future sessions; any other ID,
            // including -1, goes to the present list.
            if (OfficeHoursManager.getInstance(this).getFutureSessionIDs().contains(targetSessionID)) {
                OfficeHoursManager.DeepLinkOfficeHoursAction finalDeepLinkAction = action;
                // Waits for the first layout pass so the recycler has sized itself before the
                // sheet is expanded, and removes the listener so it fires only once.
                mFutureOHRecycler.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        mFutureOHRecycler.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        // The scroll cannot run yet because the vertical adapter is installed only
                        // when the sheet reaches STATE_EXPANDED, so it is deferred to that
                        // callback plus a 300ms delay.
                        mBottomSheetListener = () -> {
                            mBottomSheetListener = null;
                            new Handler().postDelayed(() -> {
                                scrollToSession(targetSessionID, finalDeepLinkAction, true);
                            }, 300);
                        };
                        mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                    }
                });
            } else {
                OfficeHoursManager.DeepLinkOfficeHoursAction finalDeepLinkAction = action;
                mPresentOHRecycler.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        mPresentOHRecycler.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        scrollToSession(targetSessionID, finalDeepLinkAction, false);
                    }
                });
            }

        }
    }

    /**
     * Scrolls the matching list so the session's row is at the top, then for an OPEN action opens
     * it; rowIndex is RecyclerView.NO_POSITION when the adapter does not show that session.
     */
    private void scrollToSession(int sessionID, OfficeHoursManager.DeepLinkOfficeHoursAction action, final boolean isFutureSession) {

        int rowIndex;
        if (isFutureSession) {
            rowIndex = mFutureOHAdapterV.getSessionRow(sessionID);

            // The layout manager is null if the sheet was never set up, in which case no scroll
            // happens.
            if (rowIndex != RecyclerView.NO_POSITION && mFutureOHLayoutManager != null) {
                mFutureOHLayoutManager.scrollToPositionWithOffset(rowIndex, 0);
            }

        } else {
            // Present sessions sit in rows of several columns, so the adapter maps a session ID to
            // its row, not to a flat position.
            rowIndex = officeHoursAdapter.getSessionRow(sessionID);
            if (rowIndex != RecyclerView.NO_POSITION) {
                mPresentOHLayoutManager.scrollToPositionWithOffset(rowIndex, 0);
            }
        }

        if (action == OfficeHoursManager.DeepLinkOfficeHoursAction.OPEN) {
            if (rowIndex != RecyclerView.NO_POSITION) {
                int finalRowIndex = rowIndex;
                // The 1500ms delay gives the scroll time to finish and bind the row, so
                // findViewByPosition can return its view.
                new Handler().postDelayed(() -> {
                    if (isFutureSession) {
                        View child = this.mFutureOHLayoutManager.findViewByPosition(finalRowIndex);
                        mFutureOHAdapterV.openSession(child);

                    } else {
                        // Find the session in the grid view.
                        SessionUIInfo sessionUIInfo = officeHoursAdapter.getSessionUIInfo(sessionID);
                        View child = this.mPresentOHLayoutManager.findViewByPosition(finalRowIndex);
                        if (sessionUIInfo != null)
                            officeHoursAdapter.openSession(child, sessionUIInfo.getInRowIndex());
                    }
                }, 1500);
            } else {
                // session is not displayed in the list
                OfficeHoursManager.openNonDisplayedSession(this, sessionID);
            }
        }
    }

    private void onClickSession(OfficeHoursSession session) {
        OfficeHoursManager.presentSession(OfficeHoursActivity.this, session);
    }

    private void displaySelectedFilters() {
        filterScrollView = (HorizontalScrollView) findViewById(R.id.ohFilterScrollView);
        filterContainer = (LinearLayout) findViewById(R.id.filterContainer);
        final LinkedHashMap<Integer, OfficeHoursTag> mapOfTags = OfficeHoursManager.getInstance(this).getTags();
        // If no filter added, then hide the filter container
        if (selectedFilters.getTagIds().isEmpty()) {
            filterScrollView.setVisibility(View.GONE);
        } else {
            filterScrollView.setVisibility(View.VISIBLE);
        }
        int from = 0;
        int count = selectedFilters.getTagIds().size();
        filterContainer.removeAllViews();
        for (Integer tagId : selectedFilters.getTagIds()) {
            View inflatedLayout = getLayoutInflater().inflate(R.layout.filter_selected_item, null);
            // Total count of tags is stored, indexing starts from from 0, if the index item is not last item then add padding between selected tag items
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            if (from != count - 1) {
                // Every chip but the last gets an 8dp right gap converted to pixels with rounding;
                // at density 2.75, 8 * 2.75 + 0.5 = 22.5, truncated to 22px.
                params.setMargins(0, 0, (int) (8 * displayMetrics.density + 0.5f), 0);
                inflatedLayout.setLayoutParams(params);
            }

            AppCompatTextView textView = inflatedLayout.findViewById(R.id.textViewFilterTitle);
            textView.setText(mapOfTags.get(tagId).getTag());

            ImageView closeButton = inflatedLayout.findViewById(R.id.buttonRemoveFilter);
            closeButton.setContentDescription("Tap to remove " + textView.getText() + " filter using this");
            closeButton.setOnClickListener(view -> {
                // Removing a chip removes the saved tag and reloads the present list with
                // filtersChanged true, which also scrolls it back to the top.
                selectedFilters.removeSavedTag(OfficeHoursActivity.this, tagId);
                updatePresentOHAdapterData(false, true);
                runOnUiThread(() -> {
                    filterContainer.removeView(inflatedLayout);
                    if (selectedFilters.getTagIds().size() == 0) {
                        filterScrollView.setVisibility(View.GONE);
                    } else {
                        // While removing any item in between margin don't change, so to adjust the UI, we need to remove margin for only last item, otherwise alignment looks bad
                        params.setMargins(0, 0, 0, 0);
                        // After a removal the remaining last chip may still carry the 8dp gap, so
                        // this chip's params object, zeroed, is reused on the new last child.
                        filterContainer.getChildAt(filterContainer.getChildCount() - 1).setLayoutParams(params);
                    }
                });
            });
            filterContainer.addView(inflatedLayout);
            from++;
        }
    }

    public void onBackClicked(View view) {
        finish();
    }

    /**
     * Back first collapses an open or half-open future sheet and only leaves the screen when the
     * sheet is already collapsed or hidden.
     */
    @Override
    public void onBackPressed() {
        // Collapse future session bottom sheet on back pressed
        if (mBottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED ||
                mBottomSheetBehavior.getState() == BottomSheetBehavior.STATE_HALF_EXPANDED) {
            mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        } else {
            super.onBackPressed();
        }
    }

    public void onFilterClicked(View view) {
        Intent intent = new Intent(OfficeHoursActivity.this, OfficeHoursFilterActivity.class);
        // The request code is matched in onActivityResult to pick up the filter screen's result.
        startActivityForResult(intent, FILTER_ACTIVITY_RESULT_CODE);
        overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_up);
    }


    private void updatePresentOHAdapterData(boolean resetClicked, boolean filtersChanged) {
        // Cleared before refreshUIData and refilled after it, then one notifyDataSetChanged
        // redraws all rows from the new IDs.
        mPresentSessionIDsData.clear();
        officeHoursAdapter.refreshUIData();
        mPresentSessionIDsData.addAll(OfficeHoursManager.getInstance(this).getFilteredSessions(resetClicked, filtersChanged, selectedFilters));
        officeHoursAdapter.notifyDataSetChanged();
        // Only a filter change jumps to the top; a refresh of stale data keeps the user's scroll
        // position.
        if (filtersChanged)
            mPresentOHLayoutManager.scrollToPositionWithOffset(0, 0);
    }

    private void updateFutureOHAdapterData() {
        mFutureSessionIDsData.clear();
        mFutureSessionIDsData.addAll(OfficeHoursManager.getInstance(this).getFutureSessionIDs());

        // If the future list has become empty the sheet is hidden the same way as at setup.
        if (mFutureSessionIDsData.size() == 0) {
            View bottomSheetShadow = findViewById(R.id.bottom_sheet_shadow);
            bottomSheetShadow.setVisibility(View.GONE);
            mBottomSheetBehavior.setHideable(true);
            mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        }

        // The adapters exist only if future sessions were present at setup; both are notified
        // because they share mFutureSessionIDsData.
        if (mFutureOHAdapterH != null) {
            mFutureOHAdapterH.notifyDataSetChanged();
            mFutureOHAdapterV.notifyDataSetChanged();
            mFutureOHLayoutManager.scrollToPositionWithOffset(0, 0);
        }
    }

    private void observeFutureOHDataChanges() {
        // Called from onResume and on every sheet collapse, so future data is rechecked whenever
        // the user comes back to the list.
        FutureDataObserver observer = OfficeHoursManager.getInstance(this).checkFutureOHDataChanges(this);
        // Stale data reloads both lists in full; the present reload passes false for
        // filtersChanged, so its scroll position is kept.
        if (observer.hasStaleData()) {
            updatePresentOHAdapterData(false, false);
            updateFutureOHAdapterData();
        } else if (mFutureOHAdapterH != null && observer.liveStatusChangedIndices().size() > 0) {
            // Without stale data only the sessions whose live status changed are redrawn, at the
            // same indices in both future adapters.
            for (Integer index : observer.liveStatusChangedIndices()) {
                mFutureOHAdapterH.notifyItemChanged(index);
                mFutureOHAdapterV.notifyItemChanged(index);
            }
            mFutureOHLayoutManager.scrollToPositionWithOffset(0, 0);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        boolean filtersChanged = false;
        boolean isResetClicked = false;
        // Cancelled or unrelated results are ignored; with RESULT_OK but no data, both flags stay
        // false.
        if (requestCode == FILTER_ACTIVITY_RESULT_CODE && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                filtersChanged = data.getBooleanExtra("FILTERS_CHANGED", false);
                isResetClicked = data.getBooleanExtra("RESET_CLICKED", false);
            }
            // selectedFilters is rebuilt rather than edited so the chips and the present list
            // reflect what the filter screen saved.
            selectedFilters = new OfficeHoursFilterActivity.SelectedFilters(this, OfficeHoursManager.getInstance(this).getTags());
            displaySelectedFilters();
            updatePresentOHAdapterData(isResetClicked, filtersChanged);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        observeFutureOHDataChanges();
    }

    /**
     * Single-method hook used to run deferred deep-link work once the future sheet is fully
     * expanded.
     */
    private interface BottomSheetStateChangeListener {
        void onComplete();
    }

    /**
     * Callback shape for reacting to a tap on a single office-hours session.
     */
    public interface SessionOnClickListener {
        void onClick(OfficeHoursSession session);
    }
}
