/*
 * Interface versions, each with a fixed integer code: OLD is 1, NEW is 2.
 */
package com.daldevel.section_course_flow.model;

public enum UserInterfaceVersion {
    OLD(1),
    NEW(2);

    private final int mCode;

    UserInterfaceVersion(int code) {
        this.mCode = code;
    }

    public int getCode() {
        return mCode;
    }
}
