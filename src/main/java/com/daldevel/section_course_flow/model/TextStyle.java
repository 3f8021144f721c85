/*
 * Maps the string keys used in JSON and in the incourse_texts table to text styles, with a Gson
 * deserializer that converts each string through findByKey.
 */
package com.daldevel.section_course_flow.model;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public enum TextStyle {
    SMALL("small"),
    REG("reg"),
    LARGE("large");

    TextStyle(String key){
        mKey = key;
    }

    private String mKey;
    public String getKey(){ return mKey; }

    /**
     * Exact, case-sensitive match; any other string, or null, falls back to REG, so "Large" gives
     * REG.
     */
    public static TextStyle findByKey(String key){
        for(TextStyle textStyle : values()){
            if(textStyle.mKey.equals(key)) return textStyle;
        }
        return REG;
    }

    public static class TextStyleDeserializer implements JsonDeserializer<TextStyle>{

        @Override
        public TextStyle deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            return TextStyle.findByKey(json.getAsString());
        }
    }

}
