/*
 * Carries a thread's header fields and its comment list as parsed from the MessageBoardFetch
 * response. getType returns THREAD, so a thread and its FetchMessagesComment entries can share one
 * BaseFetchMessages list and still be told apart. Setters cover the fields the app fills itself,
 * such as a built-in thread's defaultPhoto drawable.
 */
package com.daldevel.api.models;

import java.util.List;

/**
 * One message board thread (a topic on a question, lecture, exam section... or the user's inbox),
 * with its comments in server order.
 */
public class FetchMessagesThreads extends BaseFetchMessages
{
    /**
     * Identifiers are kept as strings as received; authorId, as in comments, has no setter and is
     * filled only from parsed data.
     */
    private String topicId;
    private String questionId;
    private String authorId;
    private String displayName;
    private String displayPhoto;   //Image URL, may be empty
    private int defaultPhoto;      //Drawable used when there is no photo URL (built-in threads)
    private String subject;
    private String message;
    private String timestamp;
    /**
     * Gson leaves this null when the response has no comments key, so callers should handle null
     * as well as an empty list.
     */
    private List<FetchMessagesComment> comments;


    public String getTopicId()
    {
        return topicId;
    }
    public void setTopicId(String topicId)
    {
        this.topicId = topicId;
    }

    public String getQuestionId()
    {
        return questionId;
    }
    public void setQuestionId(String questionId)
    {
        this.questionId = questionId;
    }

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

    public String getSubject()
    {
        return subject;
    }
    public void setSubject(String subject)
    {
        this.subject = subject;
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

    public List<FetchMessagesComment> getComments()
    {
        return comments;
    }
    public void setComments(List<FetchMessagesComment> comments)
    {
        this.comments = comments;
    }

    /**
     * Fixed at THREAD, the counterpart of FetchMessagesComment's COMMENT.
     */
    @Override
    public int getType()
    {
        return THREAD;
    }
}
