/*
 * Collects a student's school and graduation year, and also a target score and test date when
 * RegistrationActivity.isLSATMax is set. Focusing the year, score or date field shows the matching
 * NumberPicker in a shared selector area, and scrolling a picker writes the chosen string back
 * into its field. Every text change reruns checkValidFields, which switches the submit card's
 * activated state through mSubmitWatcher; tapping an activated card saves the entries through
 * IntroManager and notifies RegistrationActivity. onViewCreated wires the views first, restores
 * saved text second and builds the pickers last, so the pickers can select the restored values.
 */
package com.daldevel.section_intro.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import com.shawnlin.numberpicker.NumberPicker;
import com.daldevel.MyApplication;
import com.daldevel.R;
import com.daldevel.section_intro.helper.IntroManager;
import com.daldevel.section_intro.view.RegistrationActivity;
import com.daldevel.view.TMaxEditText;

import java.util.ArrayList;

public class StudentInfoFragment extends Fragment
{
    /**
     * Picker type codes shared by initPicker and displayPicker.
     */
    private final static int PICKER_SCORE = 1, PICKER_DATE = 2, PICKER_YEAR = 3;

    /**
     * These are zero-based indexes into the data lists, while picker values are one-based, so
     * every setValue adds 1.
     */
    private int mDefaultIndexScore = 0, mDefaultIndexYear = 0;

    /**
     * initPicker sets these to GONE when a list is empty, and displayPicker applies them in place
     * of VISIBLE.
     */
    private int mScoresPickerVis = View.VISIBLE, mDatesPickerVis = View.VISIBLE;
    /**
     * The test date picker always starts on the first date in the list.
     */
    private final int mDefaultIndexDate = 0;

    private CardView mSubmitButton;
    private TMaxEditText mSchoolView, mYearView, mScoreView, mDateView;
    private NumberPicker mScoresPicker, mDatesPicker, mYearPicker;

    // Keep track as enabled / disabled state of submit button
    private IntroManager.TextWatcher mSubmitWatcher;
    private View mPickerLayout;
    private AppCompatTextView mPickerHeader;

    // Data sets
    private ArrayList<String> mGradYearData, mScoresData, mTestDatesData;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_student_info, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        init(view);
        getSavedInstanceData(savedInstanceState);

        // Set year picker
        mGradYearData = IntroManager.getGradYears();
        // The default year is the middle entry; for example, a list of 7 years gives index 3.
        mDefaultIndexYear = mGradYearData.size() / 2;
        initPicker(PICKER_YEAR, mDefaultIndexYear);

