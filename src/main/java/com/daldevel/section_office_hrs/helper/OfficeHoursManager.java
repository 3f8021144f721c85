/*
 * Loads office-hours sessions and their tags from the local database into static maps and ID
 * lists, splits the sessions into present and future ones, and keeps a filtered, sorted view of
 * the present ones. A singleton built through getInstance reads everything once. readOHData resets
 * the state, loads sessions, then tags, then sorts the future sessions and applies default
 * filters, and later filter and refresh calls rely on that order. checkFutureOHDataChanges moves
 * sessions that are no longer future into the present list and filters again. Static helpers open
 * a session's video, a calendar insert screen or a store prompt, record ratings in shared
 * preferences, and turn deep links into an OfficeHoursActivity launch, fetching from the API any
 * session not held locally.
 */
package com.daldevel.section_office_hrs.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.provider.CalendarContract;

import com.google.gson.Gson;
import com.daldevel.FeedbackActivity;
import com.daldevel.R;
import com.daldevel.VideoViewActivity;
import com.daldevel.YoutubeVideoActivity;
import com.daldevel.notifications.NotificationsManager;
import com.daldevel.notifications.model.DeepLinkAction;
import com.daldevel.section_office_hrs.model.FutureDataObserver;
import com.daldevel.section_office_hrs.model.OfficeHoursSession;
import com.daldevel.section_office_hrs.model.OfficeHoursTag;
import com.daldevel.section_office_hrs.model.SectionType;
import com.daldevel.section_office_hrs.view.OfficeHoursActivity;
import com.daldevel.section_office_hrs.view.OfficeHoursFilterActivity;
import com.daldevel.testMaxAPI.API;
import com.daldevel.testMaxAPI.APIRequest;
import com.daldevel.testMaxAPI.APIResult;
import com.daldevel.testMaxAPI.Parameter;
import com.daldevel.testMaxAPI.ProcessAPIResponse;
import com.daldevel.util.APILogManager;
import com.daldevel.util.ImageStorageManager;
import com.daldevel.util.SharedPreferenceUtility;
import com.daldevel.util.Utility;
import com.daldevel.util.database.DBUpdateUtil;
import com.daldevel.util.database.PurchasesDBUtil;
import com.daldevel.view.popup.PopUpController;
import com.daldevel.view.popup.PopUpDisplayAttributes;
import com.daldevel.view.popup.views.PopUpButton;
import com.daldevel.view.popup.views.PopUpButtonGroup;
import com.daldevel.view.popup.views.PopUpHeader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

public class OfficeHoursManager {

    /**
     * Intent extra key that carries the session ID parsed from a deep link into
     * OfficeHoursActivity.
     */
    public static final String KEY_DEEP_LINK_SESSION_ID = "KEY_DEEP_LINK_SESSION_ID";
    /**
     * Sent as the action parameter of the missing-content API request in presentMissingOH.
     */
    private static final int ACTION_MISSING_CONTENT_OH = 1;
    public static final String KEY_DEEP_LINK_OH_ACTION = "KEY_DEEP_LINK_OH_ACTION";
    /**
     * IDs of sessions that were not future when loaded, first in query order (descending ID); IDs
     * moved over from futureSessionIDs are appended at the end.
     */
    private static ArrayList<Integer> presentSessionIDs;
    /**
     * Present IDs that match the current tag filter, in sorted order; each filter pass assigns a
     * new list rather than editing the old one.
     */
    private static ArrayList<Integer> filteredPresentSessionIDs;
    /**
     * Kept sorted by start time, then by ID, through filterFutureSessionData.
     */
    private static ArrayList<Integer> futureSessionIDs;

