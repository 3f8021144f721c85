package com.daldevel.model;

/**
 * The three analytics figures of the menu (percent of questions done) for Logical Reasoning, Logic
 * Games and Reading Comp.
 */
public class WrapperAnalyticsMenu
{
    private long mLr;
    private long mLg;
    private long mRc;

    public WrapperAnalyticsMenu(long lr, long lg, long rc)
    {
        mLr = lr;
        mLg = lg;
        mRc = rc;
    }

    public long getLr()
    {
        return mLr;
    }

    public long getLg()
    {
        return mLg;
    }

    public long getRc()
    {
        return mRc;
    }
}
