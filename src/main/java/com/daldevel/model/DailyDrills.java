package com.daldevel.model;

public class DailyDrills
{
    private int mID; //Category id of the drill

    private String mTitle; //Category name, e.g. "Daily Drills 3"

    private String mType; //Section type of the category

    private String mDate; //Timestamp of the last answered question

    private int mCount; //Answers counted

    private int mCountRight; //Answers counted as right


    public int getId()
    {
        return mID;
    }
    public void setId(int id)
    {
        mID = id;
    }


    public String getTitle()
    {
        return mTitle;
    }
    public void setTitle(String title)
    {
        mTitle = title;
    }


    public String getType()
    {
        return mType;
    }
    public void setType(String type)
    {
        mType = type;
    }


    public String getDate()
    {
        return mDate;
    }
    public void setDate(String date)
    {
        mDate = date;
    }


    public int getCount()
    {
        return mCount;
    }
    public void setCount(int count)
    {
        mCount = count;
    }


    public int getCountRight()
    {
        return mCountRight;
    }
    public void setCountRight(int countRight)
    {
        mCountRight = countRight;
    }
}