    /**
     * Tag names for the logical reasoning section; getSessionSectionType compares their
     * OfficeHoursTag.getTagHashCode values against a session's tag IDs, not the strings
     * themselves.
     */
    private static HashSet<String> sKnownLRTags = new HashSet<>(Arrays.asList("Logical Reasoning", "Sufficient & Necessary", "Strengthen", "Weaken", "Paradox", "Argument Structure", "Strengthen with Necessary", "Errors in Reasoning", "Common Flaws", "Strengthen with Sufficient", "Must Be True", "Missing Premise", "Methods of Reasoning", "Main Point", "Parallel Reasoning", "Quantifiers", "Flawed Parallel Reasoning", "Principle", "Cannot Be True", "Argument Completion", "Point at Issue", "Principle Questions"));
    /**
     * Tag names for the logic games section, matched by hash in the same way.
     */
    private static HashSet<String> sKnownLGTags = new HashSet<>(Arrays.asList("Logic Games", "Group Games", "Linear Games", "Multi-Linear Games", "Hybrid Games", "GURU Games", "The Lost Boys Games", "Sequencing Games", "Logic Games Scenarios", "Circular Games", "In/Out Group Games", "In/Out Games", "Challenging Games", "Difficult Games"));
    /**
     * Tag names for the reading comprehension section, matched by hash in the same way.
     */
    private static final HashSet<String> sKnownRCTags = new HashSet<>(Arrays.asList("Reading Comp", "Solitary Passages", "Timing", "Comparative Passages", "Science Passages", "Legal Passages", "Social Science Passages"));

    /**
     * Session lookup by ID, used by every list, filter and comparator; it is static so static
     * helpers such as openNonDisplayedSession can read it without an instance.
     */
    private static HashMap<Integer, OfficeHoursSession> sessionsBySessionID;
    /**
     * One entry per tag key, even when several sessions carry that key; insertion order follows
     * the tag query's ascending order, which LinkedHashMap keeps.
     */
    private static LinkedHashMap<Integer, OfficeHoursTag> tags;
    /**
     * Set again on each data read from the purchases database.
     */
    public static boolean isFullPurchaseStudent;

    /**
     * Evaluated once at class load; when true, the session query adds a course restriction.
     */
    private static boolean isBarMax = Utility.isBarMax();
    /**
     * Replaced on each data read and passed to every OfficeHoursSession built from the cursor.
     */
    private static ImageStorageManager imageStorageManager;

    public static boolean reReadContent = false; // when set, the next getInstance call re-reads the content

    /**
     * Shared-preference key; handleOfficeHrsDeepLink stores false, and isDeepLinkProcessed reads
     * true when the key is absent.
     */
    public static String KEY_DEEP_LINK_PROCESSED = "KEY_DEEP_LINK_PROCESSED";

    public interface RatingsInterface {
        void fadeIn();

        void fadeOut();

    }

    /**
     * Replaced whenever reReadContent is true, and the new constructor reloads all the static
     * data.
     */
    private static OfficeHoursManager ourInstance;

    /**
     * Synchronized so two callers cannot build the instance at the same moment. A rebuild clears
     * and refills the static collections that earlier instances share, and initializeData resets
     * reReadContent, so each request causes a single reload.
     */
    public static synchronized OfficeHoursManager getInstance(Activity activity) {
        if (ourInstance == null || reReadContent)
            ourInstance = new OfficeHoursManager(activity);
        return ourInstance;
    }

    /**
     * Creates new collections instead of clearing the old ones, so lists handed out earlier keep
     * their contents. It also resets reReadContent.
     */
    private void initializeData() {
        sessionsBySessionID = new HashMap<>();
        presentSessionIDs = new ArrayList<>();
        filteredPresentSessionIDs = new ArrayList<>();
        futureSessionIDs = new ArrayList<>();
        tags = new LinkedHashMap<>();

        reReadContent = false;
    }

    /**
     * Private, so instances are created only through getInstance.
     */
    private OfficeHoursManager(Activity activity) {
        readOHData(activity);
    }

    /**
     * True when at least one non-future session loaded, whatever filter is active.
     */
    public boolean showOfficeHours() {
        return presentSessionIDs.size() > 0;
    }

    private ArrayList<Integer> getPresentSessionIDs() {
        return presentSessionIDs;
    }

    public HashMap<Integer, OfficeHoursSession> getSessionsBySessionID() {
        return sessionsBySessionID;
    }

    /**
     * A reset copies all present IDs, unfiltered and unsorted. If filtersChanged is also true,
     * filterContent rebuilds the list from presentSessionIDs and the reset copy is replaced. When
     * both flags are false, the last computed list comes back unchanged. The result is the shared
     * field itself.
     */
    public ArrayList<Integer> getFilteredSessions(boolean filterReset, boolean filtersChanged, OfficeHoursFilterActivity.SelectedFilters selectedFilters) {
        //if filter reset is clicked
        if (filterReset)
            filteredPresentSessionIDs = new ArrayList<>(getPresentSessionIDs());

        //if filters have been modified
        if (filtersChanged)
            filterContent(selectedFilters);

        return filteredPresentSessionIDs;
    }

