package com.daldevel.model;

import java.util.Map;

/**
 * The store packages read with Gson (BarMaxUtils.getPackageStoreInfos), shaped like PackageInfo:
 * {"packageInfo": {"<package id>": PackageStoreInfoDetails}}.
 */
public class PackageStoreInfo
{
    private Map<String, PackageStoreInfoDetails> packageInfo;

    public Map<String, PackageStoreInfoDetails> getPackageInfo()
    {
        return packageInfo;
    }
}
