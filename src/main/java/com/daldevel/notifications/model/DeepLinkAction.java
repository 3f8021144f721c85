package com.daldevel.notifications.model;

public enum DeepLinkAction {
    MENU("menu"),
    ZOOM("https://zoom"),
    YOUTUBE("https://youtu"),
    WEBPAGE("https://");

    private String mActionID;
    DeepLinkAction(String actionID) {
        mActionID = actionID;
    }

    public String getActionID() {
        return mActionID;
    }

    /**
     * Scans the constants in declaration order and returns null when no string matches. A null
     * argument also gives null, because equals(null) is false.
     */
    public static DeepLinkAction getActionByID(String actionID) {
        for (DeepLinkAction action : values()) {
            if (action.mActionID.equals(actionID)) {
                return action;
            }
        }
        return null;
    }
}
