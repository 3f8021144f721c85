package com.daldevel.model.tutoring_model;

/**
 * Where a tutoring session stands: chosen and not yet booked (the pending session of the checkout),
 * booked and still to come, or held. The code is what the server receives as "status".
 */
public enum TutorSessionStatus
{
    PENDING(0), UPCOMING(1), PAST(2);

    private final int mStatusCode;

    TutorSessionStatus(int statusCode)
    {
        mStatusCode = statusCode;
    }

    public int getStatusCode()
    {
        return mStatusCode;
    }
}
