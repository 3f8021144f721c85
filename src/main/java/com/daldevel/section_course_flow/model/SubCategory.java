/*
 * Holds one sub-category entry: its title, id, section, course, progress, estimated time and
 * section color, plus references to the views that display it. The view fields and the prep test
 * number are transient, so Gson and Java serialization leave them out and they hold only what the
 * setters put there at runtime. A prep test number of -1 marks that no number should be shown on
 * the icon.
 */
package com.daldevel.section_course_flow.model;

import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatTextView;

import com.daldevel.components.CircularProgressView;

public class SubCategory {
    private String assignmentTitle;
    private int id;
    private int eta;
    private String etaDisplay;
    private int progress;
    private int courseId;
    private int sectionColor;
    private String section;
    private transient CircularProgressView circularProgressView;
    private transient AppCompatTextView mAccessTextView;
    private transient AppCompatTextView mLogoOverlayText;
    private transient ImageView iconView;
    private transient View mRootView;
    private transient ImageView mAccessIcon;
    /**
     * -1 means no number is set; any other value, 0 included, makes showPrepTestNumOnIcon return
     * true.
     */
    private transient int mIconDisplayPrepTestNum = -1;

    /**
     * True for ids 750 through 755 inclusive; ids just outside, such as 749 or 756, give false.
     */
    public boolean isSingleSubjectCourseDiagnostic() { return id >= 750 && id <= 755; }


    /**
     * Starts with an empty title and section and id -9999; courseId, eta and sectionColor stay 0
     * and etaDisplay stays null until set.
     */
    public SubCategory() {
        assignmentTitle = "";
        id = -9999;
        section = "";
        progress = 0;
    }

    /**
     * Progress starts at 0; courseId, eta, sectionColor and etaDisplay keep their field defaults
     * until their setters are called.
     */
    public SubCategory(String assignmentTitle, int ID, String section) {
        this.assignmentTitle = assignmentTitle;
        id = ID;
        this.section = section;
        progress = 0;
    }
    public String getTitle() {
        return assignmentTitle;
    }

    public int getID() {
        return id;
    }

    public void setTitle(String newTitle) {
        assignmentTitle = newTitle;
    }

    public void setID(int newNum) {
        id = newNum;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int newProgress) {
        progress = newProgress;
    }

    public int getCourseId() {
        return courseId;
    }

    public void setCourseId(int courseId) {
        this.courseId = courseId;
    }

    public String getSection() {
        return section;
    }

    public void setSection(String newSection) {
        section = newSection;
    }

    public CircularProgressView getCircularProgressView() {
        return circularProgressView;
    }

    public void setCircularProgressView(CircularProgressView circularProgressView) {
        this.circularProgressView = circularProgressView;
    }

    public ImageView getIconView() {
        return iconView;
    }

    public int getSectionColor() {
        return sectionColor;
    }

    public void setSectionColor(int sectionColor) {
        this.sectionColor = sectionColor;
    }

    public void setIconView(ImageView iconView) {
        this.iconView = iconView;

    }

    public ImageView getAccessIcon() {
        return mAccessIcon;
    }

    public void setAccessIcon(ImageView accessIcon){
        this.mAccessIcon = accessIcon;
    }

    public AppCompatTextView getAccessTitle() {
        return mAccessTextView;
    }

    public void setAccessTitle(AppCompatTextView accessTitle){
        this.mAccessTextView = accessTitle;
    }

    public AppCompatTextView getLogoOverlayText() {
        return mLogoOverlayText;
    }

    public void setLogoOverlayText(AppCompatTextView mLogoIconText){
        this.mLogoOverlayText = mLogoIconText;
    }

    public void setRootView(View rootView){
        mRootView = rootView;
    }

    public View getRootView(){ return mRootView; }

    public void setEta(int eta) {
        this.eta = eta;
    }

    public int getEta() {
        return eta;
    }

    public void setEtaDisplay(String etaDisplay) {
        this.etaDisplay = etaDisplay;
    }

    public String getEtaDisplay() {
        return etaDisplay;
    }

    public void setIconPrepTestNum(int prepTestNum) {
        mIconDisplayPrepTestNum = prepTestNum;
    }

    public int getIconPrepTestNum() {
        return mIconDisplayPrepTestNum;
    }

    /**
     * Compares only against the -1 sentinel, so a negative value such as -2 still counts as a
     * number to show.
     */
    public boolean showPrepTestNumOnIcon() {
        return mIconDisplayPrepTestNum != -1;
    }

}
