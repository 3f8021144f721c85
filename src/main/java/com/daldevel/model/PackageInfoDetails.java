package com.daldevel.model;

/**
 * One course of res/raw/package_info: {"id", "image", "aT", "subT"}.
 */
public class PackageInfoDetails
{
    private String id; //Course display name (looked up in Utility.courseIDByCourseName)

    private String image; //Icon file under assets/package_info/

    private String aT; //Title

    private String subT; //Subtitle


    public String getId()
    {
        return id;
    }

    public String getImage()
    {
        return image;
    }

    public String getaT()
    {
        return aT;
    }

    public String getSubT()
    {
        return subT;
    }
}
