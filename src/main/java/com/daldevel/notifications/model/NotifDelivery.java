/*
 * Delivery channels, each with the numeric ID that click logs store as method_id.
 */
package com.daldevel.notifications.model;

public enum NotifDelivery {
    PUSH(1),
    EMAIL(2),
    SMS(3);

    private int mID;

    public int getID() {
        return mID;
    }

    NotifDelivery(int id) {
        mID = id;
    }
}