    public ArrayList<Integer> getFutureSessionIDs() {
        return futureSessionIDs;
    }

    /**
     * Returns a new map, so callers cannot add or remove entries in the stored one; the
     * OfficeHoursTag objects inside are the same.
     */
    public LinkedHashMap<Integer, OfficeHoursTag> getTags() { return new LinkedHashMap<>(tags); }

    /**
     * Order matters. initializeData must run before the reads fill the collections,
     * imageStorageManager must exist before sessions are built, and filterContent with a
     * no-argument SelectedFilters runs last so the filtered list exists on first use.
     */
    private void readOHData(Activity activity) {
        initializeData();
        imageStorageManager = new ImageStorageManager(activity.getApplicationContext());
        isFullPurchaseStudent = PurchasesDBUtil.isFullCourseStudent(activity, true);
        readOHSessionsAndTags(activity);
        filterContent(new OfficeHoursFilterActivity.SelectedFilters());
    }

    private void readOHSessionsAndTags(Activity activity) {

        // Stays empty unless isBarMax is true. In that case it limits sessions to those linked to
        // the course stored in shared preferences whose link row is active.
        String barMaxCourseWhere = "";
        if (isBarMax) {
            int courseIDSelected = SharedPreferenceUtility.getCourseSelected(activity);
            // Locale.US keeps the course ID written with ASCII digits inside the SQL.
            barMaxCourseWhere = String.format(Locale.US,
                    "AND oh_session_id IN " +
                            "(SELECT oh_session_id FROM oh_course " +
                            "WHERE course_id = %d " +
                            "AND ohc_active = 1 " +
                            ")",
                    courseIDSelected);
        }

        // The deleted column name fills the first %s and the optional clause follows it, which is
        // why that clause starts with AND. Rows come highest ID first, which sets the starting
        // order of both ID lists.
        String ohSessionSQLQuery = String.format(Locale.getDefault(), "SELECT * FROM office_hours_session WHERE %s = 0 %s ORDER BY oh_session_id DESC", "oh_session_deleted", barMaxCourseWhere);

        // try-with-resources closes the cursor. If the query fails, the error is logged and any
        // sessions already read stay loaded.
        try (Cursor cursor = DBUpdateUtil.getDBReader(activity).rawQuery(ohSessionSQLQuery, null)) {
            while (cursor != null && cursor.moveToNext()) {
                // A row that fails to build is logged with its ID and skipped, so one bad row does
                // not stop the rest.
                try {
                    OfficeHoursSession session = new OfficeHoursSession(cursor, imageStorageManager);
                    sessionsBySessionID.put(session.getSessionID(), session);
                    // Each session goes into exactly one of the two lists, based on
                    // isFutureSession at load time.
                    if (session.isFutureSession())
                        futureSessionIDs.add(session.getSessionID());
                    else
                        presentSessionIDs.add(session.getSessionID());
                } catch (Exception e) {
                    int sessionId = cursor.getInt(cursor.getColumnIndex("oh_session_id"));
                    APILogManager.getManager().logError(activity, APILogManager.ErrorType.OfficeHrs, "OFFICE_HRS_MANAGER Error parsing date/time from session with id: " + sessionId + " " + e.getMessage());
                }
            }
        } catch (Exception e) {
            APILogManager.getManager().logError(activity, APILogManager.ErrorType.OfficeHrs, "OFFICE_HRS_MANAGER Error reading sessions: " + e.getMessage());
        }

        // Reads only active tags, in ascending tag order, which becomes the order of the tags map.
        String ohTagSQLQuery = "SELECT * FROM oh_session_tag WHERE oh_active = 1 ORDER BY oh_tag ASC";

        try (Cursor cursor = DBUpdateUtil.getDBReader(activity).rawQuery(ohTagSQLQuery, null)) {
            while (cursor != null && cursor.moveToNext()) {
                OfficeHoursTag tag = new OfficeHoursTag(cursor);
                // Tags whose session was not loaded are dropped, for example a deleted session,
                // another course's session, or one that failed to parse. The tags map therefore
                // holds only keys found on some loaded session.
                if (sessionsBySessionID.get(tag.getSessionID()) != null) {
                    sessionsBySessionID.get(tag.getSessionID()).addTagId(tag.getKey());
                    // The first row with a given key is the one stored; later rows with that key
                    // only add it to their own session.
                    if (!tags.containsKey(tag.getKey()))
                        tags.put(tag.getKey(), tag);
                }
            }
        } catch (Exception e) {
            APILogManager.getManager().logError(activity, APILogManager.ErrorType.OfficeHrs, "OFFICE_HRS_MANAGER Error reading tags: " + e.getMessage());
        }

        // Runs after both reads, so the comparator can look up every future session.
        filterFutureSessionData();
    }

