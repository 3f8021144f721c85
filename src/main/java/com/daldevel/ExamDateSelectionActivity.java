/*
 * Lets the user pick an exam date from dates read from a local database, drawn as month/day cells
 * grouped under year headers and wrapped into rows sized to the screen width, plus a separate card
 * that selects FUTURE_EXAM_DATE. initializeDateViews builds mDates (sorted, with FUTURE_EXAM_DATE
 * appended last) and the parallel views array, wires one click listener per cell, and restores the
 * stored date through selectTheDay. selectTheDay stores the choice in shared preferences, sets an
 * OK result with need_refresh, restyles every cell and reports to analytics for logged-in users. A
 * click also sends the date to the server and finishes the activity 400 ms later. Toggling the
 * sabbath switch rebuilds the whole list and saves the switch state.
 */
package com.daldevel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.daldevel.analytics.IntercomAnalytics;
import com.daldevel.testMaxAPI.API;
import com.daldevel.testMaxAPI.APIRequest;
import com.daldevel.testMaxAPI.Parameter;
import com.daldevel.testMaxAPI.helper.SettingsType;
import com.daldevel.util.BarMaxUtils;
import com.daldevel.util.IntercomUtils;
import com.daldevel.util.SharedPreferenceUtility;
import com.daldevel.util.Utility;
import com.daldevel.util.database.TestDatesDbUtil;
import com.daldevel.view.popup.PopUpController;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class ExamDateSelectionActivity extends BaseActivity {

    /**
     * Format shared by stored dates, the database strings sorted here and FUTURE_EXAM_DATE;
     * parseDate relies on its fixed character positions.
     */
    public static final String EXAM_DATE_SAVE_FORMAT = "yyyy-MM-dd";
    private static final String TAG = "ExamDateSelection";
    public final static String FUTURE_EXAM_DATE = "2050-01-01";
    private CardView futureExamButton;
    /**
     * Cells for the database dates only, so views[i] pairs with mDates.get(i) and views.length
     * equals futureExamDateIndex; the future date has no entry here.
     */
    private View[] views;
    /**
     * -1 means nothing is selected; otherwise this is an index into mDates, equal to
     * futureExamDateIndex when the future card is chosen.
     */
    private int selectedDateIndex;
    private int futureExamDateIndex = 0;
    private ArrayList<String> mDates;

    String[] selectedDate;

    public static void startActivity(Context context) {
        Intent intent = new Intent(context, ExamDateSelectionActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Reset before initializeDateViews, which changes it only when the stored date matches an
        // entry.
        selectedDateIndex = -1;
        setContentView(R.layout.activity_select_exam_date_layout);

        boolean isSabbathSelected = SharedPreferenceUtility.getSabbathSelected(getApplicationContext());
        initializeDateViews(isSabbathSelected);
        Utility.setApplicationContext(getApplicationContext());

        //hide sabbath data on possible BarMax version
        if (Utility.isBarMax()) {
            View parentSabbath = findViewById(R.id.sabbathParentView);
            parentSabbath.setVisibility(View.INVISIBLE);
        }

        SwitchCompat sabbathToggleButton = findViewById(R.id.sabbathToggleButton);
        sabbathToggleButton.setChecked(isSabbathSelected);
        // Rebuilds with the new value first, then persists it.
        sabbathToggleButton.setOnCheckedChangeListener((buttonView, isChecked) -> {
            initializeDateViews(isChecked);
            SharedPreferenceUtility.setSabbathSelected(getApplicationContext(), isChecked);
        });
    }

    private void initializeDateViews(boolean isSabbathSelected) {
        mDates = new ArrayList<>();

        // When Utility.isLsatMax() is true the course argument is fixed at 10; otherwise it is the
        // selected course from preferences.
        if (Utility.isLsatMax()) {
            mDates = TestDatesDbUtil.getDates(getApplicationContext(), 10, isSabbathSelected);
        } else {
            mDates = TestDatesDbUtil.getDates(getApplicationContext(),
                    SharedPreferenceUtility.getCourseSelected(getApplicationContext()), isSabbathSelected);
        }

        // Sized before FUTURE_EXAM_DATE is appended, so it holds exactly one slot per database
        // date.
        views = new View[mDates.size()];

        // Each string is parsed with EXAM_DATE_SAVE_FORMAT and compared as a date, oldest first; a
        // string that does not parse aborts with IllegalArgumentException.
        Collections.sort(mDates, new Comparator<String>() {

            final DateFormat f = new SimpleDateFormat(EXAM_DATE_SAVE_FORMAT, Locale.getDefault());

            @Override
            public int compare(String o1, String o2) {
                try {
                    return f.parse(o1).compareTo(f.parse(o2));
                } catch (ParseException e) {
                    throw new IllegalArgumentException(e);
                }
            }
        });

        // Appended after sorting so it is always the last index, which the cell loop below skips
        // and the future card uses.
        mDates.add(FUTURE_EXAM_DATE);
        futureExamDateIndex = mDates.size() - 1;

        selectedDate = new String[3];
        Arrays.fill(selectedDate, "");

        // A null stored date is treated as empty, so the equals checks below cannot match it and
        // nothing is preselected.
        String date = SharedPreferenceUtility.getExamDate(getApplicationContext());
        if(date == null)
            date = "";

        // More than one entry means at least one database date besides FUTURE_EXAM_DATE; with
        // none, no year sections are drawn and only the future card can be chosen.
        if (mDates.size() > 1) {
            int j = 0;

            LinearLayout screenInfoForDateLayout = findViewById(R.id.examDateList);
            screenInfoForDateLayout.removeAllViews();

            LayoutInflater inflater = LayoutInflater.from(this);
            // The first sorted date gives the first year header; later headers are added whenever
            // the year part changes, which groups correctly only because mDates is sorted.
            String currentYear = parseDate(mDates.get(0))[0];

            View view = inflater.inflate(R.layout.item_exam_date, screenInfoForDateLayout, false);
            AppCompatTextView textView = view.findViewById(R.id.date_year);
            textView.setText(currentYear);
            screenInfoForDateLayout.addView(view);

            LinearLayout datesScreenInfoForDateLayout = view.findViewById(R.id.circular_dates_ll);

            datesScreenInfoForDateLayout.removeAllViews();
            LinearLayout linearLayoutNew = new LinearLayout(this);
            linearLayoutNew.removeAllViews();
            linearLayoutNew.setOrientation(LinearLayout.HORIZONTAL);
            linearLayoutNew.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            DisplayMetrics displayMetrics = getApplicationContext().getResources().getDisplayMetrics();
            float dpWidth = displayMetrics.widthPixels / displayMetrics.density;
            // Cells per row, allowing 100 dp per cell; for example, 1080 px at density 2.625 gives
            // about 411 dp, so 4 cells per row.
            int noOfLayouts = (int) dpWidth / 100;

            // Stops before the last index so FUTURE_EXAM_DATE gets no cell; i and j advance
            // together, so j always equals i.
            for (int i = 0; i < mDates.size() - 1; i++) {

                String[] curDateSplit = parseDate(mDates.get(i));

                // On a year change the partly filled row is attached to the previous year's
                // container before a new header and container are inflated.
                if (!curDateSplit[0].equals(currentYear)) {

                    datesScreenInfoForDateLayout.addView(linearLayoutNew);
                    currentYear = curDateSplit[0];

                    view = inflater.inflate(R.layout.item_exam_date, screenInfoForDateLayout, false);
                    textView = view.findViewById(R.id.date_year);
                    textView.setText(curDateSplit[0]);
                    screenInfoForDateLayout.addView(view);

                    datesScreenInfoForDateLayout = view.findViewById(R.id.circular_dates_ll);
                    datesScreenInfoForDateLayout.removeAllViews();
                    linearLayoutNew = new LinearLayout(this);
                    linearLayoutNew.setOrientation(LinearLayout.HORIZONTAL);
                    linearLayoutNew.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    linearLayoutNew.removeAllViews();
                }

                // A row holding a multiple of noOfLayouts cells, zero included, is attached and
                // replaced with a new one. A row is therefore added once it reaches noOfLayouts
                // cells, and a fresh empty row also passes the test, so each year container first
                // receives an empty row.
                if (linearLayoutNew.getChildCount() % noOfLayouts == 0) {

                    datesScreenInfoForDateLayout.addView(linearLayoutNew);

                    linearLayoutNew = new LinearLayout(this);
                    linearLayoutNew.setOrientation(LinearLayout.HORIZONTAL);
                    linearLayoutNew.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    linearLayoutNew.removeAllViews();
                }
                View monthDayView = inflater.inflate(R.layout.custom_exam_month_day, datesScreenInfoForDateLayout, false);

                AppCompatTextView dateMonth = monthDayView.findViewById(R.id.exam_month);
                // A month part of "03" parses to 3 and selects Utility.MONTHS[2]; the content
                // description repeats month, day and year for screen readers.
                dateMonth.setText(Utility.MONTHS[Integer.parseInt(curDateSplit[1]) - 1]);

                AppCompatTextView dateDay = monthDayView.findViewById(R.id.exam_day);
                dateDay.setText(curDateSplit[2]);
                linearLayoutNew.addView(monthDayView);
                monthDayView.setContentDescription(Utility.MONTHS[Integer.parseInt(curDateSplit[1]) - 1] +
                        " " + curDateSplit[2] + ", " + currentYear);

                views[j] = monthDayView;
                // Remembers which cell holds the stored date so it is shown as selected below.
                if (date.equals(mDates.get(j)))
                    selectedDateIndex = j;
                j++;
            }

            // Attaches the last row built in the loop, but only to a container that already has
            // rows.
            if (datesScreenInfoForDateLayout.getChildCount() != 0)
                datesScreenInfoForDateLayout.addView(linearLayoutNew);

        }

        futureExamButton = findViewById(R.id.futureExamButton);
        // animateViews uses futureExamButton without a null check, so the layout is expected to
        // provide this card.
        if (futureExamButton != null) {
            futureExamButton.setOnClickListener(getSelectDayListener(futureExamDateIndex));
        }

        if(date.equals(FUTURE_EXAM_DATE)) {
            selectedDateIndex = futureExamDateIndex;
        }

        for (int i = 0; i < views.length; i++) {
            views[i].setOnClickListener(getSelectDayListener(i));
        }

        // Restores the stored choice; when selectedDateIndex is -1, selectTheDay returns at once.
        selectTheDay(selectedDateIndex);
    }

    //set select day listener
    private View.OnClickListener getSelectDayListener(int dayIndex) {
        // Each listener captures its own index; the 400 ms delay lets the highlight show before
        // finish, and the server update is not awaited.
        return view -> {
            selectTheDay(dayIndex);
            updateDateOnServer(mDates.get(dayIndex));

            view.postDelayed(ExamDateSelectionActivity.this::finish, 400);
        };
    }

    /**
     * Splits a yyyy-MM-dd string by fixed positions into year, two-digit month and day with no
     * validation, so other layouts give wrong parts or throw StringIndexOutOfBoundsException.
     */
    private String[] parseDate(String date) {
        String[] parsedDate = new String[3];
        parsedDate[0] = date.substring(0, 4); //extracting the year
        parsedDate[1] = date.substring(5, 7); //extracting the month
        parsedDate[2] = date.substring(8);
        return parsedDate;
    }

    private void selectTheDay(int dayIndex) {
        if (dayIndex == -1) {
            return;
        }

        // Also runs from initializeDateViews when the stored date is restored, so the preference
        // write, the result and the analytics happen then too, not only on a click.
        selectedDateIndex = dayIndex;

        Intent returnIntent = new Intent();
        // The caller receives RESULT_OK with need_refresh set to true whenever any date has been
        // selected, a restored one included.
        returnIntent.putExtra("need_refresh", true);
        setResult(Activity.RESULT_OK, returnIntent);
        SharedPreferenceUtility.setExamDate(getApplicationContext(), mDates.get(dayIndex));

        animateViews();

        // Analytics are sent only when a user id is stored, -1 meaning none.
        if (SharedPreferenceUtility.getUserId(this) != -1) {
            IntercomAnalytics.trackExamDate(mDates.get(dayIndex));
            IntercomAnalytics.trackSelectedExamDateAt();
            IntercomUtils.updateUser(this);
        }
    }

    private void updateDateOnServer(String date) {
        // The date is sent as the test_date case of a SettingsType JSON string; processSilently
        // gets no callback, so this screen does not react to the outcome.
        Parameter settingsParam = new Parameter(Parameter.ID.settings,
                new SettingsType(SettingsType.Case.test_date, date).getJsonString());
        APIRequest request = new APIRequest(getApplicationContext(), API.Action.UpdateUserProfileSettings, settingsParam);
        API.getManager().processSilently(getApplicationContext(), request);
    }

    private void styleForUnselectedDay(int index) {
        LinearLayout examMonthDayContainerLL = views[index].findViewById(R.id.month_day_container_LL);
        Drawable unwrappedDrawable = AppCompatResources.getDrawable(getApplicationContext(), R.drawable.exam_date_inner_circles);
        Drawable wrappedDrawable = DrawableCompat.wrap(unwrappedDrawable);
        DrawableCompat.setTint(wrappedDrawable, Color.WHITE);
        examMonthDayContainerLL.setBackground(wrappedDrawable);

        ((AppCompatTextView) views[index].findViewById(R.id.exam_month)).setTextColor(
                ContextCompat.getColor(getApplicationContext(), R.color.date_text_color));
        ((AppCompatTextView) views[index].findViewById(R.id.exam_day)).setTextColor(
                ContextCompat.getColor(getApplicationContext(), R.color.date_text_color));
    }

    /**
     * No animation runs here: every cell is restyled, the selected one tinted with the theme color
     * and given white text, the rest through styleForUnselectedDay.
     */
    private void animateViews() {
        int appColor = ContextCompat.getColor(getApplicationContext(), R.color.app_theme_color);
        for (int i = 0; i < views.length; i++) {
            if (i != selectedDateIndex) {
                styleForUnselectedDay(i);
            } else {
                LinearLayout examMonthDayContainerLL = views[i].findViewById(R.id.month_day_container_LL);
                Drawable unwrappedDrawable = AppCompatResources.getDrawable(getApplicationContext(), R.drawable.exam_date_inner_circles);
                Drawable wrappedDrawable = DrawableCompat.wrap(unwrappedDrawable);
                DrawableCompat.setTint(wrappedDrawable, appColor);
                examMonthDayContainerLL.setBackground(wrappedDrawable);
                ((AppCompatTextView) views[i].findViewById(R.id.exam_month)).setTextColor(Color.WHITE);
                ((AppCompatTextView) views[i].findViewById(R.id.exam_day)).setTextColor(Color.WHITE);
            }
        }

        AppCompatTextView futureExamTextView = futureExamButton.findViewById(R.id.futureExamTextView);
        // The future card is highlighted only when the selection is the last mDates index, which
        // no cell can match because views stops one short.
        if (selectedDateIndex == futureExamDateIndex) {
            futureExamButton.setCardBackgroundColor(appColor);
            futureExamTextView.setTextColor(Color.WHITE);
        } else {
            futureExamButton.setCardBackgroundColor(Color.WHITE);
            futureExamTextView.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.date_text_color));
        }
    }

    @Override
    public void finish() {
        // Runs on every finish of this activity, including the delayed finish after a click.
        BarMaxUtils.updateBarMaxSuperProp(getApplicationContext());
        super.finish();
    }

    /**
     * Takes a View so it can be used as a click handler.
     */
    public void onClickBack(View view) {
        onBackPressed();
    }

    /**
     * Only shows an informational popup and changes no state.
     */
    public void onSabbathInfoClick(View view) {
        new PopUpController(getLifecycle(), this,
                R.drawable.popup_app_icon, R.string.sabbath_obs, R.string.sabbath_info, R.string.dismiss);
    }
}
