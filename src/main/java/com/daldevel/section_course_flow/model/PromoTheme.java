/*
 * Maps integer keys from JSON to promo themes, with a Gson deserializer that converts each key
 * through findByKey.
 */
package com.daldevel.section_course_flow.model;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public enum PromoTheme {
    BLUE(1), WHITE(2);

    PromoTheme(int key){
        mKey = key;
    }

    private int mKey;
    public int getKey(){
        return mKey;
    }

    /**
     * Falls back to BLUE for any key not listed, so a key of 3 gives BLUE and the result is never
     * null.
     */
    public static PromoTheme findByKey(int key){
        for(PromoTheme theme : values()){
            if(theme.mKey == key) return theme;
        }
        return BLUE;
    }

    public static class PromoThemeDeserializer implements JsonDeserializer<PromoTheme>{

        @Override
        public PromoTheme deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            return findByKey(json.getAsInt());
        }
    }
}
