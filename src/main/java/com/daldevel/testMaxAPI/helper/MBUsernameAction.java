/*
 * Enum pairing each username action with the integer code that getCode returns: retrieve 1, update
 * 2.
 */
package com.daldevel.testMaxAPI.helper;

public enum MBUsernameAction {
    retrieve(1),
    update(2);

    private final int actionCode;

    MBUsernameAction(int key) {
        this.actionCode = key;
    }

    public int getCode() {
        return actionCode;
    }
}
