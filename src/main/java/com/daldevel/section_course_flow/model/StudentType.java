/*
 * Maps the string keys sent in JSON to student types and back, with a Gson deserializer that
 * converts each string through findByKey.
 */
package com.daldevel.section_course_flow.model;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public enum StudentType {
    FREE("free"), PAID("paid") , ALL("all"), TUTOR_FREE("tutorFree");

    StudentType(String key){
        this.mKey = key;
    }

    @SuppressWarnings("FieldCanBeLocal")
    private String mKey;
    public String getKey(){ return mKey; }

    /**
     * The match is exact and case-sensitive, so "tutorfree" or a null key falls through to ALL,
     * the same value InCourseAlert uses as its default.
     */
    public static StudentType findByKey(String key){
        for(StudentType type : values()){
            if(type.mKey.equals(key)) return type;
        }
        return ALL;
    }

    public static class StudentTypeDeserializer implements JsonDeserializer<StudentType>{

        @Override
        public StudentType deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            return findByKey(json.getAsString());
        }
    }
}