    /**
     * Sorts future IDs by start time; equal start times fall back to ascending ID.
     */
    private void filterFutureSessionData() {
        Collections.sort(futureSessionIDs, getFutureSessionComparator());
    }

    /**
     * Keeps the present sessions that share at least one tag with the selection. For example, with
     * selected tags {5}, a session tagged {5,9} stays and one tagged {7} is dropped. With no
     * selected tags, all present sessions stay. The list is then sorted by the chosen field and,
     * if free-first is set, sorted again by the free flag.
     */
    private void filterContent(OfficeHoursFilterActivity.SelectedFilters selectedFilters) {
        if (selectedFilters.getTagIds().size() > 0)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                filteredPresentSessionIDs = (ArrayList<Integer>) presentSessionIDs.stream().filter(s -> !Collections.disjoint(sessionsBySessionID.get(s).getTagIds(), selectedFilters.getTagIds())).collect(Collectors.toList());
            else {
                ArrayList<Integer> filteredIDs = new ArrayList<>();
                for (int sessionID : presentSessionIDs) {
                    if (!Collections.disjoint(sessionsBySessionID.get(sessionID).getTagIds(), selectedFilters.getTagIds())) {
                        filteredIDs.add(sessionID);
                    }
                }
                filteredPresentSessionIDs = new ArrayList<>(filteredIDs);
            }
        else
            filteredPresentSessionIDs = new ArrayList<>(presentSessionIDs);

        Collections.sort(filteredPresentSessionIDs, getSessionComparator(selectedFilters));
        if (selectedFilters.isFreeFirst())
            Collections.sort(filteredPresentSessionIDs, (s1, s2) -> {
                return sessionsBySessionID.get(s2).getIsFreeInt() - sessionsBySessionID.get(s1).getIsFreeInt();
            });
    }

    /**
     * Applies the same filter and sort as filterContent, but to a new copy, so
     * filteredPresentSessionIDs is left as it was.
     */
    public ArrayList<Integer> getPresentSessionsWithFilter(OfficeHoursFilterActivity.SelectedFilters selectedFilters) {
        ArrayList<Integer> results = new ArrayList<>(getPresentSessionIDs());

        if (selectedFilters.getTagIds().size() > 0)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                results = (ArrayList<Integer>) results.stream().filter(s -> !Collections.disjoint(sessionsBySessionID.get(s).getTagIds(), selectedFilters.getTagIds())).collect(Collectors.toList());
            else {
                ArrayList<Integer> filteredIDs = new ArrayList<>();
                for (int sessionID : results) {
                    if (!Collections.disjoint(sessionsBySessionID.get(sessionID).getTagIds(), selectedFilters.getTagIds())) {
                        filteredIDs.add(sessionID);
                    }
                }
                results = new ArrayList<>(filteredIDs);
            }

        Collections.sort(results, getSessionComparator(selectedFilters));
        if (selectedFilters.isFreeFirst())
            Collections.sort(results, (s1, s2) -> {
                return sessionsBySessionID.get(s2).getIsFreeInt() - sessionsBySessionID.get(s1).getIsFreeInt();
            });

        return results;
    }

