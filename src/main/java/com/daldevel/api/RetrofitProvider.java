package com.daldevel.api;

import com.daldevel.util.Utility;

import io.reactivex.Observable;
import okhttp3.ResponseBody;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * The form-POST endpoints of the API host that are called through Retrofit. The host is the one
 * the JSON API (testMaxAPI.API) uses, picked the same way from the debug flag.
 */
public class RetrofitProvider {

    private static final String DEV_BASE_URL = "http://api-host.example:3001/";
    private static final String PROD_BASE_URL = "https://api-host.example/";

    private static Service sService = null;

    /**
     * The service, built on first use and shared afterwards. Calls run on the thread that
     * subscribes.
     */
    public static synchronized Service init() {
        if (sService == null) {
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(Utility.isDebug() ? DEV_BASE_URL : PROD_BASE_URL)
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .build();
            sService = retrofit.create(Service.class);
        }
        return sService;
    }

    public interface Service {

        /**
         * Marks a course item (subcategory) complete ("1") or not complete ("0") for the user.
         */
        @FormUrlEncoded
        @POST("api/markAsComplete")
        Observable<ResponseBody> markAsComplete(@Field("udid") String udid,
                                                @Field("device_type") String deviceType,
                                                @Field("bundle_id") String bundleId,
                                                @Field("email") String email,
                                                @Field("system_build") String systemBuild,
                                                @Field("system_version") String systemVersion,
                                                @Field("subcat_id") int subCatID,
                                                @Field("complete") String complete);

        /**
         * Replaces the user's profile properties with the JSON object given.
         */
        @FormUrlEncoded
        @POST("api/updateSuperProp")
        Observable<ResponseBody> updateBarMaxSuperProp(@Field("email") String email,
                                                       @Field("props") String props);
    }
}
