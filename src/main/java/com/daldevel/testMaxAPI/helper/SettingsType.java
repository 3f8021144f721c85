/*
 * Wraps one settings entry as a single-key map for JSON, and turns decoded maps back into maps
 * keyed by Case. The constructor keys the map by the case's indicator string, so new
 * SettingsType(test_date, v) gives JSON whose one key is "2". decodeMap does the reverse for every
 * key.
 */
package com.daldevel.testMaxAPI.helper;

import com.google.gson.internal.LinkedTreeMap;
import com.daldevel.testMaxAPI.API;
import com.daldevel.util.Utility;

import java.util.HashMap;

public class SettingsType {

    private HashMap<String, Object> mMap;

    public SettingsType(Case c, Object obj) {
        mMap = new HashMap<>();
        mMap.put(c.getValue(), obj);
    }

    public String getJsonString() {
        return Utility.getJsonString(mMap);
    }

    public static LinkedTreeMap<Case, Object> decodeMap(LinkedTreeMap<String, Object> in) throws API.TestMaxException {
        LinkedTreeMap<Case, Object> out = new LinkedTreeMap<>();

        for(String ind : in.keySet()) {
            Case c = Case.getCaseByValue(ind);
            // Any key with no matching Case aborts the whole decode with genericError instead of
            // being skipped.
            if (c == null) throw new API.TestMaxException(API.ErrorType.genericError);
            out.put(c, in.get(ind));
        }
        return out;
    }

    public enum Case {
        mb_notifications("1"),
        test_date("2");

        private final String indicator;

        Case(String indicator) {
            this.indicator = indicator;
        }

        public String getValue() {
            return indicator;
        }

        /**
         * Linear scan over the cases; an unknown value, or null, returns null.
         */
        public static Case getCaseByValue(String value) {
            for (Case c : Case.values()) {
                if (c.getValue().equals(value)) {
                    return c;
                }
            }
            return null;
        }
    }

}
