/*
 * Sends office hours analytics through the API manager's processSilently: a view event with the
 * session id and the watched duration, and a rating event with the session id, vote value and
 * comment. Views shorter than a threshold are dropped before any request is built.
 */
package com.daldevel.section_office_hrs.helper;

import android.content.Context;

import com.daldevel.testMaxAPI.API;
import com.daldevel.testMaxAPI.APIRequest;
import com.daldevel.testMaxAPI.Parameter;

import java.util.ArrayList;
import java.util.Arrays;

public class OfficeHoursLogManager {

    public static final String IS_OFFICE_HRS_VIDEO = "is_office_hrs_video";

    // minimum viewed duration before a view is logged
    private static final int RATING_DURATION = 300;

    public static void logSessionViewed(Context context, int sessionId, long duration) {
        // Duration is compared in its own units: 299 returns without a request, 300 is logged.
        if (duration < RATING_DURATION) return;

        ArrayList<Parameter> viewedParams = new ArrayList<>(Arrays.asList(
                new Parameter(Parameter.ID.oh_session_id, sessionId),
                new Parameter(Parameter.ID.oh_duration_viewed, duration)
        ));

        API.getManager().processSilently(context, new APIRequest(context,
                API.Action.OfficeHoursView, viewedParams));
    }

    public static void logSessionRated(Context context, int sessionId, Rating rating, String comment) {
        ArrayList<Parameter> rateParams = new ArrayList<>(Arrays.asList(
                new Parameter(Parameter.ID.oh_session_id, sessionId),
                new Parameter(Parameter.ID.oh_vote, rating.getValue()),
                new Parameter(Parameter.ID.oh_feedback, comment)
        ));

        API.getManager().processSilently(context, new APIRequest(context,
                API.Action.OfficeHoursRate, rateParams));
    }

    //////////
    // ENUMS
    //////////

    public enum Rating {
        /**
         * The value is what logSessionRated sends as the vote parameter.
         */
        UP_VOTE(1), DOWN_VOTE(-1);

        int value;

        Rating(Integer val) {
            value = val;
        }

        public int getValue() {
            return value;
        }
    }

}
