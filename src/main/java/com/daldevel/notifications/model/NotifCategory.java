/*
 * Groups notification types under a display title, keeping the order given in each constant. The
 * settings dialog walks these lists to build one titled section per category, with one row per
 * type.
 */
package com.daldevel.notifications.model;

import java.util.ArrayList;
import java.util.Arrays;

public enum NotifCategory {
    REMINDERS("Reminders", NotifType.EXAM_DATE, NotifType.OFFICE_HRS),
    ANNOUNCEMENTS("Announcements", NotifType.EXAM_RELATED, NotifType.PROMOTIONS),
    PROGRESS("Progress", NotifType.WEEKLY_PROGRESS, NotifType.COURSE_PROGRESS);

    String mTitle;
    ArrayList<NotifType> mNotifTypes;

    public ArrayList<NotifType> getNotifTypes() {
        return mNotifTypes;
    }

    public String getTitle() {
        return mTitle;
    }

    /**
     * Copies the varargs into a new list held by the constant. getNotifTypes hands out that same
     * list, so any change made through it is seen by every user of the enum.
     */
    NotifCategory(String title, NotifType ... notifTypes) {
        mTitle = title;
        mNotifTypes = new ArrayList<>();
        mNotifTypes.addAll(Arrays.asList(notifTypes));
    }

}
