/*
 * Connects the signed-in user to the Intercom messaging library and keeps that user's profile and
 * tags current there. createUser registers the stored user id once, guarded by a preference flag,
 * and tags new signups. updateUser rebuilds the full attribute set from shared preferences,
 * purchase records and the selected course each time it is called. logout clears the Intercom
 * identity. Tags are not set through the library; they are sent to the app's own API as a silent
 * request. A stored user id of -1 means no signed-in user, and both createUser and updateUser skip
 * work in that case.
 */
package com.daldevel.util;

import android.content.Context;

import com.daldevel.analytics.IntercomAnalytics;
import com.daldevel.testMaxAPI.API;
import com.daldevel.testMaxAPI.APIRequest;
import com.daldevel.testMaxAPI.Parameter;
import com.daldevel.util.database.PurchasesDBUtil;
import com.daldevel.util.database.StoreDBUtil;

import io.intercom.android.sdk.Intercom;
import io.intercom.android.sdk.UserAttributes;
import io.intercom.android.sdk.identity.Registration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/*
 * This class eases the process of working with intercom
 */
public class IntercomUtils {

    /**
     * Each constant carries the exact tag text sent to the server; the lead tag's text is fixed
     * once, when the enum class loads, from the app build check.
     */
    public enum IntercomTag {
        //Tags for the usage of in app messenger in the application.
        KnownPhoneNum("Known Phone Number"),
        RegistrationLead(Utility.isBarMax() ? "BarMax Lead" : "LSATMax Lead");

        IntercomTag(String s) {
            this.val = s;
        }
        private String val;
    }




    // Registers the user with Intercom using the user id stored in Shared Preferences
    public static void createUser(Context context) {
        try {
            // Registration happens only when no earlier registration is recorded and a user id
            // exists, so after a successful run, repeated calls make no further Intercom calls.
            if (SharedPreferenceUtility.isInstallIntercom(context) == false && SharedPreferenceUtility.getUserId(context) != -1) {
                Registration registration = Registration.create()
                        .withUserId(SharedPreferenceUtility.getUserId(context) + "");
                Intercom.client().registerIdentifiedUser(registration);
                SharedPreferenceUtility.setInstallIntercom(context, true);
                // A get_started login type marks a fresh signup, which is the only case that
                // records the registration event and adds the lead tag.
                if(SharedPreferenceUtility.getTypeLogin(context).equals("get_started")){
                    // tracking the signup event and adding the Intercom tag
                    IntercomAnalytics.tackUserRegistered();

                    addIntercomTag(context, IntercomTag.RegistrationLead);
                }
            }

        } catch (Exception e) {
            // Any exception in the steps above falls back to an anonymous Intercom user; if it
            // came after setInstallIntercom, the flag stays set and later calls skip registration.
            Intercom.client().registerUnidentifiedUser();
        }
    }

    // logsout the user from the intercom side so that they don't get or associated with the next user
    public static void logout() {
        // This clears only the Intercom session; the install flag read by createUser is left as it
        // is.
        Intercom.client().reset();
    }

