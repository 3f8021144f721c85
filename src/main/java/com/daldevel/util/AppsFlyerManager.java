/*
 * Starts the AppsFlyer SDK with a conversion listener, and records where the install came from in
 * SharedPreferences for later reads. The listener also keeps the latest campaign ID in a static
 * field that both its callbacks update. The static helpers record purchase, registration,
 * module-completion and checkout events. Each one first checks the debug build, a null context
 * and, for some, which app variant is running.
 */
package com.daldevel.util;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.appsflyer.AppsFlyerProperties;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class AppsFlyerManager {
    public static final String KEY_APPSFLYER_INSTALL_SOURCE = "KEY_APPSFLYER_INSTALL_SOURCE";
    private static final String AF_DEV_KEY = "YOUR_APPSFLYER_DEV_KEY";

    /**
     * Shared by both callbacks and read by getCampaignID; it holds the last value seen, or empty
     * if none has arrived.
     */
    private static String campaign_id = "";
    public static void intializeAppsFlyerInstance(Application app, Context applicationContext) {
        AppsFlyerConversionListener conversionListener = new AppsFlyerConversionListener() {

            @Override
            public void onConversionDataSuccess(Map<String, Object> conversionData) {
                // af_status decides the branch. An empty or missing status ends processing, and
                // values other than the two handled ones are ignored.
                String install_type = (String) conversionData.get("af_status");
                if (TextUtils.isEmpty(install_type)) return;
                if (install_type.equals("Non-organic")) {
                    // A non-organic install is saved only when both campaign_id and media_source
                    // exist, as "media - campaign". Media "src" with campaign "42" gives "src -
                    // 42".
                    if (conversionData.containsKey("campaign_id")) {
                        campaign_id = (String) conversionData.get("campaign_id");
                        if (conversionData.containsKey("media_source")) {
                            String mediaSrc = (String)conversionData.get("media_source");
                            saveInstallSource(applicationContext, String.format(Locale.getDefault(),
                                    "%s - %s", mediaSrc, campaign_id));
                        }
                    }
                } else if (install_type.equals("Organic")) {
                    // Saved as the literal status "Organic".
                    saveInstallSource(applicationContext, install_type);
                }
            }

            @Override
            public void onConversionDataFail(String s) {
            }

            @Override
            public void onAppOpenAttribution(Map<String, String> map) {
                // Updates only the campaign ID; the saved install source stays as it is.
                if (map.containsKey("campaign_id")) {
                    campaign_id = (String) map.get("campaign_id");
                }
            }

            @Override
            public void onAttributionFailure(String s) {
            }
        };
        // init must come before start so that the listener is registered before the SDK begins
        // reporting.
        AppsFlyerLib.getInstance().init(AF_DEV_KEY, conversionListener, applicationContext);
        AppsFlyerLib.getInstance().start(app);
    }

    /**
     * commit writes synchronously, so the source can be read at once after saving.
     */
    private static void saveInstallSource(Context context, String source) {
        SharedPreferenceUtility.getSPEditor(context)
                .putString(KEY_APPSFLYER_INSTALL_SOURCE, source)
                .commit();
    }

    public static String getInstallSource(Context context) {
        return SharedPreferenceUtility.getSP(context).getString(KEY_APPSFLYER_INSTALL_SOURCE, "");
    }

    /**
     * Chooses the prefix by app variant: "bar" for BarMax, then "exam" for the LSAT exam app, and
     * "lsat" for anything else.
     */
    private static String getPrefix() {
        return Utility.isBarMax() ? "bar" :
                Utility.isLSATExamApp() ? "exam" :
                        "lsat";
    }

    public static String getAppsflyerID(Context context) {
        return AppsFlyerLib.getInstance().getAppsFlyerUID(context);
    }

    public static String getCampaignID() {
        return campaign_id;
    }

    public static void setCustomAppsflyerID(int custom_id) {
        // Example: in BarMax with id 42 the customer user ID becomes "bar_42".
        AppsFlyerLib.getInstance().setCustomerUserId(getPrefix() + "_" + custom_id);
    }

    /**
     * Any event helper that calls this records nothing in debug builds or when the context is
     * null.
     */
    private static boolean disableEventLogging(Context context){
        //disable event logging here
        return Utility.isDebug() || (context == null);
    }

    public static void recordRevenueEvent(Context context, double revenue, int content_id) {
        if (disableEventLogging(context)) return;
        // Set the customer user id before recording the event if none is set yet
        String customId = AppsFlyerProperties.getInstance().getString("AppUserId");
        if (customId == null || customId.isEmpty()) {
            setCustomAppsflyerID(SharedPreferenceUtility.getUserId(context));
        }
        Map<String, Object> eventValue = new HashMap<String, Object>();
        // Revenue
        eventValue.put("af_revenue", revenue);
        // Content Type
        eventValue.put("af_content_type", "purchase");
        // Content ID
        eventValue.put("af_content_id", String.valueOf(content_id));
        // Currency is USD as the price
        eventValue.put("af_currency", "USD");
        AppsFlyerLib.getInstance().logEvent(context, "af_purchase", eventValue);
    }

    public static void logCompleteRegistrationEvent(Context context, String method) {
        // Skipped in the LSAT exam app.
        if (Utility.isLSATExamApp() || disableEventLogging(context)) return;
        Map<String, Object> eventValue = new HashMap<>();
        eventValue.put("af_registration_method", method);
        AppsFlyerLib.getInstance().logEvent(context, "af_complete_registration", eventValue);
    }

    public static void logCompletedModuleEvent(Context context) {
        // Recorded only in the LSATMax app, with no event values.
        if (!Utility.isLSATMaxApp() || disableEventLogging(context)) return;
        AppsFlyerLib.getInstance().logEvent(context, "af_completed_action", null);
    }

    public static void logCheckoutEvent(Context context) {
        // Skipped in the LSAT exam app, like the registration event.
        if (Utility.isLSATExamApp() || disableEventLogging(context)) return;
        AppsFlyerLib.getInstance().logEvent(context, "af_initiated_checkout", null);
    }
}
