/*
 * Records a finished daily drill in preferences, analytics and on the server, and opens a review
 * of the last completed drill.
 */
package com.daldevel.util;

import android.content.Context;

import com.daldevel.MCQReviewActivity;
import com.daldevel.analytics.IntercomAnalytics;
import com.daldevel.model.DailyDrills;
import com.daldevel.testMaxAPI.API;
import com.daldevel.testMaxAPI.APIRequest;
import com.daldevel.testMaxAPI.Parameter;
import com.daldevel.util.database.DailyDrillsDbUtil;

import java.util.ArrayList;

public class DailyDrillsManager {
    private static final String TAG = "DAILY DRILLS MANAGER";

    /**
     * Stores today's date and adds one to the completed-day count. Example: a stored count of 4
     * becomes 5, which is saved and sent as day_complete with a GMT timestamp. Analytics are sent
     * only when a user ID is stored, that is, when it is not -1.
     */
    public static void saveStateDailyDrills(Context context) {
        SharedPreferenceUtility.setLastDayDailyDrills(context, CommonUtils.getCurrentDateForDailyDrills());
        int daysCompleted = SharedPreferenceUtility.getLastDailyDrills(context) + 1;
        int userId = SharedPreferenceUtility.getUserId(context);
        if (userId != -1) {
            IntercomAnalytics.tackDailyDrillCompleted(daysCompleted);
        }
        SharedPreferenceUtility.setLastDailyDrills(context, daysCompleted);
        String date = Utility.getGMTTimestamp();
        ArrayList<Parameter> parameters = new ArrayList<>();
        parameters.add(new Parameter(Parameter.ID.day_complete, daysCompleted));
        parameters.add(new Parameter(Parameter.ID.date, date));
        APIRequest request = new APIRequest(context, API.Action.DailyDrillsCompleted, parameters);
        API.getManager().processSilently(context, request);
    }

    /**
     * Does nothing when no completed drill is stored.
     */
    public static void startReview(Context context) {
        DailyDrills lastTake = DailyDrillsDbUtil.getLastCompletedTestDailyDrills(context);

        if (lastTake != null)
            MCQReviewActivity.startActivity(context, lastTake.getTitle(), lastTake.getId(), lastTake.getType(), true);
    }

}