        // Outside LSAT MAX the score and date lists stay null and their pickers are never built,
        // which is why init hides those fields.
        if (RegistrationActivity.isLSATMax)
        {
            // Create scores picker & test dates picker
            final Pair<ArrayList<String>, Integer> targetScoresAndDefault = IntroManager.getTargetScoresAndDefault();
            mScoresData = targetScoresAndDefault.first;
            mDefaultIndexScore = targetScoresAndDefault.second;
            initPicker(PICKER_SCORE, mDefaultIndexScore);
            mTestDatesData = IntroManager.getTestDates(getActivity());
            initPicker(PICKER_DATE, mDefaultIndexDate);
        }
    }


    private void init(View view)
    {
        mSchoolView = (TMaxEditText) view.findViewById(R.id.schoolPrompt);
        mYearView = (TMaxEditText) view.findViewById(R.id.yearPrompt);
        mScoreView = (TMaxEditText) view.findViewById(R.id.targetScorePrompt);
        mDateView = (TMaxEditText) view.findViewById(R.id.examPrompt);

        mScoresPicker = (NumberPicker) view.findViewById(R.id.scorePickerView);
        mDatesPicker = (NumberPicker) view.findViewById(R.id.datePickerView);
        mYearPicker = (NumberPicker) view.findViewById(R.id.yearPickerView);

        mPickerLayout = view.findViewById(R.id.selectorLayout);
        mPickerHeader = (AppCompatTextView) view.findViewById(R.id.pickerHeader);

        mSubmitButton = (CardView) view.findViewById(R.id.submitButton);

        // Initiate auto-complete dropdown for UNIV selection
        ArrayAdapter<String> univList = new ArrayAdapter<>(getActivity(), R.layout.intro_drop_down_item,
                R.id.autoCompleteItem, IntroManager.getUnivList(getActivity()));
        mSchoolView.setAdapter(univList);
        // The Enter key moves focus on through the fields in order: school, then year, then score.
        mSchoolView.setEnterButtonListener(() -> {
            mYearView.requestFocus();
        });

        // Grad year -> (score & test date) or (close keyboard)
        mYearView.setEnterButtonListener( () -> {
            if (RegistrationActivity.isLSATMax)
            {
                mScoreView.requestFocus();
            }
            else
            {
                MyApplication.hideCurrentKeyboard(getActivity());
            }
        });

        // Set a watcher / callback for the button state
        final String desc = getString(R.string.reg_submit_content_desc);
        final String descDis = getString(R.string.reg_submit_content_desc_disabled);
        // The activated state doubles as the enabled flag, because the click listener checks
        // isActivated. The content description changes with it for accessibility.
        mSubmitWatcher = (active) ->
        {
            mSubmitButton.setActivated(active);
            mSubmitButton.setContentDescription(active ? desc : descDis);
        };


        // Listen to text changes - enable button when all fields are filled
        mSchoolView.setTextChangedCallBack(this::checkValidFields);

        // Focus => display number picker for YEAR
        mYearView.setTextChangedCallBack(this::checkValidFields);
        // Gaining focus shows the year picker, and losing focus hides the whole selector area.
        mYearView.setFocusChangedCallBack((state) ->
        {
            displayPicker(PICKER_YEAR, state);
        });


        // If the student is not applying for the LSAT MAX, hide the score and test date fields
        if (!RegistrationActivity.isLSATMax)
        {
            mScoreView.setVisibility(View.GONE);
            mDateView.setVisibility(View.GONE);
            // This hides the selector only at start; focusing the year field makes it visible
            // again through displayPicker.
            mPickerLayout.setVisibility(View.GONE);
        }
        else
        {
            // If student is applying for the LSAT MAX, configure the views from here
            mScoreView.setFocusChangedCallBack((state) ->
            {
                displayPicker(PICKER_SCORE, state);
            });
            mDateView.setFocusChangedCallBack((state) ->
            {
                displayPicker(PICKER_DATE, state);
            });
            mScoreView.setTextChangedCallBack(this::checkValidFields);
            mDateView.setTextChangedCallBack(this::checkValidFields);
        }


        mSubmitButton.setOnClickListener(v -> {
            // Taps are ignored until every required field is filled. The picker listeners are then
            // removed so that later scrolling does not rewrite the fields after saving.
            if (mSubmitButton.isActivated())
            {
                // Clear Listeners
                mScoresPicker.setOnValueChangedListener(null);
                mDatesPicker.setOnValueChangedListener(null);
                mDatesPicker.setOnClickListener(null);
                mYearPicker.setOnValueChangedListener(null);
                // LSAT MAX saves all four fields, and any other mode saves only school and year.
                if (RegistrationActivity.isLSATMax)
                {
                    IntroManager.saveStudentInfo(getActivity(), mSchoolView.getText(), mYearView.getText(),
                            mScoreView.getText(), mDateView.getText());
                }
                else
                {
                    IntroManager.saveStudentInfo(getActivity(), mSchoolView.getText(), mYearView.getText());
                }

                // This guards against a fragment that is already detached; the cast requires the
                // host to be a RegistrationActivity.
                if (getActivity() != null)
                {
                    ((RegistrationActivity)getActivity()).studentInfoSaved();
                }
            }
        });
    }


    private void checkValidFields()
    {
        // School, score and date are trimmed, so input made only of spaces does not count as
        // filled; the year is not trimmed.
        String school = mSchoolView.getText().trim();
        String year = mYearView.getText();

        if (!RegistrationActivity.isLSATMax)
        {
            mSubmitWatcher.changeState(school.length() > 0 && year.length() > 0);
        }
        else
        {
            String score = mScoreView.getText().trim();
            String testDate = mDateView.getText().trim();
            mSubmitWatcher.changeState(school.length() > 0 && year.length() > 0 && score.length() > 0
                    && testDate.length() > 0);
        }
    }

    private void initPicker(int type, final int defaultIndex)
    {
        NumberPicker targetPicker;
        TMaxEditText targetView;
        ArrayList<String> data;

        // The default label falls through to the year case, so an unknown type configures the year
        // picker.
        switch (type)
        {
            case PICKER_SCORE:
                targetPicker = mScoresPicker;
                targetView = mScoreView;
                data = mScoresData;
                break;
            case PICKER_DATE:
                targetPicker = mDatesPicker;
                targetView = mDateView;
                data = mTestDatesData;
                break;

            default:
            case PICKER_YEAR:
                targetPicker = mYearPicker;
                targetView = mYearView;
                data = mGradYearData;
                break;
        }

        // With no data the picker is hidden and no listener is set. The field can then be filled
        // only through the picker header.
        if (data.size() == 0)
        {
            targetPicker.setVisibility(View.GONE);
            if (type == PICKER_SCORE)
                mScoresPickerVis = View.GONE;
            else
                mDatesPickerVis = View.GONE;
            return;
        }

        // Change typeface
        if (getActivity() != null)
        {
            targetPicker.setTypeface(ResourcesCompat.getFont(getActivity(), R.font.museo_sans_500));
            targetPicker.setSelectedTypeface(ResourcesCompat.getFont(getActivity(), R.font.museo_sans_500));
        }

        // The picker runs from 1 to size and shows data[value - 1]. For example, with three
        // entries value 2 shows data[1].
        final CharSequence [] values = data.toArray(new String[data.size()]);
        targetPicker.setMaxValue(data.size());
        targetPicker.setMinValue(1);
        targetPicker.setDisplayedValues((String[]) values);

        // Make sure the default item selected is the matching item in the text view
        // Otherwise, a random (or default index) item is selected but not changed at the text view
        int defaultValue = defaultIndex + 1;
        // Restored text selects its own entry: with data ["A","B","C"] and the field showing "C",
        // indexOf gives 2, so the value is 3. Text that is not in the list, such as the header's
        // string, keeps the default.
        String viewString = targetView.getText();
        if (!TextUtils.isEmpty(viewString))
        {
            int savedIndex = data.indexOf(viewString);
            if (savedIndex != -1)
                defaultValue = savedIndex + 1;
        }

        targetPicker.setValue(defaultValue);
        // Without wrapping, scrolling stops at the first and last entries.
        targetPicker.setWrapSelectorWheel(false);
        targetPicker.setFadingEdgeEnabled(true);
        targetPicker.setAccessibilityDescriptionEnabled(true);
        targetPicker.setScrollerEnabled(true);

        // Only a change of value writes text, so the entry already shown never reaches the field
        // this way. That is why displayPicker fills empty fields itself.
        targetPicker.setOnValueChangedListener((picker, oldVal, newVal) ->
        {
            String pickerValue = data.get(newVal - 1);
            targetView.setText(pickerValue);
        });

        // If there is only one date, tapping the picker selects it
        if (type == PICKER_DATE && data.size() == 1)
        {
            // With a single entry the value can never change, so the value listener alone would
            // never fill the field.
            targetPicker.setOnClickListener((v) -> targetView.setText(data.get(0)));
        }
    }

    /**
     * Hiding ignores the target and collapses the whole selector area, headers included.
     */
    private void displayPicker(int target, boolean state)
    {
        // Hide pickers and header
        if (!state)
        {
            mPickerLayout.setVisibility(View.GONE);
            return;
        }

        mPickerLayout.setVisibility(View.VISIBLE);
        switch (target)
        {
            case PICKER_SCORE:
                mPickerHeader.setVisibility(View.VISIBLE);
                mScoresPicker.setVisibility(mScoresPickerVis);
                mDatesPicker.setVisibility(View.GONE);
                mYearPicker.setVisibility(View.GONE);

                // The header offers an alternative to picking a score; tapping it writes this
                // string into the score field.
                final String defaultScoreString = getString(R.string.not_sure_yet);
                mPickerHeader.setText(defaultScoreString);
                mPickerHeader.setContentDescription(getString(R.string.not_sure_content_desc));
                mPickerHeader.setOnClickListener((v -> {
                    mScoreView.setText(defaultScoreString);
                }));

                // An empty field is filled with the default entry as soon as its picker appears,
                // keeping the field in step with the picker's shown value.
                if (TextUtils.isEmpty(mScoreView.getText()))
                {
                    mScoresPicker.setValue(mDefaultIndexScore + 1);
                    mScoreView.setText(mScoresData.get(mDefaultIndexScore));
                }
                break;

            case PICKER_DATE:
                mPickerHeader.setVisibility(View.VISIBLE);
                mScoresPicker.setVisibility(View.GONE);
                mYearPicker.setVisibility(View.GONE);
                mDatesPicker.setVisibility(mDatesPickerVis);

                final String defaultDateString = getString(R.string.future_exam);
                mPickerHeader.setText(defaultDateString);
                mPickerHeader.setContentDescription(getString(R.string.future_exam_content_desc));
                mPickerHeader.setOnClickListener((v -> {
                    mDateView.setText(defaultDateString);
                }));

                if (TextUtils.isEmpty(mDateView.getText()))
                {
                    mDatesPicker.setValue(mDefaultIndexDate + 1);
                    // With no dates, callOnClick runs the header listener set just above, filling
                    // the field with the future-exam string.
                    if (mTestDatesData.size() > 0)
                    {
                        mDateView.setText(mTestDatesData.get(mDefaultIndexDate));
                    }
                    else
                    {
                        mPickerHeader.callOnClick();
                    }
                }
                break;

            case PICKER_YEAR:
                mPickerHeader.setVisibility(View.GONE);
                mYearPicker.setVisibility(View.VISIBLE);
                mScoresPicker.setVisibility(View.GONE);
                mDatesPicker.setVisibility(View.GONE);

                // The year header is hidden because the year has no alternative answer.
                if (TextUtils.isEmpty(mYearView.getText()))
                {
                    mYearPicker.setValue(mDefaultIndexYear + 1);
                    mYearView.setText(mGradYearData.get(mDefaultIndexYear));
                }
                break;
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Keep the window from adjusting to the keyboard while this fragment is shown
        if (getActivity() != null) getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Resizing for the keyboard is switched back on when the fragment leaves the screen.
        if (getActivity() != null) getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }


    /**
     * Bundle keys for each field's saved state.
     */
    private static final String KEY_SCHOOL = "KEY_SCHOOL", KEY_YEAR = "KEY_YEAR", KEY_SCORE = "KEY_SCORE", KEY_DATE = "KEY_DATE";

    /**
     * This runs before the pickers are built, so initPicker sees the restored text. Score and date
     * are restored only in LSAT MAX mode, matching what onSaveInstanceState writes.
     */
    private void getSavedInstanceData(Bundle savedInstanceState)
    {
        // Restore saved data
        if (savedInstanceState != null)
        {
            mSchoolView.restoreInstanceState(savedInstanceState.getParcelable(KEY_SCHOOL));
            mYearView.restoreInstanceState(savedInstanceState.getParcelable(KEY_YEAR));
            if (RegistrationActivity.isLSATMax)
            {
                mScoreView.restoreInstanceState(savedInstanceState.getParcelable(KEY_SCORE));
                mDateView.restoreInstanceState(savedInstanceState.getParcelable(KEY_DATE));
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Save the user's entries
        outState.putParcelable(KEY_SCHOOL, mSchoolView.saveInstanceState());
        outState.putParcelable(KEY_YEAR, mYearView.saveInstanceState());
        if (RegistrationActivity.isLSATMax)
        {
            outState.putParcelable(KEY_SCORE, mScoreView.saveInstanceState());
            outState.putParcelable(KEY_DATE, mDateView.saveInstanceState());
        }
    }
}
