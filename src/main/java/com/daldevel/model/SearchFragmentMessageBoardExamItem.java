package com.daldevel.model;

public class SearchFragmentMessageBoardExamItem extends SearchFragmentMessageBoardBaseItem
{
    private int mID; //Menu id of the exam

    private String mExamName; //Menu text, e.g. "June 2007 LSAT"

    private boolean mViewExpanded; //Sections shown under the exam


    public SearchFragmentMessageBoardExamItem(int id, String examName, boolean viewExpanded)
    {
        mID = id;
        mExamName = examName;
        mViewExpanded = viewExpanded;
    }


    public String getExamName()
    {
        return mExamName;
    }

    public boolean isViewExpanded()
    {
        return mViewExpanded;
    }
    public void setViewExpanded(boolean viewExpanded)
    {
        mViewExpanded = viewExpanded;
    }

    @Override
    public int getItemType()
    {
        return 1;
    }
}
