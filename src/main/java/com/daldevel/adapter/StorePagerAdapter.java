/*
 * Pager adapter with a single page whose fragment depends on Utility.isLSATExamApp():
 * StoreTestsFragment when true, StoreFullCourseFragment otherwise.
 */
package com.daldevel.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.daldevel.fragment.store_lsat.StoreFullCourseFragment;
import com.daldevel.fragment.store_lsat.StoreTestsFragment;
import com.daldevel.util.Utility;

public class StorePagerAdapter extends FragmentStatePagerAdapter {

    public StorePagerAdapter(FragmentManager fm) {
        // Only the visible fragment is moved to the resumed state.
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    }

    @Override
    public Fragment getItem(int position) {
        if(Utility.isLSATExamApp()) return new StoreTestsFragment();
        return new StoreFullCourseFragment();
    }

    @Override
    public int getCount() {
        return 1;
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager recreate its page on every notifyDataSetChanged.
        return POSITION_NONE;
    }
}
