/*
 * Tutoring package sizes in hours: BASIC 10, COMPLETE 20, INDEPTH 30, and HOURLY 1 through the
 * default branch.
 */
package com.daldevel.model.tutoring_model;

public enum PackageOption
{
    HOURLY, BASIC, COMPLETE, INDEPTH;

    public int getPackageHours()
    {
        switch (this)
        {
            case BASIC:    return 10;
            case COMPLETE: return 20;
            case INDEPTH:  return 30;
            default:       return 1;
        }
    }
}
