/*
 * A header row that owns a list of body rows and its own answered and correct id sets. addItem
 * only appends to the list; the totals change only through addToAnsweredSet and addToCorrectSet,
 * which merge a whole set in. setList swaps in the caller's list object, so later addItem calls
 * append to that list.
 */
package com.daldevel.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class AnalyticsBarMaxHeader extends AnalyticsBarMaxBase implements Serializable
{
    private String mName;

    private List<AnalyticsBarMaxBody> mList = new ArrayList<>();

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

    public List<AnalyticsBarMaxBody> getList()
    {
        return mList;
    }
    public void setList(List<AnalyticsBarMaxBody> list)
    {
        mList = list;
    }

    public HashSet<Integer> getAnsweredSet()
    {
        return mAnsweredSet;
    }
    public void addToAnsweredSet(HashSet<Integer> bodyAnsweredSet)
    {
        // Union: merging {1,2} and then {2,3} leaves {1,2,3}.
        mAnsweredSet.addAll(bodyAnsweredSet);
    }

    public HashSet<Integer> getCorrectSet()
    {
        return mCorrectSet;
    }
    public void addToCorrectSet(HashSet<Integer> bodyCorrectSet)
    {
        mCorrectSet.addAll(bodyCorrectSet);
    }

    public void addItem(AnalyticsBarMaxBody analyticsBarMaxBody)
    {
        mList.add(analyticsBarMaxBody);
    }

    @Override
    public int getType()
    {
        return HEADER;
    }
}