    /**
     * Updates the current user's attributes
     */
    public static void updateUser(Context context) {

        // Does nothing when no user id is stored.
        if(SharedPreferenceUtility.getUserId(context) != -1) {
            UserAttributes.Builder userAttributes = new UserAttributes.Builder()
                    .withName(SharedPreferenceUtility.getFirstName(context))
                    .withEmail(SharedPreferenceUtility.getUserEmail(context))
                    .withCustomAttribute("name", SharedPreferenceUtility.getFirstName(context))
                    .withCustomAttribute("first_name", SharedPreferenceUtility.getFirstName(context))
                    .withCustomAttribute("last_name", SharedPreferenceUtility.getLastName(context))
                    .withCustomAttribute("email", SharedPreferenceUtility.getUserEmail(context))
                    .withCustomAttribute("platform", "Android")
                    .withCustomAttribute("product", "lsatMax".toLowerCase())
                    .withCustomAttribute("app_id", "YOUR_APP_ID")
                    .withCustomAttribute("exam_date_chosen", SharedPreferenceUtility.getExamDate(context));
            String verifiedPhoneNumber = SharedPreferenceUtility.getVerifiedPhoneNumber(context);
            // Both phone fields are sent only for a non-empty verified number.
            if (verifiedPhoneNumber.length() > 0) {
                userAttributes.withCustomAttribute("phone_number", verifiedPhoneNumber);
                userAttributes.withPhone(verifiedPhoneNumber);
            }
            if (Utility.isLSATExamApp()) {
                userAttributes.withCustomAttribute("is_exam", "1");
            }
            // paid_tutoring is added only when true; otherwise the attribute is left out of this
            // update.
            boolean paidTutoring = TutoringManager.isPaidTutoring(context);
            if(paidTutoring) {
                userAttributes.withCustomAttribute("paid_tutoring", paidTutoring);
            }

            // paid_user starts as the full-course check. In the first product branch, it also
            // becomes true whenever a premium-access expiry timestamp exists.
            boolean isPayingUser = PurchasesDBUtil.isFullCourseStudent(context, true);
            if (Utility.isLsatMax()) {
                userAttributes.withCustomAttribute("product_display", "LSATMax");
                userAttributes.withCustomAttribute("exam", "LSAT");
                userAttributes.withCustomAttribute("course", "LSAT");
                Long maxAccessEnds = StoreDBUtil.getMaxAccessExpiredTsUnix(context);
                if(maxAccessEnds != null) {
                    userAttributes.withCustomAttribute("premium_access_expiration_at", maxAccessEnds);
                    isPayingUser = true;
                }

            } else if (Utility.isBarMax()) {
                userAttributes.withCustomAttribute("product_display", "BarMax");
                String exam = "bar exam";
                String course = null;
                // Maps the stored course number to exam and course names. 1 changes the exam to
                // MPRE and 6 changes it to FYLSE, while 2, 3 and 7 keep "bar exam" with their own
                // course names. Any other number, for example 4, leaves course null, so no course
                // attribute is sent.
                switch (SharedPreferenceUtility.getCourseSelected(context)) {
                    case 1:
                        exam = "MPRE";
                        course = "BarMax MPRE";
                        break;
                    case 2:
                        course = "BarMax MBE";
                        break;
                    case 3:
                        course = "BarMax California";
                        break;
                    case 7:
                        course = "BarMax UBE";
                        break;
                    case 6:
                        exam = "FYLSE";
                        course = "BarMax FYLSE";
                }


                userAttributes.withCustomAttribute("exam", exam);
                if (course != null) {
                    userAttributes.withCustomAttribute("course", course);
                }
            }

            // Sent in every build, including one matching neither branch above, where only the
            // full-course check applies.
            userAttributes.withCustomAttribute("paid_user", isPayingUser);

            UserAttributes userAttributes1 = userAttributes.build();

            Intercom.client().updateUser(userAttributes1);
        }
    }


    /**
     * Displays the Intercom messenger and allows the user to chat with the support
     */
    public static void showMessenger() {
        Intercom.client().displayMessenger();
    }


    /**
     * Hides the Intercom messenger
     */
    public static void hideMessenger() {
        Intercom.client().hideMessenger();
    }

    /**
     * Sends all tags in one API request, in list order, through processSilently; an empty list
     * still sends a request with an empty tag list.
     */
    public static void addIntercomTags(Context context, List<IntercomTag> tags) {

        // converting enum content to string
        ArrayList<String> tagsList = new ArrayList<>();
        for (IntercomTag tag : tags) {
            tagsList.add(tag.val);
        }

        final ArrayList<Parameter> params = new ArrayList<Parameter>();
        params.add(new Parameter(Parameter.ID.tag_list, tagsList));

        final APIRequest apiRequest = new APIRequest(context, API.Action.IntercomTag, params);
        API.getManager().processSilently(context, apiRequest);
    }

    /**
     * Wraps a single tag in a one-element list.
     */
    public static void addIntercomTag(Context context, IntercomTag tag) {
        addIntercomTags(context, Collections.singletonList(tag));
    }
}
