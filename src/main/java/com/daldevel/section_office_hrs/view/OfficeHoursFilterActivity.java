/*
 * Drives a full-screen filter page for the office hours list, where the user picks a sort
 * attribute, a sort direction, a free-first switch and any number of topic tags. The nested
 * SelectedFilters holds the working selection: it is loaded from shared preferences when the page
 * opens, replaced by saved instance state after recreation, edited by view listeners and written
 * back to preferences only on apply or reset. Every change recounts how far the selection differs
 * from the defaults, which drives the apply button label and enabled state. On close the activity
 * always returns RESULT_OK with two flags: whether anything was saved and whether the last save
 * came from reset.
 */
package com.daldevel.section_office_hrs.view;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.daldevel.R;
import com.daldevel.section_office_hrs.helper.OfficeHoursManager;
import com.daldevel.section_office_hrs.model.OfficeHoursTag;
import com.daldevel.util.SharedPreferenceUtility;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Set;

public class OfficeHoursFilterActivity extends AppCompatActivity {

    // Default sort order of office hours list
    private static SortOrder DEFAULT_SORT_ORDER = SortOrder.DESC;

    // Default free first settings, true if user is not full purchase user and vice versa.
    private static boolean showFreeFirst = !OfficeHoursManager.isFullPurchaseStudent;

    public static final String RESET_CLICKED = "RESET_CLICKED";

    public static final String RESULT_FILTERS_CHANGED = "FILTERS_CHANGED";

    // Sorting order of filter list
    public enum SortOrder {ASC, DESC}

    // Sorting attribute
    public enum SortBy {DATE, VIEWS, LIKES, NONE}

    /**
     * Working selection, created in onCreate from stored preferences and possibly overwritten from
     * saved instance state before any view shows it.
     */
    SelectedFilters selectedFilters;

    // A copy of tags that we need on this page
    LinkedHashMap<Integer, OfficeHoursTag> tags;

    // Views
    AppCompatRadioButton radioDate;
    AppCompatRadioButton radioViews;
    AppCompatRadioButton radioLikes;
    ImageButton ascButton;
    ImageButton descButton;
    RelativeLayout ascLayout;
    RelativeLayout descLayout;
    SwitchCompat freeFirstToggle;
    CardView applyButton;
    AppCompatTextView applyButtonTitle;
    LinearLayout filterLL;
    AppCompatCheckBox[] tagChecks;

    // Boolean to check if reset button is clicked
    boolean resetClicked = false;

