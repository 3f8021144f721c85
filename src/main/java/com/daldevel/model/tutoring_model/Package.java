package com.daldevel.model.tutoring_model;

/**
 * A tutoring package of the checkout page (table packages, type 'tutor').
 */
public class Package
{
    private int mPackageId;
    private String mTitle;        //First word of the package name, e.g. "Basic"
    private String mType;         //"tutor"
    private String mDescription;  //Two lines split by "<br>", e.g. "10 Hours<br>Save $205"
    private double mPrice;        //USD
    private PackageOption mPackageOption;

    public Package(int packageId, String title, String type, String description, double price, PackageOption packageOption)
    {
        mPackageId = packageId;
        mTitle = title;
        mType = type;
        mDescription = description;
        mPrice = price;
        mPackageOption = packageOption;
    }

    public int getPackageId()
    {
        return mPackageId;
    }

    public String getTitle()
    {
        return mTitle;
    }

    public String getDescription()
    {
        return mDescription;
    }

    public double getPrice()
    {
        return mPrice;
    }

    public PackageOption getPackageOption()
    {
        return mPackageOption;
    }
}
