/*
 * Holds one thread comment as parsed from the server. Setters exist for the fields the app fills
 * or changes itself. getType returns COMMENT, so a list of BaseFetchMessages can tell replies from
 * threads.
 */
package com.daldevel.api.models;

/**
 * One reply in a message board thread.
 */
public class FetchMessagesComment extends BaseFetchMessages
{
    /**
     * Has no setter, so it comes only from the parsed response.
     */
    private String authorId;
    private String displayName;
    private String displayPhoto;   //Image URL, may be empty
    private int defaultPhoto;      //Drawable used when there is no photo URL (built-in threads)
    private boolean instructor;    //Written by an instructor
    private String message;
    private String timestamp;


    public String getAuthorId()
    {
        return authorId;
    }

    public String getDisplayName()
    {
        return displayName;
    }
    public void setDisplayName(String displayName)
    {
        this.displayName = displayName;
    }

    public String getDisplayPhoto()
    {
        return displayPhoto;
    }

    public int getDefaultPhoto()
    {
        return defaultPhoto;
    }
    public void setDefaultPhoto(int defaultPhoto)
    {
        this.defaultPhoto = defaultPhoto;
    }

    public boolean isInstructor()
    {
        return instructor;
    }
    public void setInstructor(boolean instructor)
    {
        this.instructor = instructor;
    }

    public String getMessage()
    {
        return message;
    }
    public void setMessage(String message)
    {
        this.message = message;
    }

    public String getTimestamp()
    {
        return timestamp;
    }
    public void setTimestamp(String timestamp)
    {
        this.timestamp = timestamp;
    }

    /**
     * Fixed at COMMENT; a list adapter can branch on it to choose a reply layout.
     */
    @Override
    public int getType()
    {
        return COMMENT;
    }
}
