/*
 * One body row: a name, an id, and sets of answered and correct question ids, added one id at a
 * time so that repeats are kept once. getType always returns BODY. The getters return the live
 * sets, which are of the HashSet type that AnalyticsBarMaxHeader's merge methods accept.
 */
package com.daldevel.model;

import java.io.Serializable;
import java.util.HashSet;

public class AnalyticsBarMaxBody extends AnalyticsBarMaxBase implements Serializable
{

    private String mName;
    private int mID;

    private HashSet<Integer> mAnsweredSet = new HashSet<>();
    private HashSet<Integer> mCorrectSet = new HashSet<>();

    public String getName()
    {
        return mName;
    }
    public void setName(String name)
    {
        mName = name;
    }

    public HashSet<Integer> getAnsweredSet()
    {
        return mAnsweredSet;
    }
    public void addToAnsweredSet(int qID)
    {
        mAnsweredSet.add(qID);
    }

    public HashSet<Integer> getCorrectSet()
    {
        return mCorrectSet;
    }
    public void addToCorrectSet(int qID)
    {
        mCorrectSet.add(qID);
    }

    @Override
    public int getType()
    {
        return BODY;
    }

    public int getId()
    {
        return mID; 
    }
    public void setId(int id)
    {
        mID = id;
    }
}
