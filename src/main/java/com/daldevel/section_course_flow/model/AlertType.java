/*
 * Alert display styles, each tied to the short string key used in content JSON, with a Gson
 * deserializer that maps keys to constants.
 */
package com.daldevel.section_course_flow.model;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public enum AlertType {
    BORDERED_FULL("b_full"), BORDERED_SMALL("b_sml"), UNBORDERED_SMALL("ub_sml"), UPGRADE("upgrade");
    private String mKey;
    AlertType(String s) {
        mKey = s;
    }
    public String getKey(){
        return mKey;
    }
    /**
     * Linear scan over the constants: "b_sml" gives BORDERED_SMALL, while an unknown or null key
     * gives UNBORDERED_SMALL, because no mKey equals it.
     */
    public static AlertType findByKey(String key){
        for(AlertType action : AlertType.values()){
            if(action.mKey.equals(key)){
                return action;
            }
        }
        return UNBORDERED_SMALL;
    }
    public static class AlertTypeDeserializer implements JsonDeserializer<AlertType> {
        @Override
        public AlertType deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            return AlertType.findByKey(json.getAsString());
        }
    }
}
