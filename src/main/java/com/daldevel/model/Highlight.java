package com.daldevel.model;

/**
 * A highlighted passage of a lecture (table highlight: id, reading_id, text, timestamp, start_index).
 */
public class Highlight extends LectureMarksBase
{
    private int mID; //Row id

    private int mLectureID; //reading_id, the lecture id

    private String mHighlightedText;

    private String mTimestamp;

    private int mLocation; //start_index, offset of the text in the lecture


    //Read from the database
    public Highlight(int id, int lectureId, String highlightedText, String timestamp, int location)
    {
        this(lectureId, highlightedText, timestamp, location);
        mID = id;
    }

    //Made in the lecture screen; the row id is given when it is stored
    public Highlight(int lectureId, String highlightedText, String timestamp, int location)
    {
        mLectureID = lectureId;
        mHighlightedText = highlightedText;
        mTimestamp = timestamp;
        mLocation = location;
    }


    public int getId()
    {
        return mID;
    }

    public int getLectureId()
    {
        return mLectureID;
    }

    public String getHighlightedText()
    {
        return mHighlightedText;
    }

    public String getTimestamp()
    {
        return mTimestamp;
    }

    public int getLocation()
    {
        return mLocation;
    }

    @Override
    public int getType()
    {
        return HIGHLIGHT;
    }
}
