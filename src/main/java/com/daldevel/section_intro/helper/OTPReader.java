package com.daldevel.section_intro.helper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.auth.api.phone.SmsRetrieverClient;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.daldevel.util.Utility;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A broadcast receiver for OTP SMS messages that also starts listening to incoming SMS.
 */
public class OTPReader extends BroadcastReceiver {

    public static final String KEY_CONSENT_INTENT_FILTER = "KEY_CONSENT_INTENT_FILTER";

    public static final int SMS_CONSENT_REQUEST = 2;

    /**
     * Start listening to incoming SMS messages, which will help to autofill OTP received.
     *
     * @param context The application context.
     */
    public static void listenToIncomingSMS(Context context) {

        // A null context starts no listener, so no consent prompt will appear.
        if (context == null) {
            return;
        }

        SmsRetrieverClient smsRetrieverClient = SmsRetriever.getClient(context);
        // A null sender number lets the consent prompt match an SMS from any sender.
        smsRetrieverClient.startSmsUserConsent(null);
    }

    /**
     * Broadcast receiver callback (i.e. `onReceive()`) will receive SMS messages if your app is in
     * the foreground, so your activity must host an `IntentFilter` that catches broadcasts from the
     * SMS Retriever API.
     * <p>
     * So need to define a broadcast receiver that can catch messages sent by SMS Retriever via
     * a broadcast {@link Intent}.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        if (SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction())) {

            Bundle extras = intent.getExtras();
            // Assumes the retrieved broadcast always carries extras with a status.
            Status smsRetrieverStatus = (Status) extras.get(SmsRetriever.EXTRA_STATUS);

            // Only SUCCESS is forwarded. Timeouts and other statuses are dropped silently.
            switch (smsRetrieverStatus.getStatusCode()) {
                case CommonStatusCodes.SUCCESS:
                    // Send a broadcast to entry screen to handle the rest.
                    Intent sendIntent = new Intent(KEY_CONSENT_INTENT_FILTER);
                    sendIntent.setPackage(context.getPackageName());
                    // The extras are forwarded whole, so the entry screen receives the status and
                    // consent data unchanged.
                    sendIntent.putExtras(extras);
                    context.sendBroadcast(sendIntent);

                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Parses the OTP out of the SMS message returned by the consent activity.
     *
     * @param data The intent data received back from consent activity.
     * @return The 4 character alphanumeric code, or {@code null} if none was found.
     */
    public static String parseOTP(Intent data) {
        if (data == null) {
            return null;
        }

        // Received an SMS containing the OTP. Now parse the SMS for the code.
        String message = data.getStringExtra(SmsRetriever.EXTRA_SMS_MESSAGE);
        if (!TextUtils.isEmpty(message)) {
            // Splits the SMS in order to extract the code string (assuming code consists of 4 characters)
            String keyWord = Utility.isBarMax() ? "BarMax" : "LSATMax";
            // Pattern.quote makes the keyword literal, and CASE_INSENSITIVE lets "lsatmax" match
            // too.
            Pattern pattern = Pattern.compile(Pattern.quote(keyWord), Pattern.CASE_INSENSITIVE);
            Matcher keyWordMatcher = pattern.matcher(message);
            if (keyWordMatcher.find()) { //SMS contains a word "BarMax"/"LSATMax" indicating that our SMS was received

                pattern = Pattern.compile(Pattern.quote("code"), Pattern.CASE_INSENSITIVE);
                Matcher kMatcher = pattern.matcher(message);
                if (kMatcher.find()) {

                    // Only the text between the first and second colon is taken. "LSATMax code:
                    // AB12" gives " AB12", trimmed to "AB12".
                    String[] split = message.split(":");
                    if (split.length > 1) {
                        String code = split[1].trim();

                        // The whole trimmed segment must be exactly 4 characters, so "AB12 is your
                        // code" is rejected.
                        if (code.length() == 4) {
                            if (code.matches("[a-zA-Z0-9]+")) { //Code should be alphanumeric (digits and/or letters, no special symbols)
                                return code;
                            }
                        }
                    }
                }
            }
        }

        return null;
    }
}
