/*
 * Maps the integer keys sent in JSON to promo actions, with a Gson deserializer that converts each
 * key through findByKey.
 */
package com.daldevel.section_course_flow.model;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public enum PromoAction {
    TUTORING(1),
    STORE(2),
    OFFICE_HRS(3),
    WEB(9);

    PromoAction(int key){
        mKey = key;
    }

    private int mKey;
    public int getKey(){
        return mKey;
    }

    /**
     * Linear search by key; the keys are not consecutive, and an unlisted key such as 4 yields
     * null rather than a default.
     */
    public static PromoAction findByKey(int key){
        for(PromoAction theme : values()){
            if(theme.mKey == key) return theme;
        }
        return null;
    }

    public static class PromoActionDeserializer implements JsonDeserializer<PromoAction>{

        @Override
        public PromoAction deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            return PromoAction.findByKey(json.getAsInt());
        }
    }
}
