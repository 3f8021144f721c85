/*
 * Maps action id strings to enum constants.
 */
package com.daldevel.notifications.model;

public enum DeepLinkInnerAction {
    OPEN("open");

    String mActionID;

    DeepLinkInnerAction(String id) {
        mActionID = id;
    }

    /**
     * Scans each constant and returns null when no id matches, which includes a null id.
     */
    public static DeepLinkInnerAction getActionByID(String id) {
        for (DeepLinkInnerAction innerAction : DeepLinkInnerAction.values()) {
            if (innerAction.mActionID.equals(id)) {
                return innerAction;
            }
        }
        return null;
    }
}
