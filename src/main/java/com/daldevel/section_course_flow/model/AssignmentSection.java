/*
 * A titled group of subcategories, with checks that classify a group holding exactly one
 * subcategory.
 */
package com.daldevel.section_course_flow.model;

import java.util.ArrayList;
import java.util.List;

public class AssignmentSection {
    private ArrayList<SubCategory> subCategories;
    private String title;

    /**
     * Copies the given list, so later changes to the caller's list do not reach this object.
     */
    public AssignmentSection(String title, List<SubCategory> subCategories){
        this.title = title;
        this.subCategories = new ArrayList<>();
        this.subCategories.addAll(subCategories);
    }

    public String getTitle() {
        return title;
    }

    /**
     * Returns the internal list itself, so callers can change this section's contents.
     */
    public ArrayList<SubCategory> getSubCategories() {
        return subCategories;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSubCategories(List<SubCategory> subCategories) {
        this.subCategories = new ArrayList<>();
        this.subCategories.addAll(subCategories);
    }

    /**
     * Only a one-item group qualifies; the answer then comes from that single subcategory.
     */
    public boolean isSingleSubjectCourseDiagnostic(){
        if(subCategories.size() != 1){
            return false;
        }
        return subCategories.get(0).isSingleSubjectCourseDiagnostic();
    }

    /**
     * True only for a single subcategory whose section is exactly "Economist"; a null section
     * gives false.
     */
    public boolean isSingleEconomistContainer(){
        if(subCategories.size() != 1)
            return false;
        String par1Section = subCategories.get(0).getSection();
        return par1Section != null && par1Section.equals("Economist");
    }

}
