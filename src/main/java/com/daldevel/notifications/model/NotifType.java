/*
 * Notification types with numeric IDs and display titles. The ID also serves as the channel ID
 * string and as the key in the disabled-settings set. IDs are grouped by tens to match the
 * categories: 1–2 reminders, 11–12 announcements, 21–22 progress.
 */
package com.daldevel.notifications.model;

public enum NotifType {
    EXAM_DATE(1, "Exam Date"),
    OFFICE_HRS(2, "Office Hours"),
    EXAM_RELATED(11, "Exam Related"),
    PROMOTIONS(12, "Promotions"),
    WEEKLY_PROGRESS(21, "Weekly"),
    COURSE_PROGRESS(22, "Course");

    int mNotifTypeID;
    String mTitle;
    NotifType(int notifTypeID, String title) {
        mNotifTypeID = notifTypeID;
        mTitle = title;
    }

    public int getID() {
        return mNotifTypeID;
    }

    /**
     * Turns the numeric ID into text, so PROMOTIONS gives "12".
     */
    public String getNotifChannelID() {
        return String.valueOf(mNotifTypeID);
    }

    public String getTitle() {
        return mTitle;
    }

    /**
     * Linear scan over the constants; an unknown ID such as 3 returns null.
     */
    public static NotifType getByNotifId(int id) {
        for (NotifType notifType : values()) {
            if (notifType.mNotifTypeID == id) {
                return notifType;
            }
        }
        return null;
    }
}