    // Manage whether any filter was selected or reset.
    // We will update this value in case these events occurs.
    boolean filtersChanged = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filter_oh);

        // Load tags and the saved filter selection
        tags = OfficeHoursManager.getInstance(this).getTags();
        // The order below matters: views must exist before listeners are attached, and restored
        // state must be applied before setDataOnViews copies the selection into the views.
        selectedFilters = new SelectedFilters(this, tags);

        initializeViews();
        getSavedInstanceData(savedInstanceState);
        setListeners();
        setDataOnViews();
    }

    private void initializeViews() {
        radioDate = findViewById(R.id.radioDate);
        radioViews = findViewById(R.id.radioViews);
        radioLikes = findViewById(R.id.radioLikes);
        ascButton = findViewById(R.id.ascButton);
        descButton = findViewById(R.id.descButton);
        ascLayout = findViewById(R.id.ascLayout);
        descLayout = findViewById(R.id.descLayout);
        freeFirstToggle = findViewById(R.id.freeFirstToggle);
        applyButton = findViewById(R.id.applyButton);
        applyButtonTitle = findViewById(R.id.applyButtonTitle);
        filterLL = findViewById(R.id.oh_filterLL);

        // Setup onClick listener for reset text
        findViewById(R.id.reset).setOnClickListener(this::onResetClick);

        // Tints the two direction icons from the default order. Only one of ascLayout and
        // descLayout is visible at a time, so this fixes the colour each icon shows.
        if (DEFAULT_SORT_ORDER == SortOrder.ASC) {
            ascButton.setColorFilter(ContextCompat.getColor(this, R.color.oh_disabled));
            descButton.setColorFilter(ContextCompat.getColor(this, R.color.oh_enabled));
        } else {
            descButton.setColorFilter(ContextCompat.getColor(this, R.color.oh_disabled));
            ascButton.setColorFilter(ContextCompat.getColor(this, R.color.oh_enabled));
        }

        // Show all tag here
        tagChecks = new AppCompatCheckBox[tags.size()];
        int checkBoxIndex = 0;

        for (OfficeHoursTag tag : tags.values()) {
            View newView = getLayoutInflater().inflate(R.layout.filter_topic_item, null);

            ((AppCompatTextView) newView.findViewById(R.id.filter_item_heading)).setText(tag.getTag());
            tagChecks[checkBoxIndex] = newView.findViewById(R.id.filter_item_checkbox);
            tagChecks[checkBoxIndex].setContentDescription(tag.getTag());
            // Every inflated row reuses the same checkbox id, so automatic view-state restore
            // would give all rows one shared state; it is turned off and the checked state comes
            // from selectedFilters instead.
            tagChecks[checkBoxIndex].setSaveEnabled(false);

            filterLL.addView(newView);
            checkBoxIndex++;
        }
    }

    private void setListeners() {
        // Set all listeners
        radioDate.setOnClickListener(v -> {
            radioLikes.setChecked(false);
            radioViews.setChecked(false);
            selectedFilters.setSortBy(SortBy.DATE);
            setApplyState();
        });

        radioViews.setOnClickListener(v -> {
            radioLikes.setChecked(false);
            radioDate.setChecked(false);
            selectedFilters.setSortBy(SortBy.VIEWS);
            setApplyState();
        });

        radioLikes.setOnClickListener(v -> {
            radioDate.setChecked(false);
            radioViews.setChecked(false);
            selectedFilters.setSortBy(SortBy.LIKES);
            setApplyState();
        });

        // Tapping the visible ascending icon switches to descending and swaps which layout is
        // shown, and the reverse for the descending icon.
        ascButton.setOnClickListener(v -> {
            ascLayout.setVisibility(View.GONE);
            descLayout.setVisibility(View.VISIBLE);
            selectedFilters.setFilterOrder(SortOrder.DESC);
            setApplyState();
        });

        descButton.setOnClickListener(v -> {
            descLayout.setVisibility(View.GONE);
            ascLayout.setVisibility(View.VISIBLE);
            selectedFilters.setFilterOrder(SortOrder.ASC);
            setApplyState();
        });

        // Unlike the radio buttons, this listener also fires when setDataOnViews calls setChecked,
        // which just rewrites the same value and recounts.
        freeFirstToggle.setOnCheckedChangeListener((buttonView, isChecked) -> {
            selectedFilters.setFreeFirst(isChecked);
            setApplyState();
        });

        int checkBoxIndex = 0;

        for (Integer tagId : tags.keySet()) {

            // Adds or removes this tag id in the live set returned by getTagIds. Because it is a
            // set, the programmatic setChecked calls in setDataOnViews cause no duplicates, and
            // removing an absent id does nothing.
            tagChecks[checkBoxIndex].setOnCheckedChangeListener((buttonView, isChecked) -> {

                if (isChecked) {
                    selectedFilters.getTagIds().add(tagId);
                } else {
                    selectedFilters.getTagIds().remove(tagId);
                }
                setApplyState();
            });

            checkBoxIndex++;
        }
    }

    // Set apply button data and state
    private void setApplyState() {
        // Counts one for a chosen sort attribute, one for a direction or free-first value
        // differing from its default, plus one per selected tag. Example: LIKES, default
        // direction, free-first flipped and two tags gives 1 + 0 + 1 + 2 = 4, shown as "Apply 4".
        int filtersApplied = 0;

        if (selectedFilters.getSortBy() != SortBy.NONE) {
            filtersApplied++;
        }

        if (selectedFilters.getFilterOrder() != DEFAULT_SORT_ORDER) {
            filtersApplied++;
        }

        if (selectedFilters.isFreeFirst() != showFreeFirst) {
            filtersApplied++;
        }

        filtersApplied += selectedFilters.getTagIds().size();

        // With nothing differing from defaults the button is greyed and disabled, so applying an
        // all-default selection is only possible through reset.
        if (filtersApplied == 0) {
            applyButtonTitle.setText("Apply");
            applyButton.setCardBackgroundColor(getResources().getColor(R.color.oh_disabled));
            applyButton.setEnabled(false);
        } else {
            applyButtonTitle.setText("Apply " + filtersApplied);
            applyButton.setCardBackgroundColor(getResources().getColor(R.color.app_theme_color));
            applyButton.setEnabled(true);
        }
    }

    // Set selected filter data in views
    private void setDataOnViews() {
        // Copies the whole selection into the views; it runs after setListeners, so the tag and
        // switch listeners fire here but leave the selection unchanged.
        switch (selectedFilters.getSortBy()) {
            case DATE:
                radioViews.setChecked(false);
                radioLikes.setChecked(false);
                radioDate.setChecked(true);
                break;

            case LIKES:
                radioViews.setChecked(false);
                radioLikes.setChecked(true);
                radioDate.setChecked(false);
                break;

            case VIEWS:
                radioViews.setChecked(true);
                radioLikes.setChecked(false);
                radioDate.setChecked(false);
                break;

            case NONE:
                radioViews.setChecked(false);
                radioLikes.setChecked(false);
                radioDate.setChecked(false);
                break;
        }

        if (selectedFilters.getFilterOrder() == SortOrder.ASC) {
            descLayout.setVisibility(View.GONE);
            ascLayout.setVisibility(View.VISIBLE);
        } else {
            ascLayout.setVisibility(View.GONE);
            descLayout.setVisibility(View.VISIBLE);
        }

        freeFirstToggle.setChecked(selectedFilters.isFreeFirst());

        int checkBoxIndex = 0;

        for (Integer tagId : tags.keySet()) {
            // Set CheckBox
            tagChecks[checkBoxIndex].setChecked(selectedFilters.getTagIds().contains(tagId));
            checkBoxIndex++;
        }

        // Recounts once at the end so the button reflects the final state even if no listener
        // fired.
        setApplyState();
    }

    // On click event for reset button
    public void onResetClick(View v) {
        // Reset saves at once, so the defaults are stored and filtersChanged becomes true even if
        // the user then leaves without applying.
        resetClicked = true;
        selectedFilters.setSortBy(SortBy.NONE);
        selectedFilters.setFilterOrder(DEFAULT_SORT_ORDER);
        selectedFilters.setFreeFirst(showFreeFirst);
        selectedFilters.setTagIds(new HashSet<>());
        setDataOnViews();

        // Save these default values to shared preferences
        saveFilterOptions();
    }

    @Override
    public void finish() {

        super.finish();
        // Runs after super.finish so the closing slide animation replaces the default transition.
        overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_bottom);
    }

    // Close the activity
    public void onBackPressed(View v) {

        finishActivity();
    }

    @Override
    public void onBackPressed() {
        finishActivity();
    }

    // Set up click even for apply button click
    public void onApplyClicked(View v) {
        // Cleared so that applying after a reset reports a normal apply rather than a reset.
        resetClicked = false;
        saveFilterOptions();
        finishActivity();
    }

    // Finish activity and pass filter result to office hours view
    private void finishActivity() {
        // Always RESULT_OK, even on back; the caller tells cases apart by the two flags.
        // filtersChanged is true only if a save happened in this activity or was restored from
        // saved state.
        Intent intent = new Intent();
        intent.putExtra(RESULT_FILTERS_CHANGED, filtersChanged);
        intent.putExtra(RESET_CLICKED, resetClicked);
        setResult(RESULT_OK, intent);
        finish();
    }

    // Save all selected filters.
    private void saveFilterOptions() {
        selectedFilters.saveFilterData(OfficeHoursFilterActivity.this);
        // Set only here, so it stays true once any save has occurred for the rest of this
        // activity's life.
        filtersChanged = true;
    }

    // Restore filter data from the saved instance state
    private void getSavedInstanceData(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            SortBy sortBy = (SortBy) savedInstanceState.getSerializable(SelectedFilters.KEY_SORT_BY);

            if (sortBy != null) {
                selectedFilters.setSortBy(sortBy);
            }

            SortOrder sortOrder = (SortOrder) savedInstanceState.getSerializable(SelectedFilters.KEY_SORT_ORDER);

            if (sortOrder != null) {
                selectedFilters.setFilterOrder(sortOrder);
            }

            // Tag ids are stored as an ArrayList because Bundle has no set putter; they are turned
            // back into a set here.
            selectedFilters.setTagIds(new HashSet<>(savedInstanceState.getIntegerArrayList(SelectedFilters.KEY_FILTER_TAGS)));

            selectedFilters.setFreeFirst(savedInstanceState.getBoolean(SelectedFilters.KEY_FREE_FIRST));

            filtersChanged = savedInstanceState.getBoolean(RESULT_FILTERS_CHANGED);
            resetClicked = savedInstanceState.getBoolean(RESET_CLICKED);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(SelectedFilters.KEY_SORT_BY, selectedFilters.getSortBy());
        outState.putSerializable(SelectedFilters.KEY_SORT_ORDER, selectedFilters.getFilterOrder());
        outState.putIntegerArrayList(SelectedFilters.KEY_FILTER_TAGS, new ArrayList<>(selectedFilters.getTagIds()));
        // Reads the private field directly, which Java allows from the enclosing class.
        outState.putBoolean(SelectedFilters.KEY_FREE_FIRST, selectedFilters.freeFirst);
        outState.putBoolean(RESULT_FILTERS_CHANGED, filtersChanged);
        outState.putBoolean(RESET_CLICKED, resetClicked);
    }

    // A class to save selected filter data and return this in shared preferences as well as required view
    public static class SelectedFilters {

        static final String KEY_SORT_ORDER = "KEY_OH_SORT_ORDER";
        static final String KEY_SORT_BY = "KEY_OH_SORT_BY";
        static final String KEY_FREE_FIRST = "KEY_OH_FREE_FIRST";

        // Selected filter by
        private SortOrder filterOrder = DEFAULT_SORT_ORDER;
        private SortBy sortBy = SortBy.NONE;
        private boolean freeFirst = showFreeFirst;

        // Key to save tags in shared preference
        static final String KEY_FILTER_TAGS = "KEY_OH_FILTER_TAGS";

        // A set of selected tag ids by user.
        private Set<Integer> tagIds = new HashSet<>();

        /**
         * Leaves every field at its default: no sort attribute, the default direction, the default
         * free-first value and no tags.
         */
        public SelectedFilters() {
        }

        public SelectedFilters(Context context, LinkedHashMap<Integer, OfficeHoursTag> tags) {

            // Get stored data from shared preference
            getSavedFilterData(context, tags);
        }

        // Set filter sort order
        public void setFilterOrder(SortOrder selectedFilterOrder) {
            filterOrder = selectedFilterOrder;
        }

        // Add data for selected tag ids
        void setTagIds(Set<Integer> selectedTags) {
            // Refills the existing set instead of replacing it, so references obtained earlier
            // from getTagIds stay current.
            tagIds.clear();
            tagIds.addAll(selectedTags);
        }

        // Set filter by
        public void setSortBy(SortBy selectedSortBy) {
            sortBy = selectedSortBy;
        }

        // Set free first
        public void setFreeFirst(boolean freeFirst) {
            this.freeFirst = freeFirst;
        }

        // Getters
        public Set<Integer> getTagIds() {
            // Returns the live set, not a copy; the tag checkbox listeners edit the selection
            // through it.
            return tagIds;
        }

        public SortBy getSortBy() {
            return sortBy;
        }

        public SortOrder getFilterOrder() {
            return filterOrder;
        }

        public boolean isFreeFirst() {
            return freeFirst;
        }

        // Get stored filter data shared preference when activity is opened first.
        void getSavedFilterData(Context context, LinkedHashMap<Integer, OfficeHoursTag> tags) {

            String sortByName = SharedPreferenceUtility.getSP(context).getString(KEY_SORT_BY, "");

            // When no sort name is stored the attribute falls back to NONE; valueOf throws
            // IllegalArgumentException for a stored name that matches no constant.
            if (sortByName.isEmpty()) {
                sortBy = SortBy.NONE;
            } else {
                sortBy = SortBy.valueOf(sortByName);
            }

            String sortOrderName = SharedPreferenceUtility.getSP(context).getString(KEY_SORT_ORDER, "");

            // Without a stored direction, filterOrder keeps the value it already holds.
            if (!sortOrderName.isEmpty()) {
                filterOrder = SortOrder.valueOf(sortOrderName);
            }

            freeFirst = SharedPreferenceUtility.getSP(context).getBoolean(KEY_FREE_FIRST, showFreeFirst);

            Set<String> tagIdsList =
                    SharedPreferenceUtility.getSP(context).getStringSet(KEY_FILTER_TAGS, new HashSet<>());

            // Stored ids are strings; each is parsed (a non-numeric entry throws
            // NumberFormatException) and kept only if it is still a key in tags, so ids of tags no
            // longer listed drop out of the selection.
            for (String id : tagIdsList) {
                Integer tagId = Integer.valueOf(id);

                if (tags.get(tagId) != null) {
                    tagIds.add(tagId);
                }
            }
        }

        // Save current filter selections to shared preference.
        void saveFilterData(Context context) {
            SharedPreferences.Editor editor = SharedPreferenceUtility.getSP(context).edit();
            // The enums do not override toString, so the stored text is the constant name that
            // getSavedFilterData passes to valueOf.
            editor.putString(KEY_SORT_ORDER, filterOrder.toString());
            editor.putString(KEY_SORT_BY, sortBy.toString());
            editor.putBoolean(KEY_FREE_FIRST, freeFirst);
            editor.putStringSet(KEY_FILTER_TAGS, getTagStringSet());
            // apply() commits the edit in memory at once and writes to disk in the background.
            editor.apply();
        }

        // Remove a tag from the selection and save the remaining tags
        void removeSavedTag(Context context, Integer filterId) {
            // Writes only the tag key; the sort and free-first entries in preferences stay as they
            // were.
            tagIds.remove(filterId);
            SharedPreferences.Editor editor = SharedPreferenceUtility.getSP(context).edit();
            editor.putStringSet(KEY_FILTER_TAGS, getTagStringSet());
            editor.apply();
        }

        // Selected tag ids as strings, for storing in shared preferences
        Set<String> getTagStringSet() {
            // Builds a fresh set, so the stored value never shares the live tagIds set.
            Set<String> returnSet = new HashSet<>();

            for (Integer id : tagIds) {
                returnSet.add(String.valueOf(id));
            }

            return returnSet;
        }
    }
}
