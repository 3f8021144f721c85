/*
 * Builds the pieces of a diagnostic exam review screen. Each view method inflates a layout with no
 * parent, fills its text, colours and images from the arguments, sets an accessibility
 * description, and returns the view for the caller to attach. The inflater and context given at
 * construction are shared by every method for inflation, resources and dp-to-pixel conversion.
 * setupGraphView fills a BarChart with score counts and colours one bar per score.
 * getMenuIDForDiagnosticExam maps an exam name to a fixed numeric ID according to which digit from
 * 1 to 6 it contains.
 */
package com.daldevel;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;
import androidx.core.content.res.ResourcesCompat;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.daldevel.util.Utility;
import com.daldevel.util.database.DiagReviewActivityDbUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CustomViewsDiagReview {

    private static int MIN_BAR_HEIGHT = 100;

    private Context context;
    private LayoutInflater inflater;

    /**
     * Package-private constructor; both arguments are kept for the object's lifetime and used by
     * every builder below.
     */
    CustomViewsDiagReview(LayoutInflater inflater, Context context) {
        this.context = context;
        this.inflater = inflater;
    }

    // Defines View for HorizontalProgressBar
    public View getHorizontalProgressbar(int percentage, String sectionName) {

        // The lint warning for a null root is suppressed; with no parent, the layout_* attributes
        // of the XML root take effect only once the caller adds the view to a container.
        @SuppressLint("InflateParams")
        View view = inflater.inflate(R.layout.horizontal_progress_bar_view, null);

        AppCompatTextView percent = view.findViewById(R.id.percentProgressBar);
        AppCompatTextView title = view.findViewById(R.id.titleProgressBar);
        CardView initialCardView = view.findViewById(R.id.initialPercentageView);
        CardView remainingCardView = view.findViewById(R.id.remainingPercentageView);

        percent.setText(percentage + "%");
        title.setText(sectionName);

        // The title alone carries both the percentage and section name for screen readers.
        title.setContentDescription("You answered " + percentage + " percent correct in section " + sectionName);

        // The two cards split one row by weight, so their width is 0 and the weight decides it;
        // the height is 3dp converted to pixels. With percentage 72, the weights are 0.72 and
        // 0.28, so the filled card takes 72% of the row. The two weights always add up to 1, so
        // percentage is expected to be between 0 and 100.
        LinearLayout.LayoutParams initialLinearParams = new LinearLayout.LayoutParams(0, Utility.pxFromDp(context, 3.0f));
        initialLinearParams.weight = ((float) percentage / 100);
        initialLinearParams.gravity = Gravity.CENTER_VERTICAL;
        initialCardView.setLayoutParams(initialLinearParams);

        LinearLayout.LayoutParams remainingLinearParams = new LinearLayout.LayoutParams(0, Utility.pxFromDp(context, 3.0f));
        remainingLinearParams.weight = (100 - (float) percentage) / 100;
        remainingLinearParams.gravity = Gravity.CENTER_VERTICAL;
        remainingCardView.setLayoutParams(remainingLinearParams);

        return view;

    } // Ends here

    // Defines View for header section
    public View getSBHeader(String heading, String subHeading) {

        @SuppressLint("InflateParams")
        View view = inflater.inflate(R.layout.item_diag_review_header_type2, null);

        AppCompatTextView textViewHead = view.findViewById(R.id.item_head);
        AppCompatTextView textViewSubHead = view.findViewById(R.id.item_sub_head);

        textViewHead.setText(heading);
        textViewSubHead.setText(subHeading);

        return view;
    } // Ends here


    // Defines View for predefined Analytics
    public View getAnalyticsHeader(String head) {

        @SuppressLint("InflateParams")
        View view = inflater.inflate(R.layout.item_diag_review_header_type1, null);

        view.setContentDescription(head + " section");

        AppCompatTextView textViewHead = view.findViewById(R.id.item_head);

        textViewHead.setText(head);

        return view;
    } // Ends here

    // Defines View for predefined Analytics
    public View getAnalyticsRow(int image, String head, String textViewScore, String textViewTime,
                                int correctQuestion, int totalQuestion) {

        @SuppressLint("InflateParams")
        View view = inflater.inflate(R.layout.item_diag_review_fragment_row_type1, null);

        ImageView imageView = view.findViewById(R.id.image_view);
        AppCompatTextView textViewHead = view.findViewById(R.id.text_view_head);
        AppCompatTextView avgTime = view.findViewById(R.id.average_time_text);
        AppCompatTextView studtAvgTime = view.findViewById(R.id.student_average_time_text);
        AppCompatTextView textScore = view.findViewById(R.id.text_view_score);

        imageView.setImageResource(image);
        textViewHead.setText(head);
        avgTime.setText(textViewScore);
        studtAvgTime.setText(textViewTime);
        textScore.setText(correctQuestion + "/" + totalQuestion);

        view.setContentDescription(head + ". " + correctQuestion + " out of " + totalQuestion + " correct. Tap here to see specific questions.");

        return view;
    } // Ends here

    // Defines View for Score by section
    public View getSectionBreakdownRow(boolean starred, int outcome, String questionNumber,
                                       String average_time, String student_average_time, int difficulty) {

        @SuppressLint("InflateParams")
        View view = inflater.inflate(R.layout.item_diag_review_fragment_row_type2, null);

        ImageView imageView = view.findViewById(R.id.image_view);
        AppCompatTextView textViewHead = view.findViewById(R.id.text_view_head);
        AppCompatTextView difficultyText = view.findViewById(R.id.average_time_text);
        AppCompatTextView studentAverageText = view.findViewById(R.id.student_average_time_text);

        imageView.setVisibility(starred ? View.VISIBLE : View.GONE);
        textViewHead.setText(questionNumber);


        // Outcome 1 means correct and 0 means incorrect; any other value is treated as unanswered.
        // The same three-way mapping is repeated in the content description below, so both must
        // change together.
        int colorForAnswer = context.getResources().getColor(outcome == 1 ? R.color.correctColour : (outcome == 0 ? R.color.incorrectColour : R.color.sessionTextColor));
        textViewHead.setTextColor(colorForAnswer);
        difficultyText.setText(average_time);
        studentAverageText.setText(student_average_time);
        view.setContentDescription("Question " + questionNumber + ". " + (outcome == 1 ? "Correct" : (outcome == 0 ? "Incorrect" : "Unanswered")) + ". Difficulty " + difficulty);

        // Difficulty 1 and any value outside 2–5 (for example 0 or 6) show the difficulty_1 image,
        // while the content description still reads the raw number.
        int imageRes = R.drawable.difficulty_1;

        switch (difficulty) {
            case 2:
                imageRes = R.drawable.difficulty_2;
                break;
            case 3:
                imageRes = R.drawable.difficulty_3;
                break;
            case 4:
                imageRes = R.drawable.difficulty_4;
                break;
            case 5:
                imageRes = R.drawable.difficulty_5;
                break;
        }
        ImageView imageViewDifficulty = view.findViewById(R.id.image_view_difficulty);
        imageViewDifficulty.setImageResource(imageRes);

        return view;
    } // Ends here

    /**
     * Adds one bar per map, with x taken from "score" and y from "score_count". Both keys must
     * hold Integers: a missing key unboxes null and throws NullPointerException, and any other
     * type throws ClassCastException. For example, score 30 with count 5 becomes a bar of height 5
     * at x = 30.
     */
    public void setupGraphView(int sdsCorrectForGraph, int totalCorrect, List<Map<String, Object>> conversionChartData, BarChart graphView) {
        List<BarEntry> barEntries = new ArrayList<>();
        List<Integer> colourArray = new ArrayList<>();
        // Fetched once before the loop, so the contains() checks below don't repeat the database
        // query.
        List<Integer> otherScores = DiagReviewActivityDbUtil.getRawScoresInOtherExams(context, totalCorrect);

        for (int i = 0; i < conversionChartData.size(); i++) {
            Map<String, Object> result = conversionChartData.get(i);
            int score = (int) result.get("score");
            int scoreCount = (int) result.get("score_count");

            barEntries.add(new BarEntry(score, scoreCount));

            // The current score is checked first, so a score that also appears in otherScores is
            // highlighted rather than drawn light purple.
            if (score == sdsCorrectForGraph) {
                // Highlight the bar of the current score
                colourArray.add(context.getResources().getColor(R.color.selectedTabColor));
            } else {
                // Scores reached in other exams are light purple, the rest use the background colour
                colourArray.add(context.getResources().getColor(otherScores.contains(score) ? R.color.light_purple : R.color.screenBackground));
            }
        }

        BarDataSet barDataSet = new BarDataSet(barEntries, "BarDataSet");
        // Colours are matched to entries by index, so colourArray must keep the same length and
        // order as barEntries.
        barDataSet.setColors(colourArray);
        barDataSet.setDrawValues(false);

        BarData data = new BarData(barDataSet);
        // Bars sit at whole-number scores, so a width of 0.9 leaves a 0.1 gap between neighbouring
        // scores.
        data.setBarWidth(0.9f);
        graphView.setData(data);
        // The chart is display-only, and the empty description hides the default label text.
        graphView.setTouchEnabled(false);
        Description des = graphView.getDescription();
        des.setText("");
        graphView.setBackgroundColor(context.getResources().getColor(R.color.white));

        XAxis xAxis = graphView.getXAxis();
        xAxis.setDrawGridLines(false);
        xAxis.setDrawAxisLine(false);
        xAxis.setTypeface(ResourcesCompat.getFont(context, R.font.museo_sans_500));
        xAxis.setTextColor(context.getResources().getColor(R.color.sessionTextColor));

        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM); // Set x-axis labels at the bottom

        // Hide y-axis labels
        YAxis leftAxis = graphView.getAxisLeft();
        leftAxis.setEnabled(false);

        // Hide y-axis on the right side
        YAxis rightAxis = graphView.getAxisRight();
        rightAxis.setEnabled(false);

        Legend legend = graphView.getLegend();
        legend.setEnabled(false);

        // setFitBars pads the x range by half a bar at each end so the outer bars aren't clipped;
        // invalidate redraws with the new data and styling.
        graphView.setFitBars(true);
        graphView.invalidate();
    }



    /**
     * The digits are checked in order from 1 to 6, so a name with several digits maps by the
     * lowest one. For example, "Exam 12" gives 501 and "Exam 65" gives 510. A name with none of
     * these digits also gives 501, and 5 and 6 map to 510 and 511. A null name throws
     * NullPointerException.
     */
    public int getMenuIDForDiagnosticExam(String examName) {
        if (examName.contains("1")) return 501;
        if (examName.contains("2")) return 502;
        if (examName.contains("3")) return 503;
        if (examName.contains("4")) return 504;
        if (examName.contains("5")) return 510;
        if (examName.contains("6")) return 511;
        return 501;
    }
}
