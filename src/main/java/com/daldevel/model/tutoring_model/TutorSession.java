/*
 * Holds one tutoring session: its id, start time, length in minutes and status, all set once in
 * the constructor and read only through getters. getDurationHrs gives the length in hours as a
 * fraction.
 */
package com.daldevel.model.tutoring_model;

import java.util.Date;

/**
 * One tutoring session. Sent to the server through API.TutoringSessionSerializer and kept with
 * Tutoring in the shared preferences (Gson).
 */
public class TutorSession
{
    private int sessionID;
    private Date startDate;
    private int duration; //Minutes
    private TutorSessionStatus tutorSessionStatus;

    public TutorSession(int sessionID, Date startDate, int duration, TutorSessionStatus tutorSessionStatus)
    {
        this.sessionID = sessionID;
        this.startDate = startDate;
        this.duration = duration;
        this.tutorSessionStatus = tutorSessionStatus;
    }

    public int getSessionID()
    {
        return sessionID;
    }

    public Date getStartDate()
    {
        return startDate;
    }

    public int getDuration()
    {
        return duration;
    }

    /**
     * Divides by 60.0 to force floating-point division: 90 minutes gives 1.5, where integer
     * division would give 1.
     */
    public double getDurationHrs()
    {
        return duration / 60.0;
    }

    public TutorSessionStatus getTutorSessionStatus()
    {
        return tutorSessionStatus;
    }
}
