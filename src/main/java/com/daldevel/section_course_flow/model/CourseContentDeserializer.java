package com.daldevel.section_course_flow.model;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Map;

/**
 * Reads a course content sheet. The sheet is one object keyed by filter code ("7" for the full
 * course, see FilterOption.getFilterCode); each value is a filter packet:
 * {"ids": ["4", "9"], "order": [{"t": "Section title", "a": [4, 9]}]}.
 * "ids" lists the menu ids the filter shows and "order" groups them into titled sections. A
 * missing list reads as empty.
 */
public class CourseContentDeserializer implements JsonDeserializer<CourseContent> {

    private static final String KEY_IDS = "ids";
    private static final String KEY_ORDER = "order";
    private static final String KEY_TITLE = "t";
    private static final String KEY_ASSIGNMENTS = "a";

    private static final Type ID_LIST_TYPE = new TypeToken<ArrayList<String>>() {}.getType();
    private static final Type ASSIGNMENT_LIST_TYPE = new TypeToken<ArrayList<Integer>>() {}.getType();

    @Override
    public CourseContent deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        CourseContent courseContent = new CourseContent();

        for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject().entrySet()) {
            JsonObject packetJson = entry.getValue().getAsJsonObject();

            ArrayList<String> ids = new ArrayList<>();
            if (packetJson.has(KEY_IDS)) {
                ids = context.deserialize(packetJson.get(KEY_IDS), ID_LIST_TYPE);
            }

            ArrayList<AssignmentSectionPacket> order = new ArrayList<>();
            if (packetJson.has(KEY_ORDER)) {
                for (JsonElement sectionElement : packetJson.getAsJsonArray(KEY_ORDER)) {
                    JsonObject sectionJson = sectionElement.getAsJsonObject();
                    String title = sectionJson.has(KEY_TITLE) && !sectionJson.get(KEY_TITLE).isJsonNull()
                            ? sectionJson.get(KEY_TITLE).getAsString() : null;
                    ArrayList<Integer> assignments = new ArrayList<>();
                    if (sectionJson.has(KEY_ASSIGNMENTS)) {
                        assignments = context.deserialize(sectionJson.get(KEY_ASSIGNMENTS), ASSIGNMENT_LIST_TYPE);
                    }
                    order.add(new AssignmentSectionPacket(title, assignments));
                }
            }

            courseContent.addFilterPacket(entry.getKey(), new FilterPacket(ids, order));
        }

        return courseContent;
    }
}
