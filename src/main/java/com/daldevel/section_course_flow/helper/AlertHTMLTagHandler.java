/*
 * Turns custom tags in alert HTML into tappable links that act on a CourseFragment. getHTMLString
 * wraps the message in an html element and parses it with Html.fromHtml, which calls handleTag on
 * both the opening and the closing of each tag it does not handle itself. handleTag maps the tag
 * name to an action, and processClick builds the link. On opening it leaves a zero-length
 * SPAN_MARK_MARK marker at the current end of the text. On closing it swaps the latest marker for
 * a span over the text written in between. Each action does nothing when the fragment is null.
 */
package com.daldevel.section_course_flow.helper;

import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;

import com.daldevel.section_course_flow.fragment.CourseFragment;
import com.daldevel.section_course_flow.view.MainActivity;

import java.util.Locale;

import org.xml.sax.XMLReader;

public class AlertHTMLTagHandler implements Html.TagHandler {
    /**
     * Tag names matched in handleTag: alert text such as <stu_cal>your calendar</stu_cal> becomes
     * a link that opens the study calendar.
     */
    public static final String STUDY_CAL = "stu_cal";
    public static final String USER_PROFILE = "user_p";
    public static final String EXAM_DATE = "exam_d";
    public static final String DAILY_DRILLS = "dd";
    public static final String MSG_BOARD = "mb";
    public static final String OFFICE_HRS = "oh";
    public static final String TUTORING = "tut";
    public static final String ANALYTICS = "anal";
    public static final String SUPPORT = "supt";
    public static final String REFERRAL = "refer";
    public static final String STUDY_TAB = "study_t";
    public static final String PRACTICE_TAB = "prac_t";
    public static final String FREE_PT = "free_pt";
    public static final String STORE = "store";

    /**
     * May be null, so every click action checks it before use.
     */
    private final CourseFragment mCourseFragment;

    public AlertHTMLTagHandler(CourseFragment courseFragment) {
        mCourseFragment = courseFragment;
    }

    private void openMenuItem(MainActivity.MenuActivities menuActivity) {
        if (mCourseFragment != null) {
            mCourseFragment.openMenuItem(menuActivity);
        }
    }

    @Override
    public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
        // A tag not listed here is ignored, so its text stays as plain, non-clickable text.
        switch (tag) {
            case STUDY_CAL:
                processClick(opening, output, () -> openMenuItem(MainActivity.MenuActivities.StudyCal));
                break;
            case USER_PROFILE:
                processClick(opening, output, () -> openMenuItem(MainActivity.MenuActivities.UserProfile));
                break;
            case EXAM_DATE:
                processClick(opening, output, () -> openMenuItem(MainActivity.MenuActivities.ExamDate));
                break;
            case DAILY_DRILLS:
                processClick(opening, output, () -> openMenuItem(MainActivity.MenuActivities.DailyDrills));
                break;
            case MSG_BOARD:
                processClick(opening, output, () -> openMenuItem(MainActivity.MenuActivities.MessageBoard));
                break;
            case OFFICE_HRS:
                processClick(opening, output, () -> openMenuItem(MainActivity.MenuActivities.OfficeHours));
                break;
            case TUTORING:
                processClick(opening, output, () -> openMenuItem(MainActivity.MenuActivities.Tutoring));
                break;
            case ANALYTICS:
                processClick(opening, output, () -> openMenuItem(MainActivity.MenuActivities.Analytics));
                break;
            case SUPPORT:
                processClick(opening, output, () -> openMenuItem(MainActivity.MenuActivities.Support));
                break;
            case REFERRAL:
                processClick(opening, output, () -> openMenuItem(MainActivity.MenuActivities.Referral));
                break;
            case STORE:
                processClick(opening, output, () -> openMenuItem(MainActivity.MenuActivities.Store));
                break;

            // The tab and free-practice-test tags act on the fragment directly instead of going
            // through openMenuItem.
            case STUDY_TAB:
                processClick(opening, output, () -> {
                    if (mCourseFragment != null) {
                        mCourseFragment.selectTab(CourseFragment.CourseTab.STUDY);
                    }
                });
                break;
            case PRACTICE_TAB:
                processClick(opening, output, () -> {
                    if (mCourseFragment != null) {
                        mCourseFragment.selectTab(CourseFragment.CourseTab.PRACTICE);
                    }
                });
                break;

            case FREE_PT:
                processClick(opening, output, () -> {
                    if (mCourseFragment != null) {
                        mCourseFragment.openFreePT();
                    }
                });
                break;
        }
    }

    /**
     * Each call makes a new ClickableSpan holding the action. On opening, that span is the marker.
     * On closing, a fresh span with the same action replaces the marker.
     */
    private void processClick(boolean opening, Editable output, OnClickListener onClickListener) {
        int len = output.length();

        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                onClickListener.onClick();
            }
        };

        if (opening) {
            // Example: with "See " already parsed, the length is 4, so the marker sits at 4..4.
            output.setSpan(clickableSpan, len, len, Spanned.SPAN_MARK_MARK);
        } else {
            // Finds the marker left by the matching opening call. Its start is where the link text
            // begins.
            Object last = getLast(output, ClickableSpan.class);
            int start = output.getSpanStart(last);
            // The marker is removed in both cases, so getLast cannot return it again on a later
            // closing tag.
            output.removeSpan(last);

            // Continuing the example: after "calendar" the length is 12, so the link spans 4..12.
            // An empty element such as <dd></dd> gives start equal to len, and no link is added.
            if (start != len) {
                output.setSpan(clickableSpan, start, len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }

    /**
     * Walks the getSpans result from the end and returns the first span whose flags are exactly
     * SPAN_MARK_MARK. Finished links carry SPAN_EXCLUSIVE_EXCLUSIVE and are skipped. Returns null
     * when no span matches.
     */
    private Object getLast(Editable text, Class kind) {
        Object [] objects = text.getSpans(0, text.length(), kind);

        if (objects.length == 0) {
            return null;
        } else {
            for (int i = objects.length;i > 0;i--) {
                if (text.getSpanFlags(objects[i-1]) == Spanned.SPAN_MARK_MARK) {
                    return objects[i-1];
                }
            }
            return null;
        }
    }

    public static Spanned getHTMLString(String messageContent, AlertHTMLTagHandler tagHandler) {
        // The content is inserted unchanged through %s. The locale does not alter a string
        // argument.
        String mess = String.format(Locale.getDefault(), "<html>%s</html>", messageContent);
        return Html.fromHtml(mess, null, tagHandler);
    }

    /**
     * Lets each case in handleTag pass its action as a lambda.
     */
    private interface OnClickListener {
        void onClick();
    }
}
