package com.daldevel.model;

import java.io.Serializable;

public abstract class LectureMarksBase implements Serializable
{
    /**
     * Subclasses return NOTE or HIGHLIGHT to mark their row kind.
     */
    public abstract int getType();

    public static final int NOTE = 1;
    public static final int HIGHLIGHT = 2;
}
