/*
 * Collects the display items of a course flow in insertion order, alongside a map from
 * sub-category ID to day position. Both collections are created once, are never replaced, and are
 * handed out directly, so callers share the same lists.
 */
package com.daldevel.section_course_flow.model;

import java.util.ArrayList;
import java.util.HashMap;

public class CourseDisplayData {

    private final ArrayList<CourseDisplayItem> mCourseDisplayItems = new ArrayList<>();

    private final HashMap<Integer, Integer> mDayPosBySubCatID = new HashMap<>();

    public CourseDisplayData() {
    }

    public ArrayList<CourseDisplayItem> getDisplayItems() {
        return mCourseDisplayItems;
    }

    public void addCourseDisplayItem(CourseDisplayItem courseDisplayItem) {
        mCourseDisplayItems.add(courseDisplayItem);
    }

    public void addToSubCatMap(int subCatID, int dayPos) {
        mDayPosBySubCatID.put(subCatID, dayPos);
    }

    public HashMap<Integer, Integer> getDayPosBySubCatID() {
        return mDayPosBySubCatID;
    }

    public int numItems() {
        return mCourseDisplayItems.size();
    }
}
