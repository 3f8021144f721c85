package com.daldevel.model.tutoring_model;

import android.content.Context;

import com.daldevel.util.TutoringManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's tutoring account: minutes of tutoring left and the sessions. One shared instance,
 * first read from the shared preferences where TutoringManager keeps it as JSON.
 */
public class Tutoring
{
    private static Tutoring sInstance;

    private int timeAvailable; //Minutes
    private List<TutorSession> pastSessions = new ArrayList<>();
    private List<TutorSession> upcomingSessions = new ArrayList<>();

    private Tutoring()
    {
    }

    public static synchronized Tutoring getInstance(Context context)
    {
        if (sInstance == null) {
            sInstance = TutoringManager.getSavedTutoringObject(context);
            if (sInstance == null) {
                sInstance = new Tutoring();
            }
        }
        return sInstance;
    }

    public int getTimeAvailable()
    {
        return timeAvailable;
    }

    public void setTimeAvailable(int minutes)
    {
        timeAvailable = minutes;
    }

    public void addTimeAvailable(int minutes)
    {
        timeAvailable += minutes;
    }

    public void addPastSession(TutorSession session)
    {
        pastSessions.add(session);
    }

    public void addUpcomingSession(TutorSession session)
    {
        upcomingSessions.add(session);
    }
}
