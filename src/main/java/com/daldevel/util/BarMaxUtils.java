/*
 * Turns JSON from input streams into State and package model objects with Gson. It also pushes a
 * BarMax user-profile property map to the backend, building it on a new thread from
 * SharedPreferences, the AppsFlyer install source and purchase status.
 */
package com.daldevel.util;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.daldevel.api.RetrofitProvider;
import com.daldevel.model.PackageInfo;
import com.daldevel.model.PackageStoreInfo;
import com.daldevel.model.State;
import com.daldevel.util.database.PurchasesDBUtil;

import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.HashMap;

import okhttp3.ResponseBody;

public class BarMaxUtils {

    public static State getStates(InputStream is) {
        String data = inputStreamToString(is);
        // Null comes back when the stream cannot be read, and also when Gson yields null for empty
        // input.
        if (data == null) return null;

        Type type = new TypeToken<State>(){}.getType();
        State state = new Gson().fromJson(data, type);
        if (state == null) return null;

        return state;
    }

    public static PackageInfo getPackageInfos(InputStream is) {
        String data = inputStreamToString(is);
        if (data == null) return null;

        Type type = new TypeToken<PackageInfo>(){}.getType();
        PackageInfo info = new Gson().fromJson(data, type);
        if (info == null) return null;

        return info;
    }

    public static PackageStoreInfo getPackageStoreInfos(InputStream is) {
        String data = inputStreamToString(is);
        if (data == null) return null;

        Type type = new TypeToken<PackageStoreInfo>(){}.getType();
        PackageStoreInfo info = new Gson().fromJson(data, type);
        if (info == null) return null;

        return info;
    }

    /**
     * Takes available() as the total length, reads that many bytes in one call and decodes them
     * with the platform default charset; an IOException returns null.
     */
    private static String inputStreamToString(InputStream is) {
        String data = null;
        try {
            int size = is.available();
            byte[] array = new byte[size];
            is.read(array,0,size);
            data = new String(array);
        } catch (IOException e) {
            return null;
        }
        return data;
    }


    /**
     * Only BarMax sends the profile. Preference reads, the database check and request setup run on
     * a new thread so the caller is not blocked.
     */
    public static void updateBarMaxSuperProp(Context context) {
        if (!Utility.isBarMax()) return;
        Thread thread = new Thread(() -> {
            HashMap<String, Object> prop = new HashMap<>();
            String appSuper = Utility.getCurrentAppSuperProp(context);
            if (!TextUtils.isEmpty(appSuper)) {
                prop.put("Current App", appSuper);
            }
            String email = SharedPreferenceUtility.getUserEmail(context);
            prop.put("Email", email);
            // The Bundle value is the constant "lsatmax" whatever the user's data.
            prop.put("Bundle", "lsatmax");

            String state = SharedPreferenceUtility.getState(context);
            if (!TextUtils.isEmpty(state)) {
                prop.put("State", state);
            }

            int bartype = SharedPreferenceUtility.getCourseSelected(context);
            String examDate = SharedPreferenceUtility.getExamDate(context, bartype);
            if (!TextUtils.isEmpty(examDate)) {
                prop.put("Exam Date", examDate);
            }

            String first = SharedPreferenceUtility.getFirstName(context);
            String last = SharedPreferenceUtility.getLastName(context);
            // Added when either part is non-empty; first "Ann" with an empty last name gives "Ann
            // ".
            String fullName = first + " " + last;
            if (!TextUtils.isEmpty(first) || !TextUtils.isEmpty(last)) {
                prop.put("Name", fullName);
            }

            boolean sabbath = SharedPreferenceUtility.getSabbathSelected(context);
            // Always present, as "Yes" or "No".
            prop.put("Sabbath", sabbath ? "Yes" : "No");

            String installSrc = AppsFlyerManager.getInstallSource(context);
            if (!TextUtils.isEmpty(installSrc)) {
                prop.put("Source", installSrc);
            }

            // Chooses "Paid" or "Free" from the purchases database.
            String type = PurchasesDBUtil.isFullCourseStudent(context, true) ?
                    "Paid" : "Free";
            prop.put("Student Type", type);

            String jsonStr = Utility.getJsonString(prop);

            // Fire-and-forget: subscribeOn runs the request on the io scheduler, and the response
            // and any error are ignored.
            RetrofitProvider
                    .init()
                    .updateBarMaxSuperProp(email, jsonStr)
                    .subscribeOn(Schedulers.io())
                    .subscribe(new DisposableObserver<ResponseBody>() {
                        @Override
                        public void onComplete() {

                        }

                        @Override
                        public void onError(Throwable e) {

                        }

                        @Override
                        public void onNext(ResponseBody responseBody) {

                        }
                    });
        });
        thread.start();
    }

    /**
     * Turns the category number into decimal text, for example 3 becomes "3".
     */
    private static String getSetIdCategorys(int category) {
        return "" + category;
    }
}
