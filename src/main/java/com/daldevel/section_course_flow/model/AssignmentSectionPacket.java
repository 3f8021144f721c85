/*
 * Gson packet for one assignment section, read from the short JSON keys "t" (title) and "a"
 * (assignment ids).
 */
package com.daldevel.section_course_flow.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class AssignmentSectionPacket {
    @SerializedName("t") @Expose
    private String title;
    @SerializedName("a") @Expose
    private ArrayList<Integer> assignments;

    /**
     * Both the constructor and the setter copy the list; the getter returns the stored copy
     * itself.
     */
    public AssignmentSectionPacket(String title, ArrayList<Integer> assignments) {
        this.title = title;
        this.assignments = new ArrayList<>(assignments);
    }

    public String getTitle() {
        return title;
    }

    public ArrayList<Integer> getAssignments() {
        return assignments;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setAssignments(ArrayList<Integer> assignments) {
        this.assignments = new ArrayList<Integer>(assignments);
    }

}