    /**
     * If either session is missing from the map, the two compare equal on time and fall through to
     * ID order.
     */
    private static Comparator<Integer> getFutureSessionComparator() {
        return (Integer s1, Integer s2) -> {
            int result = 0;
            OfficeHoursSession session1 = sessionsBySessionID.get(s1);
            OfficeHoursSession session2 = sessionsBySessionID.get(s2);
            if (session1 != null && session2 != null)
                result = session1.getSessionStartTime().compareTo(session2.getSessionStartTime());

            // in case startTime is same, compare sessionID as a tie-breaker
            return result == 0 ? s1 - s2 : result;
        };
    }


    /**
     * The sort field and direction are read from selectedFilters on every comparison. DATE, VIEWS
     * or LIKES gives an ascending result, which is negated for descending order. Ties are broken
     * by ID in the same direction: two sessions with 10 views and IDs 3 and 8 sort as 3, 8
     * ascending and as 8, 3 descending.
     */
    private static Comparator<Integer> getSessionComparator(OfficeHoursFilterActivity.SelectedFilters selectedFilters) {
        return (Integer s1, Integer s2) -> {
            int result = 0;
            OfficeHoursSession session1 = sessionsBySessionID.get(s1);
            OfficeHoursSession session2 = sessionsBySessionID.get(s2);

            OfficeHoursFilterActivity.SortBy sort = selectedFilters.getSortBy();
            // Any order other than ASC is treated as descending.
            boolean isAscending = selectedFilters.getFilterOrder() == OfficeHoursFilterActivity.SortOrder.ASC ? true : false;

            if (session1 != null && session2 != null) {
                // A sort value outside these three cases leaves result at 0, so the order falls
                // back to session ID.
                switch (sort) {
                    case DATE:
                        result = session1.getDate().compareTo(session2.getDate());
                        break;
                    case VIEWS:
                        result = session1.getViewCount() - session2.getViewCount();
                        break;
                    case LIKES:
                        result = session1.getLikeCount() - session2.getLikeCount();
                        break;
                }
            }

            if (isAscending) {
                // in case value is same, compare sessionID so that ascending order is valid.
                return result == 0 ? s1 - s2 : result;
            } else {
                // in case value is same, compare sessionID so that descending order is valid.
                return result != 0 ? result * -1 : s2 - s1;
            }
        };
    }

    /**
     * Returns NONE unless the first Utility check passes. The hash sets are rebuilt on every call
     * and tested in a fixed order: logical reasoning, then logic games, then reading
     * comprehension. A session carrying tags from two sections gets the earlier one.
     */
    public static SectionType getSessionSectionType(OfficeHoursSession session) {
        if (Utility.isLsatMax()) {
            HashSet<Integer> sLRTagHashes = new HashSet<>();
            HashSet<Integer> sLGTagHashes = new HashSet<>();
            HashSet<Integer> sRCTagHashes = new HashSet<>();
            for (String tag : sKnownLRTags)
                sLRTagHashes.add(OfficeHoursTag.getTagHashCode(tag));
            for (String tag : sKnownLGTags)
                sLGTagHashes.add(OfficeHoursTag.getTagHashCode(tag));
            for (String tag : sKnownRCTags)
                sRCTagHashes.add(OfficeHoursTag.getTagHashCode(tag));

            Set<Integer> sessionTagHashCodes = session.getTagIds();
            if (!Collections.disjoint(sessionTagHashCodes, sLRTagHashes))
                return SectionType.LOGICAL_REASONING;
            else if (!Collections.disjoint(sessionTagHashCodes, sLGTagHashes))
                return SectionType.LOGIC_GAMES;
            else if (!Collections.disjoint(sessionTagHashCodes, sRCTagHashes))
                return SectionType.READING_COMP;
        }
        return SectionType.NONE;
    }

