/*
 * Supplies three tutoring intro pages to a pager. Each page comes from the same factory, given its
 * position and the intro type fixed when the adapter was built.
 */
package com.daldevel.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.daldevel.fragment.tutoring.TutoringIntroPageFragment;

public class TutoringIntroPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * Passed unchanged to every page, so all three pages of one pager share the same intro type.
     */
    private int mIntroType = 0;

    public TutoringIntroPagerAdapter(FragmentManager fragmentManager, int introType) {
        super(fragmentManager);
        mIntroType = introType;
    }

    @Override
    public Fragment getItem(int position) {

        // Position runs 0 to 2 because getCount returns 3.
        return TutoringIntroPageFragment.create(position, mIntroType);

    }

    // The number of intro screens displayed when a user is shown the tutoring feature.
    @Override
    public int getCount() {

        return 3;
    }
}
