/*
 * Loads the selected course's content description from a JSON asset and joins it with rows from
 * the menus table to build the filter menu and grouped assignment lists. The constructor reads the
 * selected course id from shared preferences, builds the asset name and parses it once into
 * courseContent. Later calls read the selected filter from preferences on each call and look up
 * the matching FilterPacket by its code, used as a string key. getActiveFilterAssignments queries
 * the database for a packet's ids and regroups the rows into titled sections in the order the
 * packet gives.
 */
package com.daldevel.section_course_flow.helper;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.daldevel.section_course_flow.model.AssignmentSection;
import com.daldevel.section_course_flow.model.AssignmentSectionPacket;
import com.daldevel.section_course_flow.model.CourseContent;
import com.daldevel.section_course_flow.model.CourseContentDeserializer;
import com.daldevel.section_course_flow.model.FilterOption;
import com.daldevel.section_course_flow.model.FilterPacket;
import com.daldevel.section_course_flow.model.SubCategory;
import com.daldevel.util.SharedPreferenceUtility;
import com.daldevel.util.Utility;
import com.daldevel.util.database.DBUpdateUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

public class CourseContentManager {

    /**
     * Subcategory ids that shouldPassFilter always lets through, even when the Full Course filter
     * is selected.
     */
    private static final ArrayList<Integer> BARMAX_INTRO_IDS = new ArrayList<>(Arrays.asList(1,159,338,375,434,466,1200));
    public final static String MENU_ID = "id";
    public final static String MENU_TEXT = "menutext";
    public final static String SECTION = "section";

    /**
     * Combined with the course id to name the asset, for example "course_content/course-3" for
     * course 3.
     */
    private final static String FILEPATH = "course_content/course-";
    private final static String COURSE_ID = "course_id";
    public final static String TAG = "COURSE_CONTENT_MANAGER";
    private final static String SEPARATOR = ",";
    /**
     * Course ids compared with the selected course in getDropDownListMenu.
     */
    public static final int COURSE_MPRE = 1;
    public static final int COURSE_MBE = 2;
    public static final int COURSE_CA = 3;
    public static final int COURSE_BABY_BAR = 6;
    public static final int COURSE_UBE = 7;
    public static final int COURSE_NJ = 8;
    public static final int COURSE_LSAT = 10;


    /**
     * Stays null when the asset could not be loaded. getIdsForFilter and getPacketsInOrder then
     * return empty lists.
     */
    private CourseContent courseContent;
    private String filename = "";
    private Context context;

    public CourseContentManager(Context context) {
        this.context = context;
        filename = FILEPATH + SharedPreferenceUtility.getCourseSelected(this.context);
        getCourseContent();
    }

    /**
     * The naming policy maps a Java field such as filterPackets to filter_packets for types that
     * Gson reads by reflection. CourseContent itself goes through the registered deserializer.
     */
    private void getCourseContent() {
        String jsonFileString = Utility.loadJSONFromAsset(this.context, this.filename);
        if (jsonFileString != null) {
            GsonBuilder courseContentBuilder = new GsonBuilder();
            courseContentBuilder.registerTypeAdapter(CourseContent.class, new CourseContentDeserializer());
            Gson gson = courseContentBuilder.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
            this.courseContent = gson.fromJson(jsonFileString, CourseContent.class);
        }
    }

