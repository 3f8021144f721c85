/*
 * Writes a batch of office-hours sessions, session tags and session-to-course links from server
 * JSON into the local database inside one transaction. Each array element is turned by Gson into
 * its model class and stored through that model's save method, which returns an empty string on
 * success and an identifying string on failure. A failed row is only logged: the loop moves on,
 * and the other rows are still committed. When any of the three arrays had entries,
 * OfficeHoursManager.reReadContent is raised so that content is loaded again.
 */
package com.daldevel.section_office_hrs.helper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.daldevel.section_office_hrs.model.OfficeHoursCourse;
import com.daldevel.section_office_hrs.model.OfficeHoursSession;
import com.daldevel.section_office_hrs.model.OfficeHoursTag;
import com.daldevel.util.APILogManager;
import com.daldevel.util.database.DBUpdateUtil;

public class OfficeHoursUpdateManager {

	public static final String KEY_OFFICE_HRS_ARRAY = "office_hours";
	public static final String KEY_OFFICE_HRS_TAGS_ARRAY = "oh_tags";
	public static final String KEY_OFFICE_HRS_COURSES_ARRAY = "oh_course";

	public static void update(Context context, JsonArray officeHoursSessionJsonList, JsonArray officeHoursTagsJsonList,
			JsonArray courseJsonArr) {

		SQLiteDatabase db = DBUpdateUtil.getDBReader(context);

		try {
			Gson gson = new Gson();

			// One transaction covers all three loops, and the finally block ends it. It commits
			// only if setTransactionSuccessful was reached, and it rolls back when JSON parsing or
			// anything else throws.
			db.beginTransaction();
			for (int i = 0; i < officeHoursSessionJsonList.size(); i++) {
				JsonObject ohSession = officeHoursSessionJsonList.get(i).getAsJsonObject();
				OfficeHoursSession session = gson.fromJson(ohSession.toString(), OfficeHoursSession.class);
				String saveError = session.save(db);
				if (!saveError.equals("")) {
					APILogManager.getManager()
							.logError(context, APILogManager.ErrorType.ContentUpdate, "CU: Error replacing oh session: " + ohSession);
				}
			}

			for (int i = 0; i < officeHoursTagsJsonList.size(); i++) {
				JsonObject ohTag = officeHoursTagsJsonList.get(i).getAsJsonObject();
				OfficeHoursTag tag = gson.fromJson(ohTag.toString(), OfficeHoursTag.class);
				String saveError = tag.save(db);
				if (!saveError.equals("")) {
					APILogManager.getManager()
							.logError(context, APILogManager.ErrorType.ContentUpdate, "CU: Error replacing oh tag: " + ohTag);
				}
			}

			for (int i = 0; i < courseJsonArr.size(); i++) {
				JsonObject ohCourse = courseJsonArr.get(i).getAsJsonObject();
				OfficeHoursCourse ohCourseModel = gson.fromJson(ohCourse.toString(), OfficeHoursCourse.class);
				String saveError = ohCourseModel.save(db);
				if (!saveError.equals("")) {
					APILogManager.getManager()
							.logError(context, APILogManager.ErrorType.ContentUpdate, "CU: Error replacing oh course: " + ohCourse);
				}
			}

			db.setTransactionSuccessful();

			// This check runs after the commit is marked, so the flag stays down for an empty
			// update or when an exception skips this point.
			if(officeHoursSessionJsonList.size() > 0 || officeHoursTagsJsonList.size() > 0 || courseJsonArr.size() > 0) {
				OfficeHoursManager.reReadContent = true;
			}
		} catch (JsonSyntaxException e) {
			APILogManager.getManager()
					.logError(context, APILogManager.ErrorType.ContentUpdate, "CU: Error parsing office hrs json: " + e.getMessage());
		} catch (Exception e) {
			APILogManager.getManager()
					.logError(context, APILogManager.ErrorType.ContentUpdate, "CU err:  " + e.toString());
		} finally {
			db.endTransaction();
		}
	}
}
