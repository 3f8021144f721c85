package com.daldevel.model;

import java.util.Map;

/**
 * The courses read with Gson from res/raw/package_info: {"packageInfo": {"<course id>": PackageInfoDetails}}.
 */
public class PackageInfo
{
    private Map<String, PackageInfoDetails> packageInfo;

    public Map<String, PackageInfoDetails> getPackageInfo()
    {
        return packageInfo;
    }
}
