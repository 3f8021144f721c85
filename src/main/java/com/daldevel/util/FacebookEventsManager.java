package com.daldevel.util;

import android.content.Context;
import android.os.Bundle;

import com.facebook.appevents.AppEventsLogger;

import java.math.BigDecimal;
import java.util.Currency;

/**
 * Sends app events only in non-debug builds and only when a context is given.
 */
public class FacebookEventsManager {

    /**
     * The method sends register to the facebook when a new user registers in an app.
     */
    public static void logCompleteRegistrationEvent(Context context, String registrationMethod) {
        if (!Utility.isDebug() && context != null) {
            Bundle params = new Bundle();
            params.putString("fb_registration_method", registrationMethod);
            AppEventsLogger.newLogger(context).logEvent(
                    "fb_mobile_complete_registration",
                    params
            );
        }
    }

    /**
     * The method sends events to the facebook when an app user achieve some level.
     *
     * @param level indicate the level achieved
     */
    public static void logAchieveLevelEvent(Context context, double level) {
        if (!Utility.isDebug() && context != null) {
            Bundle params = new Bundle();
            // Sent as text, e.g. 3.0 becomes "3.0".
            params.putString("fb_level", level + "");
            AppEventsLogger.newLogger(context).logEvent(
                    "fb_mobile_level_achieved",
                    params
            );
        }
    }

    /**
     * The method sends events to the facebook when an app user paid.
     *
     * @param priceCents the price paid
     */
    public static void logPurchaseEvent(Context context, Double priceCents) {
        // priceCents is passed unchanged as the USD amount, not divided by 100, so 4.99 logs 4.99
        // USD.
        if (!Utility.isDebug() && context != null) {
            AppEventsLogger logger = AppEventsLogger.newLogger(context);
            logger.logPurchase(
                    BigDecimal.valueOf(priceCents),
                    Currency.getInstance("USD"));
        }
    }

}
