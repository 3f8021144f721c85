/* Stand-in for the AppsFlyer attribution SDK (see AppsFlyerLib): the SDK's stored properties. */
package com.appsflyer;

public class AppsFlyerProperties {
    private static final AppsFlyerProperties INSTANCE = new AppsFlyerProperties();

    public static AppsFlyerProperties getInstance() {
        return INSTANCE;
    }

    /** "AppUserId" is the id given to AppsFlyerLib.setCustomerUserId. */
    public String getString(String key) {
        return "AppUserId".equals(key) ? AppsFlyerLib.getInstance().customerUserId : null;
    }
}
