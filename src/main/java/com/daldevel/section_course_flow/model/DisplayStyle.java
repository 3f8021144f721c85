/*
 * Text sizing variants; each maps durations and labels to shorter or fuller wording.
 */
package com.daldevel.section_course_flow.model;

import java.util.Locale;

public enum DisplayStyle {
    REGULAR, SMALL, EXTRA_SMALL;

    /**
     * Under 120 it shows whole minutes: 90 gives "90 minutes" for REGULAR or "90 mins" for SMALL.
     * From 120 up it shows hours rounded down to the half hour: 130 (2 h 10 m) gives "2 hours",
     * and 150 or 179 gives "2.5 hours".
     */
    public String getEtaDisplay(int minutes){
        if(minutes < 120){
            String clock = "";
            switch (this){
                case EXTRA_SMALL:
                case SMALL:
                    clock = " mins";
                    break;
                case REGULAR:
                default:
                    clock = " minutes";
            }
            return String.format(Locale.getDefault(),"%d%s", minutes, clock);
        } else {
            int hours = minutes / 60;
            int mins = minutes % 60;
            String hourDisplay;
            String clock;
            switch (this){
                case EXTRA_SMALL:
                case SMALL:
                    clock = " hrs";
                    break;
                case REGULAR:
                default:
                    clock = " hours";
                    break;
            }
            if(mins < 30){
                hourDisplay = String.valueOf(hours);
            } else {
                // Adding 0.5 as a float makes String.valueOf print "2.5" rather than the integer
                // form "2".
                float hourF = hours;
                hourF += 0.5f;
                hourDisplay = String.valueOf(hourF);
            }
            return String.format(Locale.getDefault(),"%s%s", hourDisplay, clock);
        }
    }

    /**
     * EXTRA_SMALL drops the label entirely; the other two styles share the full text.
     */
    public String getStartOverText(){
        if(this == EXTRA_SMALL)
            return "";
        else
            return "Start Over";
    }

    /**
     * Appended after a percentage: EXTRA_SMALL shows "40%", the others "40% Complete".
     */
    public String getProgressSuffix() {
        if(this == EXTRA_SMALL)
            return "%";
        else
            return "% Complete";
    }

    public String getUnlockSuffix() {
        if(this == EXTRA_SMALL)
            return "";
        else
            return "Premium";
    }
}
