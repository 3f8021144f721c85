/*
 * Menu deep-link targets, each keyed by the channel ID string of a notification type, which is
 * that type's numeric ID as text: "2" for OFFICE_HRS and "21" for WEEKLY_PROGRESS. getActionByID
 * finds the constant by exact string match and returns null otherwise.
 */
package com.daldevel.notifications.model;

public enum DeepLinkMenuAction {
    OFFICE_HRS(NotifType.OFFICE_HRS.getNotifChannelID()),
    WEEKLY_PROGRESS(NotifType.WEEKLY_PROGRESS.getNotifChannelID());

    private String mActionID;

    DeepLinkMenuAction(String actionID) {
        mActionID = actionID;
    }

    public String getActionID() {
        return mActionID;
    }

    public static DeepLinkMenuAction getActionByID(String actionID) {
        for (DeepLinkMenuAction action : values()) {
            if (action.mActionID.equals(actionID)) {
                return action;
            }
        }
        return null;
    }
}
