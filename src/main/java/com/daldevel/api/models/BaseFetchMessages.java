package com.daldevel.api.models;

/**
 * An entry of a message board thread as the MessageBoardFetch action returns it (Gson): the thread
 * itself or one of its comments.
 */
public abstract class BaseFetchMessages
{
    public static final int THREAD = 1;
    public static final int COMMENT = 2;

    /**
     * THREAD or COMMENT.
     */
    public abstract int getType();
}
