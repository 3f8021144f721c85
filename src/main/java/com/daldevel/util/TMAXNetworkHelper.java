package com.daldevel.util;

import android.content.Context;

import com.daldevel.testMaxAPI.Parameter;

import okhttp3.FormBody;

/**
 * Helpers for the form POSTs the sign-in screens send with OkHttp.
 */
public class TMAXNetworkHelper {

    /**
     * The device and app fields the JSON API sends by default, with the same keys and values
     * (Parameter), minus the account ones: the caller adds the email itself.
     */
    private static final Parameter.ID[] DEVICE_PARAMETER_IDS = {
            Parameter.ID.debug,
            Parameter.ID.bundleID,
            Parameter.ID.subapp,
            Parameter.ID.platform,
            Parameter.ID.deviceType,
            Parameter.ID.deviceModel,
            Parameter.ID.udid,
            Parameter.ID.osVersion,
            Parameter.ID.systemVersion,
            Parameter.ID.systemBuild
    };

    /**
     * Adds the device fields to the form. A field without a value (no device id) is left out.
     */
    public static void addDeviceParameters(FormBody.Builder builder, Context context) {
        for (Parameter.ID id : DEVICE_PARAMETER_IDS) {
            Object value = new Parameter(id).getValue(context);
            if (value != null) {
                builder.add(id.getValue(), String.valueOf(value));
            }
        }
    }
}
