/*
 * One display entry: a day value plus the subcategories shown under it.
 */
package com.daldevel.section_course_flow.model;

import java.util.ArrayList;

public class CourseDisplayItem {

	private final ArrayList<SubCategory> mSubcategories;
	private final int mDayDisplay;

	/**
	 * Starts with an empty list; the second constructor adds one subcategory right away.
	 */
	public CourseDisplayItem(int day){
		mDayDisplay = day;
		mSubcategories = new ArrayList<>();
	}

	public CourseDisplayItem(int day, SubCategory subCategory){
		this(day);
		addSubCategory(subCategory);
	}

	public void addSubCategory(SubCategory subCategory){
		mSubcategories.add(subCategory);
	}

	public int getDayDisplay(){
		return mDayDisplay;
	}

	public ArrayList<SubCategory> getSubcategories(){
		return mSubcategories;
	}
}