    /**
     * Full Course always comes first. LSATMax gets four fixed options. Otherwise Lecture,
     * Flashcards and MC are added, then course-specific extras. NJ and Baby Bar add Essays by
     * Type. UBE and CA also add Performance Tests. Other course ids, such as MPRE and MBE, get
     * nothing extra.
     */
    public static List<FilterOption> getDropDownListMenu(Context context) {
        List<FilterOption> menu = new ArrayList<>();
        menu.add(FilterOption.FULL_COURSE);
        if (Utility.isLsatMax()) {
            menu.add(FilterOption.LOGICAL_REASONING);
            menu.add(FilterOption.LOGIC_GAMES);
            menu.add(FilterOption.READING_COMP);
            menu.add(FilterOption.DIAGNOSTICS);
        } else {
            menu.add(FilterOption.LECTURE);
            menu.add(FilterOption.FLASHCARDS);
            menu.add(FilterOption.MC_QUESTIONS);
            int courseId = SharedPreferenceUtility.getCourseSelected(context);
            switch (courseId) {
                case COURSE_NJ:
                    menu.add(FilterOption.ESSAYS_BY_TYPE);
                    break;
                case COURSE_BABY_BAR:
                    menu.add(FilterOption.ESSAYS_BY_TYPE);
                    break;
                case COURSE_UBE:
                case COURSE_CA:
                    menu.add(FilterOption.ESSAYS_BY_TYPE);
                    menu.add(FilterOption.PERFORMANCE_TESTS);
                    break;
            }
        }
        return menu;
    }

    /**
     * Returns an empty list when no course is selected (-1) or the content has no packet for the
     * selected filter.
     */
    public List<AssignmentSection> getActiveFilterAssignments() {
        List<AssignmentSection> sections = new ArrayList<>();
        int courseId = SharedPreferenceUtility.getCourseSelected(context);
        if (courseId == -1) {
            return sections;
        }
        int filterId = SharedPreferenceUtility.getFilterSelected(this.context);
        HashMap<Integer, SubCategory> assignmentMap = new HashMap<>();
        // Packets are keyed by the filter code as a string, so filter 4 is looked up as "4".
        FilterPacket filterPacket = courseContent.getFilterPackets().get("" + filterId);
        if (filterPacket !=  null) {
            // Example: ids ["12","40"] give "SELECT * FROM menus WHERE id IN (12,40)".
            String queryString = "SELECT * FROM menus WHERE id IN (" + getCommaSeparatedString(filterPacket.getIds()) + ")";
            if (Utility.isBarMax()) {
                // For BarMax, the course_id condition keeps only rows of the selected course, and
                // course_id is then read into each subcategory.
                queryString = "SELECT * FROM menus WHERE course_id = " + courseId + " AND id IN (" + getCommaSeparatedString(filterPacket.getIds()) + ")";
            }

            // Try-with-resources closes the cursor. Any exception is logged, and the sections are
            // built from the rows read before it.
            try (Cursor sectionCursor = DBUpdateUtil.getDBReader(this.context).rawQuery(queryString, null)) {
                while (sectionCursor != null && sectionCursor.moveToNext()) {
                    SubCategory subCategory = new SubCategory(sectionCursor.getString(sectionCursor.getColumnIndex(MENU_TEXT)),
                            sectionCursor.getInt(sectionCursor.getColumnIndex(MENU_ID)),
                            sectionCursor.getString(sectionCursor.getColumnIndex(SECTION)));
                    if (Utility.isBarMax()) {
                        subCategory.setCourseId(sectionCursor.getInt(sectionCursor.getColumnIndex(COURSE_ID)));
                    }
                    // Indexed by id so the packet order below can look rows up. A repeated id
                    // keeps the last row read.
                    assignmentMap.put(subCategory.getID(), subCategory);
                    int color = Utility.getSectionTypeColor(context, subCategory.getSection());
                    subCategory.setSectionColor(color);
                }
            } catch (Exception e) {
                Log.e(TAG, "Error executing sql to retrieve menu items");
            }

            // Output follows the packet's order, not the query's. Ids with no matching row are
            // dropped, and a section whose ids all missed is left out.
            for (AssignmentSectionPacket assignmentSectionPacket : filterPacket.getOrder()) {
                if (assignmentSectionPacket == null) {
                    continue;
                }
                List<SubCategory> subCategories = new ArrayList<>();
                for (Integer id : assignmentSectionPacket.getAssignments()) {
                    if (assignmentMap.containsKey(id)) {
                        SubCategory subCategory = assignmentMap.get(id);
                        subCategories.add(subCategory);
                    }
                }
                if (subCategories.size() > 0) {
                    sections.add(new AssignmentSection(assignmentSectionPacket.getTitle(), subCategories));
                }
            }
        }

        return sections;
    }