    /**
     * Walks the future sessions in start-time order. A session that is no longer valid as future
     * is reverted and queued to move to the present list. A session not yet marked live is checked
     * again; if it is now live, its position is recorded. The first session that is neither
     * expired nor live ends the scan, so later entries are not examined in that call.
     */
    public FutureDataObserver checkFutureOHDataChanges(Activity activity) {
        HashSet<Integer> sessionIDsToRemove = new HashSet<>();
        ArrayList<Integer> checkLiveSessionIDs = new ArrayList<>();
        boolean needToRefreshData = false;

        // go through all the sessions
        for (int i = 0; i < futureSessionIDs.size(); i++) {
            OfficeHoursSession futureSession = sessionsBySessionID.get(futureSessionIDs.get(i));

            if (futureSession != null) {
                // check if future session is still future
                if (!futureSession.isFutureSessionStillValid()) {
                    sessionIDsToRemove.add(futureSession.getSessionID());

                    futureSession.revertFutureSessionTraits();

                    needToRefreshData = true;
                }
                // possible future session is now live
                else if (!futureSession.isLiveSession()) {
                    boolean isLiveSession = futureSession.recheckIsLiveCondition();
                    // if currently live
                    if (isLiveSession)
                        checkLiveSessionIDs.add(i);
                        // first session that is not live yet ends the check
                    else
                        break;
                }
            }
        }

        // move sessions that are no longer future into the present list and re-apply sorting and filtering
        if (needToRefreshData) {
            // The set holds Integer objects, so removeAll removes matching values, not positions.
            futureSessionIDs.removeAll(sessionIDsToRemove);
            // Moved IDs are appended in set order; filterContent below then builds the sorted,
            // filtered list that is displayed.
            presentSessionIDs.addAll(sessionIDsToRemove);
            filterFutureSessionData();
            // Filters again using filters built from the activity and the current tags, which
            // replaces the filtered list held before this call.
            filterContent(new OfficeHoursFilterActivity.SelectedFilters(activity, getInstance(activity).getTags()));
        }

        return new FutureDataObserver(needToRefreshData, checkLiveSessionIDs);
    }

    /**
     * Three outcomes are possible. An unavailable session opens the store or a popup, depending on
     * the app. A present or live session opens a player or a meeting link. A future session that
     * is not yet live opens a calendar insert screen.
     */
    public static void presentSession(Activity activity, OfficeHoursSession selectedSession) {
        if (!selectedSession.isAvailable()) {
            // If neither app check passes, an unavailable session leads to no action.
            if (Utility.isLSATMaxApp())
                Utility.loadTheStore(activity);
            else if (Utility.isLSATExamApp()) {
                PopUpHeader header = new PopUpHeader(activity, R.drawable.popup_caution, R.string.oh_not_available_title, R.string.oh_not_available_desc);
                PopUpButton closeButton = new PopUpButton(activity, PopUpButton.ButtonStyle.TransparentRoundedEnabled, R.string.dismiss, PopUpButton.DISMISS_BUTTON_ACTION);
                // The download button closes the popup and then opens the Play Store page for the
                // given package.
                PopUpButton downloadButton = new PopUpButton(activity, PopUpButton.ButtonStyle.ColoredRoundedEnabled, R.string.download_lsatmax, (popUpController, button) -> {
                    popUpController.dismissPopUp();
                    Utility.startPlayStore(activity, "com.lsatmax");
                });
                PopUpButtonGroup buttonGroup = new PopUpButtonGroup(activity, PopUpButtonGroup.ButtonOrientation.Vertical, closeButton, downloadButton);
                PopUpDisplayAttributes attrs = new PopUpDisplayAttributes(true, true, true);
                PopUpController popUpController = new PopUpController(activity, header, null, buttonGroup, attrs);
                popUpController.createPopUp(true);
            }
        } else if (!selectedSession.isFutureSession() || selectedSession.isLiveSession()) {
            Intent intent;
            // The player is chosen from the URL. A URL that YoutubeVideoActivity recognizes goes
            // to that activity. A URL that starts with the ZOOM deep-link action ID is passed to
            // NotificationsManager, and the method returns without building an intent. Any other
            // URL plays in VideoViewActivity, with the duration rounded to an int.
            if (YoutubeVideoActivity.isYoutubeUrl(selectedSession.getVideoURL())) {
                intent = new Intent(activity, YoutubeVideoActivity.class);
                intent.putExtra("video_url", selectedSession.getVideoURL());
                intent.putExtra("video_title", selectedSession.getName());
            } else if (selectedSession.getVideoURL().startsWith(DeepLinkAction.ZOOM.getActionID())) {
                NotificationsManager.launchZoomLink(activity, selectedSession.getVideoURL());
                return;
            } else {
                intent = new Intent(activity, VideoViewActivity.class);
                intent.putExtra("video_url", selectedSession.getVideoURL());
                intent.putExtra("VIDEO_NAME", selectedSession.getName());
                intent.putExtra("video_length", (int) Math.round(selectedSession.getDuration()));
                intent.putExtra("VIDEO_TITLE", selectedSession.getName());
            }
            // These extras are common to both video activities: the session ID, an office-hours
            // flag and whether the session is already rated.
            intent.putExtra("oh_session_id", selectedSession.getSessionID());
            intent.putExtra("is_office_hrs_video", true);
            intent.putExtra("is_session_rated", selectedSession.isSessionRated(activity));

            activity.startActivity(intent);
        } else
            addSessionToCalender(activity, selectedSession);
    }

