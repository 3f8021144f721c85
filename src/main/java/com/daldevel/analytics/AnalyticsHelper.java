/*
 * Loads two lookup tables once, from bundled JSON assets under analytics/, inside a lazily created
 * singleton. It then serves string lookups by integer id: answer id to letter, and question id to
 * correct value. Both maps are filled in the constructor, so every later call only reads them.
 */
package com.daldevel.analytics;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.daldevel.util.APILogManager;
import com.daldevel.util.Utility;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public class AnalyticsHelper {

    private static final String PARENT_DIRECTORY = "analytics/";
    private static final String FILENAME_ANSWER_LETTER = "aid-letter";
    private static final String FILENAME_QUESTION_CORRECTVAL = "qid-correctval";

    /**
     * Created on the first getInstance call and reused after that. A Context passed on later calls
     * is ignored because the tables are already loaded.
     */
    private static AnalyticsHelper ourInstance;
    private static HashMap<Integer, String> mLetterMap;
    private static HashMap<Integer, String> mCorrectValMap;

    public static synchronized AnalyticsHelper getInstance(Context context) {
        if(ourInstance == null) {
            ourInstance = new AnalyticsHelper(context);
        }
        return ourInstance;
    }

    private AnalyticsHelper(Context context) {
        mLetterMap = new HashMap<Integer, String>();
        mCorrectValMap = new HashMap<Integer, String>();
        readContent(context);
    }

    private void readContent(Context context){
        mLetterMap = parseJsonFile(context, FILENAME_ANSWER_LETTER);
        mCorrectValMap = parseJsonFile(context, FILENAME_QUESTION_CORRECTVAL);
    }

    /**
     * Gson turns the JSON object's string keys into Integer keys, so {"12":"B"} maps 12 to "B". If
     * the asset can't be loaded or parsing throws, the error is logged and an empty map is
     * returned. Lookups then yield null instead of failing.
     */
    private HashMap<Integer, String> parseJsonFile(final Context context, final String fileName){

        HashMap<Integer, String> infoMap = new HashMap<Integer, String>();

        String jsonMap = Utility.loadJSONFromAsset(context, PARENT_DIRECTORY + fileName);

        if(jsonMap != null) {
            try {
                Gson gson = new Gson();
                Type mType = new TypeToken<Map<Integer, String>>() {
                }.getType();
                infoMap = gson.fromJson(jsonMap, mType);
                return infoMap;
            } catch (Exception e) {
                APILogManager.getManager().logError(context, APILogManager.ErrorType.JSONFileParse,"Error parsing analytics file map : " + e.toString());
            }
        }
        return infoMap;
    }

    /**
     * Returns null for an id absent from the table.
     */
    public String getLetter(int aID) {
        return mLetterMap.get(aID);
    }

    public String getCorrectVal(int qID) {
        return mCorrectValMap.get(qID);
    }
}
