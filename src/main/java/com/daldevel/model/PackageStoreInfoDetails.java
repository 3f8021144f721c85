package com.daldevel.model;

/**
 * One store package: {"name", "image", "subT", "price"}.
 */
public class PackageStoreInfoDetails
{
    private String name; //Package name

    private String image; //Icon file under assets/package_info/

    private String subT; //Subtitle

    private double price; //Price in dollars


    public String getName()
    {
        return name;
    }

    public String getImage()
    {
        return image;
    }

    public String getSubT()
    {
        return subT;
    }

    public double getPrice()
    {
        return price;
    }
}