    /**
     * Example: ["1","2","3"] is built as "1,2,3," and the substring cuts the trailing comma to
     * give "1,2,3". Null or empty input gives "".
     */
    public static String getCommaSeparatedString(List<String> stringList) {
        if (stringList == null || stringList.isEmpty()) {
            return "";
        }
        StringBuilder s = new StringBuilder();
        for (String id : stringList) {
            s.append(id).append(SEPARATOR);
        }
        String sub = s.toString();
        return sub.substring(0, sub.length() - 1);
    }

    public boolean isEssayFilterEnabled() {
        // The key checked is the ESSAYS_BY_YEAR packet. When the content has no such packet, the
        // result is false for either essay filter.
        boolean isByTypeContained = courseContent.getFilterPackets().containsKey("" + FilterOption.ESSAYS_BY_YEAR.getFilterCode());
        // only ensure the packet is in the content sheet
        if (!isByTypeContained) {
            return false;
        }
        int filterId = SharedPreferenceUtility.getFilterSelected(this.context);
        return filterId ==  FilterOption.ESSAYS_BY_TYPE.getFilterCode() || filterId == FilterOption.ESSAYS_BY_YEAR.getFilterCode();
    }

    /**
     * Returns a copy of the packet's ids. Objects.requireNonNull throws a NullPointerException
     * when the content has no packet for this filter.
     */
    public ArrayList<String> getIdsForFilter(FilterOption filter) {
        ArrayList<String> ids = new ArrayList<>();
        if (courseContent != null) {
            FilterPacket topicPacket = courseContent.getFilterPackets().get("" + filter.getFilterCode());
            Objects.requireNonNull(topicPacket);
            ids = new ArrayList<>(topicPacket.getIds());
        }
        return ids;
    }

    /**
     * A missing packet throws here, as in getIdsForFilter. For courses that are not LSATMax, the
     * result is always empty.
     */
    public ArrayList<AssignmentSectionPacket> getPacketsInOrder(FilterOption filter) {
        ArrayList<AssignmentSectionPacket> sections = new ArrayList<>();
        if (courseContent != null) {
            FilterPacket assignmentPacket = courseContent.getFilterPackets().get("" + filter.getFilterCode());
            Objects.requireNonNull(assignmentPacket);
            ArrayList<AssignmentSectionPacket> byIdSections = new ArrayList<>(assignmentPacket.getOrder());
            if (Utility.isLsatMax()) {
                // Orders are only used for LSATMax
                sections.addAll(byIdSections);
            }
        }
        return sections;
    }

    /**
     * Any other filter code, Full Course included, falls back to "Lecture".
     */
    public String getUtilityFilterFromFilterOption() {
        int filterId = SharedPreferenceUtility.getFilterSelected(this.context);
        if (filterId == FilterOption.FLASHCARDS.getFilterCode()) {
            return "Flash Card";
        } else if (filterId == FilterOption.MC_QUESTIONS.getFilterCode()) {
            return "Multiple Choice";
        } else if (filterId == FilterOption.ESSAYS_BY_TYPE.getFilterCode() || filterId == FilterOption.ESSAYS_BY_YEAR.getFilterCode()) {
            return "Practice Essay";
        } else if (filterId == FilterOption.PERFORMANCE_TESTS.getFilterCode()) {
            return "Performance Test";
        } else {
            return "Lecture";
        }
    }

    /**
     * Example: with Full Course selected, id 159 passes and id 2 does not. With any other filter
     * selected, every id passes.
     */
    public boolean shouldPassFilter(int subcategoryID) {
        return SharedPreferenceUtility.getFilterSelected(this.context) !=  FilterOption.FULL_COURSE.getFilterCode() || BARMAX_INTRO_IDS.contains(subcategoryID);
    }
}
