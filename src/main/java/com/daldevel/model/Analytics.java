/*
 * Holds one unit's progress record: an id, title, date, a type label with a numeric sort code, and
 * three sets of question ids for answered, correct and all questions. Callers add ids one at a
 * time, and a repeated id is stored once. The getters return the live sets, so changes made
 * through them show in this object. typeCode changes only when setType runs.
 */
package com.daldevel.model;

import java.util.HashSet;

public class Analytics
{
    private int mID; //Header id

    private String mTitle; //Header name

    private String mType; //Type of unit - LR / LG / RC
    /**
     * Sort position taken from AnalyticsType.displayOrder. It is 0 until setType is called, and 0
     * when the label matches no type.
     */
    private int typeCode;

    private String mDate;

    private HashSet<Integer> mAnsweredSet = new HashSet<>(); //Question Id's of answered questions
    private HashSet<Integer> mCorrectSet = new HashSet<>(); //Question Id's of correct questions
    private HashSet<Integer> mTotalQuestionSet = new HashSet<>(); //Question Id's of all questions


    //Header id
    public int getId()
    {
        return mID;
    }
    public void setId(int id)
    {
        mID = id;
    }


    //Header name
    public String getTitle()
    {   
        return mTitle;
    }
    public void setTitle(String title)
    {
        mTitle = title;
    }


    //Type of unit - LR / LG / RC
    public String getType()
    {
        return mType;
    }
    public void setType(String type)
    {
        mType = type;

        // Matching is on the long label, not the enum name: "Logic Games" gives LG and typeCode 2,
        // while "LG" matches nothing and gives 0.
        AnalyticsType analyticsType = AnalyticsType.fromString(type);
        typeCode = analyticsType != null ? analyticsType.displayOrder : 0;
    }
    public int getTypeCode()
    {
        return typeCode;
    }


    public String getDate()
    {
        return mDate;
    }
    public void setDate(String date)
    {
        mDate = date;
    }


    //Answered questions
    public HashSet<Integer> getAnsweredSet()
    {
        return mAnsweredSet;
    }
    public void addToAnsweredSet(int qID)
    {
        mAnsweredSet.add(qID);
    }


    //Correct questions
    public HashSet<Integer> getCorrectSet()
    {
        return mCorrectSet;
    }
    public void addToCorrectSet(int qID)
    {
        mCorrectSet.add(qID);
    }

    //All questions
    public HashSet<Integer> getTotalQuestionSet()
    {
        return mTotalQuestionSet;
    }
    public void addToTotalQuestionSet(int qID)
    {
        mTotalQuestionSet.add(qID);
    }

    public enum AnalyticsType {
        LR(1, "Logical Reasoning"),
        LG(2, "Logic Games"),
        RC(3, "Reading Comp");

        int displayOrder;
        String val;
        AnalyticsType(int displayOrder, String val) {
            this.displayOrder = displayOrder;
            this.val = val;
        }

        /**
         * Case-insensitive scan of the labels in declaration order; null or unknown text returns
         * null.
         */
        public static AnalyticsType fromString(String text) {
            for (AnalyticsType b : AnalyticsType.values()) {
                if (b.val.equalsIgnoreCase(text)) {
                    return b;
                }
            }
            return null;
        }
    }
}
