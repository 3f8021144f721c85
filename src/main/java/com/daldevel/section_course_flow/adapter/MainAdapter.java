/*
 * Pager adapter for the main screen's fragments. Position 1 is tutoring, position 2 is the course
 * fragment, and any other position, including 0, is assignments. It keeps references to the
 * fragment instances the pager really uses, so the refresh and scroll helpers act on live
 * fragments. The page count is 3 when Utility.isLSATMaxApp() is true and 2 otherwise, so the
 * course page exists only in the first case.
 */
package com.daldevel.section_course_flow.adapter;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.daldevel.fragment.tutoring.TutoringFragment;
import com.daldevel.section_course_flow.fragment.AssignmentFragment;
import com.daldevel.section_course_flow.fragment.CourseFragment;
import com.daldevel.section_course_flow.view.MainActivity;
import com.daldevel.util.Utility;

public class MainAdapter extends FragmentPagerAdapter {

  public static final int FRAGMENT_POS_COURSE_OLD = 0;
  public static final int FRAGMENT_POS_TUT = 1;
  public static final int FRAGMENT_POS_COURSE_NEW = 2;

  private final Boolean enableTutoring = true;

  private CourseFragment mCourseFragment;
  private AssignmentFragment mAssignmentFragment;
  private TutoringFragment mTutoringFragment;

  public MainAdapter(FragmentManager fm) {
    // Only the visible page is resumed; the others are held at STARTED.
    super(fm, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    mCourseFragment = new CourseFragment();
    mAssignmentFragment = new AssignmentFragment();
    mTutoringFragment = new TutoringFragment();
  }

  @NonNull
  @Override
  public Fragment getItem(int position) {
    if (position == MainAdapter.FRAGMENT_POS_TUT) return mTutoringFragment;
    else if (position == MainAdapter.FRAGMENT_POS_COURSE_NEW) return mCourseFragment;
    return mAssignmentFragment;
  }

  @NonNull
  @Override
  public Object instantiateItem(@NonNull ViewGroup container, int position) {
    // The base class may return a fragment the FragmentManager already holds, such as one restored
    // after recreation, instead of calling getItem. The fields are replaced with that instance so
    // later calls reach the fragment on screen.
    Fragment fragment = (Fragment) super.instantiateItem(container, position);
    if (position == FRAGMENT_POS_TUT) mTutoringFragment = (TutoringFragment) fragment;
    else if (position == FRAGMENT_POS_COURSE_NEW) mCourseFragment = (CourseFragment) fragment;
    else mAssignmentFragment = (AssignmentFragment) fragment;
    return fragment;
  }

  @Override
  public int getCount() {
    // With a count of 2, only positions 0 and 1 (assignments and tutoring) are ever created.
    return Utility.isLSATMaxApp() ? 3 : 2;
  }

  public void refreshAssignments() {
    // Reloads the assignments, then scrolls them back to the top.
    mAssignmentFragment.refreshScreen();
    mAssignmentFragment.scrollScreenUp();
  }


  public void scrollToReferralView() {
    // Acts only while MainActivity.sShowNewCourseFragment is set.
    if (MainActivity.sShowNewCourseFragment)
      mCourseFragment.scrollToReferralView();
  }

  public void refreshScreen(int pos, boolean load) {
    // Uses the same position mapping as getItem; the load flag is passed only to the course
    // fragment.
    if (pos == FRAGMENT_POS_TUT)
      mTutoringFragment.refreshScreen();
    else if (pos == FRAGMENT_POS_COURSE_NEW)
      mCourseFragment.refreshScreen(load);
    else
      mAssignmentFragment.refreshScreen();
  }
}
