package com.daldevel.model;

/**
 * An expired package as the server lists it under "expired_packages" (decoded with Gson) and as it is
 * kept in the shared preferences for display in the store.
 */
public class ExpiredPackage
{
    private int pkgID; //Package id

    private String expTs; //Expiry time, "yyyy-MM-dd HH:mm:ss"


    public int getPkgID()
    {
        return pkgID;
    }

    public String getExpTs()
    {
        return expTs;
    }
}
