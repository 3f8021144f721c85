/*
 * Supplies a fixed five-page introduction pager, building each page with
 * IntroductionPageFragment.create and its index from 0 to 4. Only the visible page is resumed.
 */
package com.daldevel.section_intro.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.daldevel.section_intro.fragment.IntroductionPageFragment;

public class IntroductionPagerAdapter extends FragmentStatePagerAdapter {

    public IntroductionPagerAdapter(FragmentManager fm) {
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    }

    @Override
    public Fragment getItem(int position) {
        return IntroductionPageFragment.create(position);
    }

    @Override
    public int getCount() {
        return 5;
    }

}
