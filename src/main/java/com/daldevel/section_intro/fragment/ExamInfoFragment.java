package com.daldevel.section_intro.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import com.shawnlin.numberpicker.NumberPicker;
import com.daldevel.R;
import com.daldevel.model.PackageInfo;
import com.daldevel.model.PackageInfoDetails;
import com.daldevel.model.State;
import com.daldevel.model.StateDetails;
import com.daldevel.section_intro.adapter.StateArrayAdapter;
import com.daldevel.section_intro.helper.IntroManager;
import com.daldevel.section_intro.view.RegistrationActivity;
import com.daldevel.util.APILogManager;
import com.daldevel.util.BarMaxUtils;
import com.daldevel.util.Utility;
import com.daldevel.view.TMaxEditText;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * This class is a fragment class to be used for entering the exam information.
 */
public class ExamInfoFragment extends Fragment {

    // Code for Course Picker
    private static final int PICKER_COURSE = 1;
    // Code for Date picker
    private static final int PICKER_DATE = 2;
    // Reference to keep information about the Spinner
    private NumberPicker mPicker;
    /**
     * The container that is shown while the course or date prompt has focus.
     */
    private View mPickerLayout;
    //Reference to the part of UI that shows the state text view
    private TMaxEditText mStateView;
    //stores the reference to the text that contains course code
    private TMaxEditText mCourseView;
    //stores the reference to the text that contains exam date
    private TMaxEditText mDateView;
    // Key for the States Next Clicked State.
    private static final String KEY_STATE_NEXT_CLICKED = "KEY_STATE_NEXT_CLICKED";
    // Key for the States Information.
    private static final String KEY_STATE = "KEY_STATE";
    // Key for the Course Information.
    private static final String KEY_COURSE = "KEY_COURSE";
    // Key for the Exams Information.
    private static final String KEY_DATE = "KEY_DATE";
    //Boolean value to check if user had pressed the next button
    private boolean mStateNextClicked = false;
    // Array to store the current courses displayed on the UI
    private ArrayList<String> mCourseData;
    // Array to store the current dates displayed on the UI
    private ArrayList<String> mExamDateData;
    // Reference to keep information about the Picker Header
    private AppCompatTextView mPickerHeader;
    // Stores the next and submit button of the footer
    private CardView mSubmitButton;
    // The footer button title
    private AppCompatTextView mFooterButtonTitle;
    // The error text
    private AppCompatTextView mErrorTextView;
    // Reference to Program Info
    private PackageInfo mCourseInfo;
    // Holds the array of currently implemented states.
    private ArrayList<String> mStatesData;
    // Holds all states information
    private State mStatesInfoMap;
    // Toggles the footer button's activated state and content description.
    private IntroManager.TextWatcher mFooterWatcher;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_exam_info, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // init must run before the restore step, because restoring fills the views and moves focus
        // between them.
        init(view);
        getSavedInstanceData(savedInstanceState);
    }

    /**
     * Initializes the UI such as buttons and listeners
     */
    private void init(@NonNull View rootView) {
        mStateView = rootView.findViewById(R.id.statePrompt);
        mCourseView = rootView.findViewById(R.id.coursePrompt);
        mDateView = rootView.findViewById(R.id.examPrompt);
        mPicker = rootView.findViewById(R.id.datePickerView);
        mPickerLayout = rootView.findViewById(R.id.selectorLayout);
        mPickerHeader = rootView.findViewById(R.id.pickerHeader);
        mSubmitButton = rootView.findViewById(R.id.submitButton);
        mFooterButtonTitle = rootView.findViewById(R.id.submitButtonText);
        mErrorTextView = rootView.findViewById(R.id.errorText);
        //If the header date is chosen it is displayed on the input prompt
        mPickerHeader.setOnClickListener(view -> mDateView.setText(mPickerHeader.getText().toString()));
        // The order matters. Only displayFooterButton assigns mFooterWatcher, and the text-change
        // callbacks call it.
        initStatesView();
        initCourseView();
        initDateView();
        displayFooterButton(true, mCourseView);
    }

    /**
     * This initializes the state view TextField and TMaxEditText
     */
    private void initStatesView() {
        // Any edit to the state field undoes progress through the form: the next flag, the error
        // and any later selections.
        mStateView.setTextChangedCallBack(() -> {
            mStateNextClicked = false;
            mErrorTextView.setVisibility(View.GONE);
            // An exact, case-sensitive match against the visible state names is required.
            if (mStatesData.indexOf(mStateView.getText()) == -1) {
                //input not found in the list so hide the next views
                mCourseView.setVisibility(View.GONE);
                mCourseView.setText("");
                mDateView.setVisibility(View.GONE);
                mDateView.setText("");
                mFooterWatcher.changeState(false);
            } else {
                mFooterWatcher.changeState(true);
            }
            // The footer goes back to Next, targeting the course prompt.
            displayFooterButton(true, mCourseView);
        });
        mStatesInfoMap = BarMaxUtils.getStates(getResources().openRawResource(R.raw.states_details));
        HashMap<String, String> stateIconUrls = new HashMap<>();
        mStatesData = new ArrayList<>();
        // If the states cannot be read, the error is logged and the flow skips ahead as if the
        // exam info were saved, leaving the list empty.
        if (mStatesInfoMap == null) {
            APILogManager.getManager().logError(getActivity(), APILogManager.ErrorType.GenericError,
                    "Unable to read states info in barmax");
            if (getActivity() != null) {
                ((RegistrationActivity) getActivity()).examInfoSaved();
            }
        } else {
            for (Map.Entry<String, StateDetails> entry : mStatesInfoMap.getStates().entrySet()) {
                // Only entries flagged to show are offered. If two entries share a name, the list
                // holds both but the icon map keeps the later one.
                if (entry.getValue().isShow()) {
                    String name = entry.getValue().getName();
                    mStatesData.add(name);
                    stateIconUrls.put(name, entry.getValue().getImage());
                }
            }
        }
        StateArrayAdapter adapter = new StateArrayAdapter(getActivity(), mStatesData, stateIconUrls);
        mStateView.setAdapter(adapter);
        mStateView.setEnterButtonListener(() -> {
            mStateNextClicked = true;
            if (isStateEnteredValid()) {
                //input was found
                mCourseView.setText("");
                mCourseView.requestFocus();
            }
        });
    }

    /**
     * This method helps you determine if state name entered is found in the states list.
     */
    private boolean isStateEnteredValid() {
        // The same exact-match rule as the text-change callback.
        if (mStatesData.indexOf(mStateView.getText()) != -1) {
            mErrorTextView.setVisibility(View.GONE);
            return true;
        } else {
            //show the error and don't do anything
            mErrorTextView.setVisibility(View.VISIBLE);
            mErrorTextView.setText(R.string.no_states_error);
            mErrorTextView.setContentDescription(getString(R.string.no_states_error_desc));
        }
        return false;
    }

    /**
     * This initializes the Course view TextField and TMaxEditText
     */
    private void initCourseView() {
        mCourseView.setVisibility(View.GONE);
        // Gaining focus opens the course picker and losing focus hides it.
        mCourseView.setFocusChangedCallBack(hasFocus -> {
            displayPicker(PICKER_COURSE, hasFocus);
        });
        // Changing the course invalidates the date, so the date is cleared and hidden.
        mCourseView.setTextChangedCallBack(() -> {
            mDateView.setVisibility(View.GONE);
            mDateView.setText("");
            mFooterWatcher.changeState(!TextUtils.isEmpty(mCourseView.getText()));
        });
        mCourseData = new ArrayList<>();
        mCourseInfo = BarMaxUtils.getPackageInfos(getResources().openRawResource(R.raw.package_info));
    }

    /**
     * Displays the course prompt and also the correct courses based on the state prompt.
     */
    private void displayCoursePrompt() {
        //show the course prompt
        mCourseView.setVisibility(View.VISIBLE);
        String stateText = mStateView.getText();
        mCourseData.clear();
        // Looked up by the typed text, so a match is found only where a map key equals the
        // displayed name.
        StateDetails stateDetails = mStatesInfoMap.getStates().get(stateText);
        if (stateDetails == null) {
            APILogManager.getManager().logError(getActivity(), APILogManager.ErrorType.GenericError,
                    "Unable to read states details in barmax");
            return;
        }
        for (Integer course : stateDetails.getC()) {
            PackageInfoDetails packageInfoDetails = mCourseInfo.getPackageInfo().get(String.valueOf(course));
            // Entries with no package info are skipped without logging.
            if (packageInfoDetails == null) {
                continue;
            }
            mCourseData.add(packageInfoDetails.getId());
        }
        //display the initial courses information
        initPicker(PICKER_COURSE, mCourseData);
    }

    /**
     * This initializes the Date view TextField and TMaxEditText
     */
    private void initDateView() {
        mExamDateData = new ArrayList<>();
        mDateView.setVisibility(View.GONE);
        mDateView.setFocusChangedCallBack(hasFocus -> {
            displayPicker(PICKER_DATE, hasFocus);
        });
        mDateView.setTextChangedCallBack(() -> {
            // The date is trimmed, so a value of only spaces counts as empty.
            String examDate = mDateView.getText().trim();
            mFooterWatcher.changeState(examDate.length() > 0);
        });
    }

    /**
     * Displays the date prompt and also the test dates for the selected course.
     */
    private void displayDatePrompt() {
        //show the date prompt
        mDateView.setVisibility(View.VISIBLE);
        String courseText = mCourseView.getText();
        mExamDateData.clear();
        // If the course text has no id mapping, null is passed on.
        mExamDateData.addAll(IntroManager.getTestDates(getActivity(), Utility.courseIDByCourseName.get(courseText)));
        //display the initial date information
        initPicker(PICKER_DATE, mExamDateData);
    }

    /**
     * This method helps with initializing the picker with the latest information whenever the data array
     * is passed.
     *
     * @param nextAction  Action helps to identify the type of data to be displayed.
     * @param displayData data to be displays
     */
    private void initPicker(int nextAction, @NonNull final ArrayList<String> displayData) {
        // With no items the picker is hidden and the field is left as it is.
        if (displayData.size() == 0) {
            mPicker.setVisibility(View.GONE);
            return;
        }
        mPicker.setVisibility(View.VISIBLE);
        final TMaxEditText autoView;
        // Picker values are 1-based: value n shows displayData.get(n - 1). For example, 3 items
        // give range 1..3, and value 2 shows index 1.
        int position = 1;
        if (nextAction == PICKER_COURSE) {
            //Filling in the course data initially
            autoView = mCourseView;
        } else {
            //Filling in the date data initially
            autoView = mDateView;
        }
        if (getActivity() != null) {
            mPicker.setTypeface(ResourcesCompat.getFont(getActivity(), R.font.museo_sans_500));
            mPicker.setSelectedTypeface(ResourcesCompat.getFont(getActivity(), R.font.museo_sans_500));
        }
        String[] pickerData = displayData.toArray(new String[displayData.size()]);
        // The range 1..size gives exactly one slot per entry in pickerData.
        mPicker.setMaxValue(displayData.size());
        mPicker.setMinValue(1);
        mPicker.setDisplayedValues(pickerData);
        String autoViewText = autoView.getText();
        // An existing entry that is still in the list keeps its position. Otherwise the picker
        // starts at the first item.
        if (!TextUtils.isEmpty(autoViewText)) {
            int index = displayData.indexOf(autoViewText);
            if (index != -1) {
                position = index + 1;
            }
        } else {
            // An empty field is filled with the first item, so the field matches where the picker
            // starts.
            autoView.setText(displayData.get(0));
        }
        mPicker.setValue(position);
        mPicker.setWrapSelectorWheel(false);
        mPicker.setFadingEdgeEnabled(true);
        mPicker.setAccessibilityDescriptionEnabled(true);
        mPicker.setScrollerEnabled(true);
        // With one item the value can never change, so a tap selects it instead.
        if (displayData.size() == 1) {
            mPicker.setOnClickListener(view -> autoView.setText(displayData.get(0)));
        }
        mPicker.setOnValueChangedListener((picker, oldVal, newVal) -> {
            // newVal is 1-based, so 1 is subtracted to index the list.
            String newValue = displayData.get(newVal - 1);
            autoView.setText(newValue);
        });
        //Set the height in dp
        int height = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 130, getResources().getDisplayMetrics()));
        //Creating linear layout params
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, height);
        lp.gravity = Gravity.CENTER;
        mPicker.setLayoutParams(lp);
    }

    /**
     * This method displays or hides the contents for Picker Header based on the boolean value
     *
     * @param statePickerActive boolean value indicating if the picker is active or not
     */
    private void displayPicker(int nextAction, boolean statePickerActive) {
        // Losing focus hides the whole picker area, header included.
        if (!statePickerActive) {
            //if the prompt lost focus
            mPickerLayout.setVisibility(View.GONE);
        } else {
            //prompt has focus
            if (nextAction == PICKER_COURSE) {
                //Hide the header
                mPickerHeader.setVisibility(View.GONE);
                //Show the footer button
                displayFooterButton(true, mDateView);
                displayCoursePrompt();
            } else {
                //Show the header
                mPickerHeader.setVisibility(View.VISIBLE);
                //Show the footer button
                displayFooterButton(false, null);
                //show date prompt
                displayDatePrompt();
            }
            // The area is shown only after the prompt and picker are filled.
            mPickerLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * This method sets up the footer button for the layout
     */
    private void displayFooterButton(boolean showNext, TMaxEditText requestFocus) {
        // Each call replaces both the click listener and the watcher. The button keeps its current
        // activated state until the next changeState.
        String activateString;
        String disableString;
        View.OnClickListener onClickListener;
        if (showNext) {
            activateString = getString(R.string.date_next_content_desc);
            disableString = getString(R.string.date_next_content_desc_disabled);
            onClickListener = view -> {
                if (mSubmitButton.isActivated() && requestFocus != null) {
                    // Detaching the picker listeners stops scrolling from writing into the
                    // previous field before initPicker binds the next one.
                    mPicker.setOnClickListener(null);
                    mPicker.setOnValueChangedListener(null);
                    // Emptying the target field first makes initPicker prefill it with the first
                    // item when focus opens the picker.
                    requestFocus.setText("");
                    requestFocus.requestFocus();
                    // This is set for the course-to-date step too, so restoring focus also runs
                    // after that step.
                    mStateNextClicked = true;
                }
            };
            mFooterButtonTitle.setText(R.string.next);
        } else {
            activateString = getString(R.string.reg_submit_content_desc);
            disableString = getString(R.string.reg_submit_content_desc_disabled);
            onClickListener = view -> {
                if (mSubmitButton.isActivated()) {
                    mPicker.setOnClickListener(null);
                    mPicker.setOnValueChangedListener(null);
                    // The course is saved as the id mapped from its name, which is null if there
                    // is no mapping.
                    IntroManager.saveExamInfo(getActivity(), mStateView.getText(),
                            Utility.courseIDByCourseName.get(mCourseView.getText()), mDateView.getText());
                    if (getActivity() != null) {
                        ((RegistrationActivity) getActivity()).examInfoSaved();
                    }
                }
            };
            mFooterButtonTitle.setText(R.string.submit);
        }
        mFooterWatcher = state -> {
            mSubmitButton.setActivated(state);
            mSubmitButton.setContentDescription(state ? activateString : disableString);
        };
        mSubmitButton.setOnClickListener(onClickListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        //while the exam info fragment is displayed the keyboard does not resize the window
        if (getActivity() != null)
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
    }

    @Override
    public void onPause() {
        super.onPause();
        //restore resizing for the other screens
        if (getActivity() != null)
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    /**
     * Gets the required data from saved instance to re-render the fragment on configuration change.
     *
     * @param savedInstanceState The saved instance state of the view
     */
    private void getSavedInstanceData(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            mStateView.restoreInstanceState(savedInstanceState.getParcelable(KEY_STATE));
            mCourseView.restoreInstanceState(savedInstanceState.getParcelable(KEY_COURSE));
            mDateView.restoreInstanceState(savedInstanceState.getParcelable(KEY_DATE));
            // Defaults to false when absent.
            mStateNextClicked = savedInstanceState.getBoolean(KEY_STATE_NEXT_CLICKED);
            //Based on the restored state for the next button
            if (mStateNextClicked && isStateEnteredValid()) {
                // Focus restores the chain in order: course focus fills the course picker, then
                // date focus follows if a course was chosen.
                mCourseView.requestFocus();
                if (!TextUtils.isEmpty(mCourseView.getText())) {
                    mDateView.requestFocus();
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(KEY_STATE, mStateView.saveInstanceState());
        outState.putParcelable(KEY_COURSE, mCourseView.saveInstanceState());
        outState.putParcelable(KEY_DATE, mDateView.saveInstanceState());
        outState.putBoolean(KEY_STATE_NEXT_CLICKED, mStateNextClicked);
    }
}
