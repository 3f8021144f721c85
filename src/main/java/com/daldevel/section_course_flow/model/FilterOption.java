/*
 * Course content filters, each with a numeric code and a display title; the multiple-choice title
 * depends on the course saved in shared preferences.
 */
package com.daldevel.section_course_flow.model;

import android.content.Context;

import com.daldevel.section_course_flow.helper.CourseContentManager;
import com.daldevel.util.SharedPreferenceUtility;

public enum FilterOption {

	LECTURE,
	MC_QUESTIONS,
	ESSAYS_BY_YEAR,
	ESSAYS_BY_TYPE,
	ESSAYS,
	PERFORMANCE_TESTS,
	FLASHCARDS,
	FULL_COURSE,
	VIDEO_LESSONS,
	LOGICAL_REASONING,
	LOGIC_GAMES,
	READING_COMP,
	DIAGNOSTICS,
	DIAGNOSTICS_CHRONOLOGICAL_ORDER;




	/**
	 * Codes follow declaration order, 0 through 13; 99 is reached only by a constant that has no
	 * case here.
	 */
	public int getFilterCode() {
		switch(this){
			case LECTURE:
				return 0;
			case MC_QUESTIONS:
				return 1;
			case ESSAYS_BY_YEAR:
				return 2;
			case ESSAYS_BY_TYPE:
				return 3;
			case ESSAYS:
				return 4;
			case PERFORMANCE_TESTS:
				return 5;
			case FLASHCARDS:
				return 6;
			case FULL_COURSE:
				return 7;
			case VIDEO_LESSONS:
				return 8;
			case LOGICAL_REASONING:
				return 9;
			case LOGIC_GAMES:
				return 10;
			case READING_COMP:
				return 11;
			case DIAGNOSTICS:
				return 12;
			case DIAGNOSTICS_CHRONOLOGICAL_ORDER:
				return 13;
		}
		return 99;
	}

	/**
	 * The three essay filters share "Essays"; VIDEO_LESSONS has no case and falls through to "",
	 * like DIAGNOSTICS_CHRONOLOGICAL_ORDER.
	 */
	public String getFilterTitle(Context c) {
		switch (this) {
			case LECTURE:
				return "Lectures";
			case MC_QUESTIONS:
				// Shows "MPRE Questions" only when the selected course equals COURSE_MPRE, and
				// "MBE Questions" for any other course.
				return SharedPreferenceUtility.getCourseSelected(c) == CourseContentManager.COURSE_MPRE ? "MPRE Questions" : "MBE Questions";
			case ESSAYS_BY_YEAR:
			case ESSAYS_BY_TYPE:
			case ESSAYS:
				return "Essays";
			case PERFORMANCE_TESTS:
				return "Performance Tests";
			case FLASHCARDS:
				return "Flash Cards";
			case FULL_COURSE:
				return "Full Course";
			case LOGICAL_REASONING:
				return "Logical Reasoning";
			case LOGIC_GAMES:
				return "Logic Games";
			case READING_COMP:
				return "Reading Comp";
			case DIAGNOSTICS:
				return "Prep Tests";
			case DIAGNOSTICS_CHRONOLOGICAL_ORDER:
				return "";
		}
		return "";
	}
}