    // adds sessionToBeAdded to calender so user can be reminded of upcoming office hours session
    private static void addSessionToCalender(Activity activity, OfficeHoursSession sessionToBeAdded) {

        // The Calendar objects are used only to turn the session Dates into epoch milliseconds.
        Calendar startTime = Calendar.getInstance();
        startTime.setTime(sessionToBeAdded.getSessionStartTime());
        Calendar endTime = Calendar.getInstance();
        endTime.setTime(sessionToBeAdded.getSessionEndTime());

        // Opens the system calendar's insert screen with the fields filled in, so the event is
        // saved only if the user confirms. The description text depends on Utility.isBarMax.
        activity.startActivity(new Intent(Intent.ACTION_INSERT)
                .setType("vnd.android.cursor.item/event")
                .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, startTime.getTimeInMillis())
                .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endTime.getTimeInMillis())
                .putExtra(CalendarContract.Events.ALL_DAY, false)
                .putExtra(CalendarContract.Events.TITLE, sessionToBeAdded.getName())
                .putExtra(CalendarContract.Events.DESCRIPTION, Utility.isBarMax() ? "BarMax" : "LSATMax Office Hours Session - " + sessionToBeAdded.getName() + " is scheduled. Come back to the app to join!")
                .putExtra(CalendarContract.Events.AVAILABILITY, CalendarContract.Events.AVAILABILITY_BUSY)
                .putExtra(CalendarContract.Events.ACCESS_LEVEL, CalendarContract.Events.ACCESS_PRIVATE));
    }

    /**
     * Marks the session as rated before branching, so it counts as rated on either path. A down
     * vote opens FeedbackActivity with the rating; any other rating is logged at once with an
     * empty comment.
     */
    public static void ratingSelected(Activity activity, Integer officeHoursSessionID, OfficeHoursLogManager.Rating rating) {
        saveRatingInSharedPref(activity, officeHoursSessionID);

        if (rating == OfficeHoursLogManager.Rating.DOWN_VOTE) {
            Intent intent = new Intent(activity, FeedbackActivity.class);
            intent.putExtra("oh_session_id", officeHoursSessionID);
            intent.putExtra("session_rating", rating);

            activity.startActivity(intent);
            activity.overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_up);
        } else
            OfficeHoursLogManager.logSessionRated(activity, officeHoursSessionID, rating, "");
    }

    private static void saveRatingInSharedPref(Context context, Integer officeHoursSessionID) {
        SharedPreferences sharedPreferencesRead = SharedPreferenceUtility.getSP(context);
        // copy the stored set, the instance returned by SharedPreferences must not be modified
        Set<String> officeHourSessionIDOfRatedSession = new HashSet<>(sharedPreferencesRead.getStringSet("KEY_OH_SESSION_RATED", new HashSet<>()));
        // Because this is a set, rating the same ID again adds nothing new.
        officeHourSessionIDOfRatedSession.add(String.valueOf(officeHoursSessionID));
        SharedPreferences.Editor editor = sharedPreferencesRead.edit();
        editor.putStringSet("KEY_OH_SESSION_RATED", officeHourSessionIDOfRatedSession);
        // apply saves the change without waiting for the write to finish.
        editor.apply();
    }

    /**
     * Reads the session ID from index 2 and an optional action from index 3, after first marking
     * the deep link as unprocessed. For example, {a, b, 42, open} launches with session 42 and
     * OPEN. {a, b, abc, open} fails to parse, logs the error and launches OfficeHoursActivity with
     * no extras, ignoring the action.
     */
    public static void handleOfficeHrsDeepLink(Activity activity, String[] deepLinks) {
        markDeepLinkProcessed(activity, false);

        // launch the office hours view
        Intent intentToLaunchOfficeHours = new Intent(activity, OfficeHoursActivity.class);

        boolean controllableDeepLink = false;

        // check if specific office hrs session is specified
        if (deepLinks.length > 2) {
            // this means a sessionID was sent
            try {
                intentToLaunchOfficeHours.putExtra(KEY_DEEP_LINK_SESSION_ID, Integer.parseInt(deepLinks[2]));
                controllableDeepLink = true;
            } catch (Exception e) {
                APILogManager.getManager().logError(activity.getApplicationContext(), APILogManager.ErrorType.PushNotif, "Error reading the office hrs session ID in deep link: " + e.toString());
            }
            // check for command - if additional parameters exist and no error occurred (must have session ID if a command is specified)
            if (controllableDeepLink && deepLinks.length > 3) {
                DeepLinkOfficeHoursAction officeHoursAction = DeepLinkOfficeHoursAction.getActionByID(deepLinks[3]);
                if (officeHoursAction != null)
                    intentToLaunchOfficeHours.putExtra(OfficeHoursManager.KEY_DEEP_LINK_OH_ACTION, officeHoursAction);
            }
        }

        activity.startActivity(intentToLaunchOfficeHours);
    }


    /**
     * Stored through apply, so the write finishes in the background.
     */
    public static void markDeepLinkProcessed(Context context, boolean processed) {
        SharedPreferenceUtility.getSPEditor(context).putBoolean(KEY_DEEP_LINK_PROCESSED, processed).apply();
    }

    public static boolean isDeepLinkProcessed(Context context) {
        // Defaulting to true means the flag reads as processed until handleOfficeHrsDeepLink first
        // stores false.
        return SharedPreferenceUtility.getSP(context).getBoolean(KEY_DEEP_LINK_PROCESSED, true); // true as default
    }

    /**
     * Actions that the fourth deep-link segment may name.
     */
    public enum DeepLinkOfficeHoursAction {
        OPEN("open");

        String mActionID;

        DeepLinkOfficeHoursAction(String actionID) {
            mActionID = actionID;
        }

        /**
         * Finds the first constant whose ID equals the input. Unknown or null input returns null,
         * and handleOfficeHrsDeepLink then adds no action extra.
         */
        public static DeepLinkOfficeHoursAction getActionByID(String action) {
            for (DeepLinkOfficeHoursAction o : DeepLinkOfficeHoursAction.values())
                if (o.mActionID.equals(action))
                    return o;
            return null;
        }
    }

    /**
     * Reads the static map, so getInstance must have loaded data first. A session held locally is
     * presented directly; otherwise it is requested from the API.
     */
    public static void openNonDisplayedSession(Activity activity, int sessionID) {
        OfficeHoursSession openSession = sessionsBySessionID.get(sessionID);
        if (openSession != null) {
            OfficeHoursManager.presentSession(activity, openSession);
        } else {
            presentMissingOH(activity, sessionID);
        }
    }

    /**
     * Requests one session by ID. On success, Gson decodes the JSON and the session is presented
     * without being added to the static maps or lists. Decode failures are routed to onError.
     */
    private static void presentMissingOH(Activity activity, int sessionID) {
        // request missing session data
        ArrayList<Parameter> params = new ArrayList<>();
        params.add(new Parameter(Parameter.ID.id, sessionID));
        params.add(new Parameter(Parameter.ID.action, ACTION_MISSING_CONTENT_OH));

        API.getManager().process(activity, new APIRequest(activity, API.Action.GetMissingContent, params), new ProcessAPIResponse() {
            @Override
            public void onError(API.ErrorType errorType) {

            }

            @Override
            public void onSuccess(APIResult result) {
                try {
                    String sessionJSONString = result.decodeResult(String.class);
                    OfficeHoursSession loadedSession = new Gson().fromJson(sessionJSONString, OfficeHoursSession.class);

                    OfficeHoursManager.presentSession(activity, loadedSession);
                } catch (API.TestMaxException tme) {
                    onError(tme.getErrorType());
                } catch (Exception e) {
                    onError(API.ErrorType.genericError);
                }
            }
        });
    }
}
