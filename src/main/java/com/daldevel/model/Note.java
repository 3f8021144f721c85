package com.daldevel.model;

/**
 * A note on a lecture passage (table note: id, reading_id, text, timestamp, start_index, note).
 */
public class Note extends LectureMarksBase
{
    private int mID; //Row id

    private int mLectureID; //reading_id, the lecture id

    private String mText; //The selected passage

    private String mTimestamp;

    private String mNote; //What the user wrote

    private int mLocation; //start_index, offset of the text in the lecture


    //Read from the database
    public Note(int id, int lectureId, String text, String timestamp, String note, int location)
    {
        this(lectureId, text, timestamp, note, location);
        mID = id;
    }

    //Made in the new-note screen; the row id is given when it is stored
    public Note(int lectureId, String text, String timestamp, String note, int location)
    {
        mLectureID = lectureId;
        mText = text;
        mTimestamp = timestamp;
        mNote = note;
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

    public String getText()
    {
        return mText;
    }

    public String getTimestamp()
    {
        return mTimestamp;
    }

    public String getNote()
    {
        return mNote;
    }

    public int getLocation()
    {
        return mLocation;
    }

    @Override
    public int getType()
    {
        return NOTE;
    }
}
