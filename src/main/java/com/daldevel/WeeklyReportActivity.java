/*
 * Shows one week of study results as a grid of cards: an overall multiple-choice card, one card
 * per subject category, and flashcard and lecture cards. onCreate picks the category set from a
 * static flag, reads the report id and date from the intent extras, builds every card in initViews
 * and shows a loading view. getWeeklyStats then fetches the stats, or builds an all-zero report
 * when there is no id or the request fails. It hands the result to setData, which fills the cards
 * and dismisses the loading view. The static sScheduleDate carries the requested date into that
 * fallback.
 */
package com.daldevel;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.ColorInt;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.daldevel.components.CircularProgressView;
import com.daldevel.testMaxAPI.API;
import com.daldevel.testMaxAPI.APIRequest;
import com.daldevel.testMaxAPI.APIResult;
import com.daldevel.testMaxAPI.Parameter;
import com.daldevel.testMaxAPI.ProcessAPIResponse;
import com.daldevel.util.Utility;
import com.daldevel.view.CustomDownloadView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class WeeklyReportActivity extends AppCompatActivity {

    private static final String DATE_DISPLAY_FORMAT = "MMM dd, yyyy";
    private static final String DATE_PARSE_FORMAT = "yyyy-MM-dd";
    /**
     * Produces text such as "7/10 Questions" from the correct and answered counts.
     */
    private static final String STATS_FORMAT = "%d/%d Questions";
    /**
     * The doubled percent sign prints a literal %, so 70 becomes "70%".
     */
    private static final String PERCENT_FORMAT = "%d%%";

    /**
     * The value is read as a String and parsed to an int, so an int extra under this key is not
     * picked up and leaves the id at -1.
     */
    public static final String KEY_WEEKLY_STATS_ID = "KEY_WEEKLY_STATS_ID";
    public static final String KEY_WEEKLY_STATS_DATE = "KEY_WEEKLY_STATS_DATE";
    /**
     * Static so the static getWeeklyStats and its callbacks can read it; it keeps its value across
     * launches that have no extras, and a launch whose extras lack the date sets it to null.
     */
    private static String sScheduleDate;

    /**
     * Sent as the action parameter of the GetMissingContent request.
     */
    private static final int ACTION_MISSING_CONTENT_WS = 2;

    /**
     * Evaluated once, when the class loads.
     */
    private static final boolean sIsLsatMax = Utility.isLsatMax();

    private LinearLayout mStatsContainer;
    private AppCompatTextView mDateView;

    /**
     * Holds the overall, flashcard and lecture cards, which setData looks up by type.
     */
    private final HashMap<AnalyticType, AnalyticItem> mAnalyticItemByType = new HashMap<>();
    /**
     * A LinkedHashMap, so initViews lays out and setData fills the category cards in insertion
     * order.
     */
    private final HashMap<AnalyticCat, AnalyticItem> mDisplayAnalyticItems = new LinkedHashMap<>();

    private CustomDownloadView mDownloadView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LayoutInflater inflater = LayoutInflater.from(this);

        mDisplayAnalyticItems.clear();
        // LR is inserted ahead of LG, so its card comes first even though LG has the lower
        // category id.
        if (sIsLsatMax) {
            // These cards are inflated before setContentView, while mStatsContainer is still null,
            // so they get no layout params until addToParent supplies them.
            mDisplayAnalyticItems.put(AnalyticCat.LR, new AnalyticItem(inflater,
                    R.color.store_list_item_blue_background, AnalyticCat.LR.title,"ws_lr"));
            mDisplayAnalyticItems.put(AnalyticCat.LG, new AnalyticItem(inflater,
                    R.color.lg_blue, AnalyticCat.LG.title,"ws_lg"));
            mDisplayAnalyticItems.put(AnalyticCat.RC, new AnalyticItem(inflater,
                    R.color.rc_green, AnalyticCat.RC.title,"ws_rc"));
        } else {
            // Every category card in this branch shares one background colour.
            mDisplayAnalyticItems.put(AnalyticCat.CIV_PRO, new AnalyticItem(inflater,
                    R.color.bar_dark_blue, AnalyticCat.CIV_PRO.title,"ws_civ_pro"));
            mDisplayAnalyticItems.put(AnalyticCat.CRIMES, new AnalyticItem(inflater,
                    R.color.bar_dark_blue, AnalyticCat.CRIMES.title,"ws_crimes"));
            mDisplayAnalyticItems.put(AnalyticCat.CONTRACTS, new AnalyticItem(inflater,
                    R.color.bar_dark_blue, AnalyticCat.CONTRACTS.title,"ws_contracts"));
            mDisplayAnalyticItems.put(AnalyticCat.CON_LAW, new AnalyticItem(inflater,
                    R.color.bar_dark_blue, AnalyticCat.CON_LAW.title,"ws_con_law"));
            mDisplayAnalyticItems.put(AnalyticCat.EVIDENCE, new AnalyticItem(inflater,
                    R.color.bar_dark_blue, AnalyticCat.EVIDENCE.title,"ws_evidence"));
            mDisplayAnalyticItems.put(AnalyticCat.REAL_PROP, new AnalyticItem(inflater,
                    R.color.bar_dark_blue, AnalyticCat.REAL_PROP.title,"ws_real_prop"));
            mDisplayAnalyticItems.put(AnalyticCat.TORTS, new AnalyticItem(inflater,
                    R.color.bar_dark_blue, AnalyticCat.TORTS.title,"ws_torts"));
        }

        Bundle bundle = getIntent().getExtras();
        int wsID = -1;
        if(bundle != null) {
            // getString returns null when the date is missing, and the fallback report then uses
            // today's date.
            sScheduleDate = bundle.getString(KEY_WEEKLY_STATS_DATE);
            try {
                // A missing or non-numeric id throws, the exception is ignored, and wsID stays -1,
                // so no request is made.
                wsID = Integer.parseInt(bundle.getString(KEY_WEEKLY_STATS_ID));
            } catch (Exception ignore) {
            }
        }

        // The layout must be set before initViews looks up its views.
        setContentView(R.layout.activity_weekly_report);
        initViews();
        // onCreate already runs on the UI thread, so this block runs at once and mDownloadView
        // exists before getWeeklyStats, which calls setData synchronously when wsID is -1.
        runOnUiThread(() -> {
            mDownloadView = new CustomDownloadView(this);
            mDownloadView.create();
            mDownloadView.updateTitle(R.string.weekly_report_load);
            mDownloadView.show();
        });

        // setData is passed as the OnAPIListener.
        getWeeklyStats(this, wsID, this::setData);
    }

    private void initViews() {
        mDateView = findViewById(R.id.dateView);
        mStatsContainer = findViewById(R.id.statsContainer);
        mStatsContainer.removeAllViews();

        LayoutInflater inflater = LayoutInflater.from(this);

        DisplayMetrics displayMetrics = getApplicationContext().getResources().getDisplayMetrics();
        // Width in dp: 1080 px at density 2.625 gives 411 dp and two cards per row; 600 dp or more
        // gives three.
        int dpWidth = (int) (displayMetrics.widthPixels / displayMetrics.density);
        int perRow = dpWidth >= 600 ? 3 : 2;

        LinearLayout.LayoutParams flParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        LinearLayout layout = new LinearLayout(this);
        // The overall card has weight 1, so it spans the whole row at two per row (weightSum 1.0)
        // and two thirds of it at three per row (weightSum 1.5).
        layout.setWeightSum(1.0f * perRow / 2); //3/2 per col/row
        layout.setLayoutParams(flParams);
        layout.removeAllViews();
        layout.setOrientation(LinearLayout.HORIZONTAL);

        AnalyticItem overallItem = new AnalyticItem(inflater, R.color.app_theme_color, "Overall\nPerformance","ws_overall");
        overallItem.addToParent(layout);

        mAnalyticItemByType.put(AnalyticType.OVERALL, overallItem);
        mStatsContainer.addView(layout);

        int i = 0;
        layout = null;
        // Cards fill rows of perRow each, and a row is added when it is full or when the last
        // category is reached. Seven categories at two per row give rows of 2, 2, 2 and 1; the
        // lone last card takes half the width because that row's weightSum is still 2.
        for (AnalyticItem item : mDisplayAnalyticItems.values()) {
            if (layout == null) {
                layout = new LinearLayout(this);
                layout.setWeightSum(perRow);
                layout.setLayoutParams(flParams);
                layout.removeAllViews();
                layout.setOrientation(LinearLayout.HORIZONTAL);
            }
            if(layout.getChildCount() < perRow) {
                item.addToParent(layout);
            }
            if (layout.getChildCount() == perRow || i == mDisplayAnalyticItems.size()-1) {
                mStatsContainer.addView(layout);
                layout = null;
            }
            i++;
        }

        int textColor = ContextCompat.getColor(getApplicationContext(), R.color.warm_grey);
        layout = new LinearLayout(this);
        // The top padding of 60 is in pixels and separates this row from the category rows.
        layout.setPadding(0, 60, 0, 0);
        layout.setWeightSum(perRow);
        layout.setLayoutParams(flParams);
        layout.removeAllViews();
        layout.setOrientation(LinearLayout.HORIZONTAL);

        int lcColor;
        int fcColor;

        if (!sIsLsatMax) {
            fcColor = R.color.fc_bar_blue;
            lcColor = R.color.lec_bar_blue;
        } else {
            fcColor = R.color.package_bg;
            lcColor = R.color.package_bg;
        }

        AnalyticItem fcItem = new AnalyticItem(inflater, fcColor, "Flashcards\nAnswered","ws_fc");
        mAnalyticItemByType.put(AnalyticType.FC, fcItem);

        AnalyticItem lcItem = new AnalyticItem(inflater, lcColor, "Lectures\nTaken","ws_lc");
        // INVISIBLE keeps the ring's space in the card; setData fills only the view count for this
        // card.
        lcItem.mProgressView.setVisibility(View.INVISIBLE);
        mAnalyticItemByType.put(AnalyticType.LC, lcItem);

        // Under the flag both cards use the package_bg background, and the ring and text colours
        // are changed to grey and black.
        if (sIsLsatMax) {
            fcItem.mProgressView.setRimColor(Color.WHITE);
            fcItem.mProgressView.setBarColor(textColor);
            fcItem.mTitle.setTextColor(textColor);
            fcItem.mTotalStats.setTextColor(textColor);
            fcItem.mTotalPercent.setTextColor(Color.BLACK);
            lcItem.mTitle.setTextColor(textColor);
            lcItem.mTotalPercent.setTextColor(Color.BLACK);
        }

        fcItem.addToParent(layout);
        lcItem.addToParent(layout);
        mStatsContainer.addView(layout);
    }

    /**
     * Fills every card from the report; with the fallback report all counts are zero, so the cards
     * show 0% and 0/0.
     */
    private void setData(UserWeeklyAnalytic analytic) {
        if (mDownloadView != null) {
            runOnUiThread(()->mDownloadView.dismiss());
        }

        // The header shows the seven days ending on the schedule date.
        mDateView.setText(getDateDisplay(analytic.mScheduleDate));
        AnalyticItem item = mAnalyticItemByType.get(AnalyticType.OVERALL);
        if (item != null) {
            item.mTotalPercent.setText(String.format(Locale.getDefault(), PERCENT_FORMAT, analytic.getOverallPercentage()));
            item.mTotalStats.setText(String.format(Locale.getDefault(), STATS_FORMAT, analytic.mCorrectMC, analytic.mAnsMC));
            item.mProgressView.setProgress(analytic.getOverallPercentage());
        }

        item = mAnalyticItemByType.get(AnalyticType.FC);
        if (item != null) {
            item.mTotalPercent.setText(String.format(Locale.getDefault(), PERCENT_FORMAT, analytic.getFCPercentage()));
            item.mTotalStats.setText(String.format(Locale.getDefault(), "%d/%d Cards", analytic.mCorrectFC, analytic.mAnsFC));
            item.mProgressView.setProgress(analytic.getFCPercentage());
        }

        item = mAnalyticItemByType.get(AnalyticType.LC);
        if (item != null) {
            // The lecture card shows only the raw view count, with no percent sign and no
            // progress.
            item.mTotalPercent.setText(String.valueOf(analytic.mViewsLC));
        }

        for (Map.Entry<AnalyticCat, AnalyticItem> entry : mDisplayAnalyticItems.entrySet()) {
            AnalyticCat key = entry.getKey();
            AnalyticItem value = entry.getValue();

            int per = 0, ans = 0, correct = 0;
            // Each category takes the first stat whose acat_id equals its catID; a category with
            // no stat keeps 0%, 0 answered and 0 correct. For ans 8 and correct 6 the card shows
            // 75% and "6/8 Questions".
            ArrayList<AnalyticCatStat> catAnalytics = analytic.getCatAnalytics();
            for(int i = 0 ; i < catAnalytics.size(); i++) {
                AnalyticCatStat stat = catAnalytics.get(i);
                if (stat.mCatID == key.catID) {
                    per = stat.getPercentage();
                    ans = stat.mAns;
                    correct = stat.mCorrect;
                    break;
                }
            }

            value.mTotalPercent.setText(String.format(Locale.getDefault(), PERCENT_FORMAT, per));
            value.mTotalStats.setText(String.format(Locale.getDefault(), STATS_FORMAT, correct, ans));
            value.mProgressView.setProgress(per);
        }
    }

    /**
     * Parses a yyyy-MM-dd date, steps back seven days, and returns both ends in the display format
     * joined by " - ". A null or unparseable input throws inside the try, and the input string is
     * returned unchanged.
     */
    private String getDateDisplay(String currDateStr) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(DATE_PARSE_FORMAT, Locale.getDefault());
        try {
            Date currDate = simpleDateFormat.parse(currDateStr);
            GregorianCalendar prevCal = new GregorianCalendar();
            prevCal.setTime(currDate);
            prevCal.add(Calendar.DATE, -7);
            Date prevDate = prevCal.getTime();
            SimpleDateFormat displayFormat = new SimpleDateFormat(DATE_DISPLAY_FORMAT, Locale.getDefault());
            return displayFormat.format(prevDate) + " - " + displayFormat.format(currDate);
        } catch (Exception ignore) {
        }
        return currDateStr;
    }

    /**
     * Its public signature taking a View matches what an android:onClick layout attribute
     * requires.
     */
    public void onBackClicked(View view) {
        onBackPressed();
    }

    //Download the weekly stats and return the parsed analytic object to caller in callback.
    private static void getWeeklyStats(Context context, int wsID, OnAPIListener listener) {

        // Without an id no request is made: the listener gets an empty report at once, on the
        // calling thread.
        if (wsID == -1) {
            listener.onComplete(new UserWeeklyAnalytic(sScheduleDate));
            return;
        }

        ArrayList<Parameter> parameters = new ArrayList<>();
        parameters.add(new Parameter(Parameter.ID.id, wsID));
        parameters.add(new Parameter(Parameter.ID.action, ACTION_MISSING_CONTENT_WS));
        APIRequest request = new APIRequest(context, API.Action.GetMissingContent, parameters);


        API.getManager().process(context, request, new ProcessAPIResponse() {
            @Override
            public void onSuccess(APIResult result) {
                try {
                    // Gson maps the decoded JSON string onto the private fields by their
                    // @SerializedName keys; a plain new Gson() does not filter on @Expose.
                    String encodedResult = result.decodeResult(String.class);
                    UserWeeklyAnalytic analytic = new Gson().fromJson(encodedResult, UserWeeklyAnalytic.class);
                    listener.onComplete(analytic);
                } catch (API.TestMaxException ex) {
                    onError(ex.getErrorType());
                } catch (Exception ex) {
                    onError(API.ErrorType.genericError);
                }
            }

            @Override
            public void onError(API.ErrorType error) {
                // Errors are not shown to the user; the report just reads as all zeros for the
                // requested date.
                listener.onComplete(new UserWeeklyAnalytic(sScheduleDate));
            }
        });
    }

    /**
     * Wraps one inflated weekly_analytic_card and its child views. It is an inner class rather
     * than static because it reads mStatsContainer and the activity's resources.
     */
    private class AnalyticItem {
        View mView;

        CardView mBgView;
        ImageView mLogo;

        AppCompatTextView mTitle;
        AppCompatTextView mTotalStats;
        AppCompatTextView mTotalPercent;

        CircularProgressView mProgressView;

        AnalyticItem(LayoutInflater inflater) {
            mView = inflater.inflate(R.layout.weekly_analytic_card, mStatsContainer, false);
            mBgView = mView.findViewById(R.id.item_weekly_analytic);
            mProgressView = mView.findViewById(R.id.statProgress);
            mLogo = mView.findViewById(R.id.statLogo);
            mTitle = mView.findViewById(R.id.analyticTitle);
            mTotalPercent = mView.findViewById(R.id.analyticTotalPercent);
            mTotalStats = mView.findViewById(R.id.analyticTotal);
        }

        AnalyticItem(LayoutInflater inflater, int bgColor, String title, String logoRes) {
            this(inflater);

            setBgColor(ContextCompat.getColor(getApplicationContext(), bgColor));
            mTitle.setText(title);

            // The logo drawable is looked up by its resource name, such as ws_overall, in this
            // app's package.
            int resourceId = getResources().getIdentifier(logoRes, "drawable", getPackageName());
            mLogo.setImageResource(resourceId);
        }

        public void addToParent(LinearLayout parent) {
            // Zero width with weight 1 makes the cards in a row split its width in proportion to
            // the row's weightSum.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
            mView.setLayoutParams(lp);
            parent.addView(mView);
        }

        public void setBgColor(@ColorInt int bgColor) {
            mBgView.setCardBackgroundColor(bgColor);
        }
    }

    /**
     * catID is compared with acat_id in the report's category stats; the \n in a title splits it
     * over two lines on the card.
     */
    private enum AnalyticCat {
        LG(1, "Logic\nGames"),
        LR(2, "Logical\nReasoning"),
        RC(3, "Reading\nComp"),
        CIV_PRO(4, "Civil\nProcedure"),
        CON_LAW(5, "Con Law"),
        CONTRACTS(6, "Contracts"),
        CRIMES(7, "Crimes"),
        EVIDENCE(8, "Evidence"),
        REAL_PROP(9, "Real\nProperty"),
        TORTS(10, "Torts");

        int catID;
        String title;

        AnalyticCat(int id, String title) {
            this.catID = id;
            this.title = title;
        }
    }

    /**
     * Keys for the three cards that are not tied to a category.
     */
    private enum AnalyticType {
        OVERALL,
        FC,
        LC
    }

    /**
     * Counts for one category, parsed from the acat_stats array.
     */
    private static class AnalyticCatStat {
        @Expose
        @SerializedName("ans")
        private int mAns;

        @Expose
        @SerializedName("correct")
        private int mCorrect;

        @Expose
        @SerializedName("acat_id")
        private int mCatID;

        public int getAns() {
            return mAns;
        }

        public int getCorrect() {
            return mCorrect;
        }

        public int getCatID() {
            return mCatID;
        }

        /**
         * Integer division truncates, so 2 correct of 3 gives 66; zero answered gives 0 instead of
         * dividing by zero.
         */
        public int getPercentage() {
            return mAns == 0 ? 0 : 100 * mCorrect / mAns;
        }
    }

    /**
     * One entry of the analytics array, holding multiple-choice counts under an id.
     */
    private static class AnalyticStat {
        @Expose
        @SerializedName("id")
        private int mID;

        @Expose
        @SerializedName("mc_ans")
        private int mAnsMC;

        @Expose
        @SerializedName("mc_correct")
        private int mCorrectMC;

        public int getAnsMC() {
            return mAnsMC;
        }

        public int getCorrectMC() {
            return mCorrectMC;
        }

        public int getID() {
            return mID;
        }
    }

    /**
     * Either parsed from the server or built empty by the constructor. The class has no
     * no-argument constructor, so Gson creates instances without running the constructor, and any
     * list absent from the JSON stays null; the getters below replace null with an empty list.
     */
    private static class UserWeeklyAnalytic {

        @Expose
        @SerializedName("schedule_date")
        private final String mScheduleDate;

        @Expose
        @SerializedName("mc_ans")
        private final int mAnsMC;

        @Expose
        @SerializedName("mc_correct")
        private final int mCorrectMC;

        @Expose
        @SerializedName("fc_ans")
        private final int mAnsFC;

        @Expose
        @SerializedName("fc_correct")
        private final int mCorrectFC;

        @Expose
        @SerializedName("views_lc")
        private final int mViewsLC;

        @Expose
        @SerializedName("analytics")
        private ArrayList<AnalyticStat> mAnalytics;

        @Expose
        @SerializedName("acat_stats")
        private ArrayList<AnalyticCatStat> mCatAnalytics;

        UserWeeklyAnalytic(String scheduleDate) {
            mAnsMC = 0;
            mCorrectMC = 0;
            mAnsFC = 0;
            mCorrectFC = 0;
            mViewsLC = 0;

            mAnalytics = new ArrayList<>();
            mCatAnalytics = new ArrayList<>();

            // A null or empty date falls back to today's date in yyyy-MM-dd form.
            if (TextUtils.isEmpty(scheduleDate)) {
                final Date currenttime = Calendar.getInstance().getTime();
                final SimpleDateFormat dateFormatter = new SimpleDateFormat(DATE_PARSE_FORMAT, Locale.getDefault());
                scheduleDate = dateFormatter.format(currenttime);
            }
            mScheduleDate = scheduleDate;
        }

        public ArrayList<AnalyticStat> getAnalytics() {
            if (mAnalytics == null) {
                mAnalytics = new ArrayList<>();
            }
            return mAnalytics;
        }

        public ArrayList<AnalyticCatStat> getCatAnalytics() {
            if (mCatAnalytics == null) {
                mCatAnalytics = new ArrayList<>();
            }
            return mCatAnalytics;
        }

        /**
         * Same zero guard and truncation as AnalyticCatStat: 7 correct of 9 gives 77.
         */
        public int getOverallPercentage() {
            return mAnsMC == 0 ? 0 : 100 * mCorrectMC / mAnsMC;
        }

        public int getFCPercentage() {
            return mAnsFC == 0 ? 0 : 100 * mCorrectFC / mAnsFC;
        }
    }

    /**
     * Receives the report, whether it was fetched or is the empty fallback.
     */
    private interface OnAPIListener {
        void onComplete(UserWeeklyAnalytic analytic);
    }
}
