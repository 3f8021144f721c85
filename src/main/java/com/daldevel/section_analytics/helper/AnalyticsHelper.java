/*
 * Supplies answer letters and question correct values from two JSON asset files, as a fallback
 * when database rows lack them. The single instance loads both files on the first getInstance call
 * into maps keyed by integer id, and later calls ignore their Context. When the asset loader
 * returns null or parsing fails, that map is empty and its lookups return null.
 */
package com.daldevel.section_analytics.helper;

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

    private static HashMap<Integer, String> mLetterMap;
    private static HashMap<Integer, String> mCorrectValMap;

    private static AnalyticsHelper ourInstance = null;

    /**
     * Synchronized so that concurrent first calls build and load only one instance.
     */
    public static synchronized AnalyticsHelper getInstance(Context context) {
        if (ourInstance == null) {
            ourInstance = new AnalyticsHelper(context);
        }
        return ourInstance;
    }

    private AnalyticsHelper(Context c) {
        mLetterMap = new HashMap<>();
        mCorrectValMap = new HashMap<>();
        readContent(c);
    }

    private void readContent(Context c) {
        mLetterMap = parseJsonFile(c, FILENAME_ANSWER_LETTER);
        mCorrectValMap = parseJsonFile(c, FILENAME_QUESTION_CORRECTVAL);
    }

    /**
     * Gson parses a JSON object whose keys are converted to Integer ids. A parse error is logged
     * under JSONFileParse and replaced by an empty map.
     */
    private HashMap<Integer, String> parseJsonFile(Context c, String fileName) {
        String json = Utility.loadJSONFromAsset(c, PARENT_DIRECTORY + fileName);
        if (json != null) {
            try {
                Type type = new TypeToken<Map<Integer, String>>() {
                }.getType();
                return new Gson().fromJson(json, type);
            } catch (Exception e) {
                APILogManager.getManager().logError(c, APILogManager.ErrorType.JSONFileParse, "Error parsing analytics file map : " + e.toString());
            }
        }
        return new HashMap<>();
    }

    public String getLetter(int answerId) {
        return mLetterMap.get(answerId);
    }

    public String getCorrectVal(int questionId) {
        return mCorrectValMap.get(questionId);
    }
}
