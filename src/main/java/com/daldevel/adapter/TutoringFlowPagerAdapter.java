/*
 * Supplies the three pages of the tutoring booking flow to a pager: session selection, checkout,
 * then confirm. getItem builds a new fragment for each request.
 * BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT means only the visible page reaches the resumed state.
 */
package com.daldevel.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.daldevel.fragment.tutoring.TutoringCheckoutFragment;
import com.daldevel.fragment.tutoring.TutoringConfirmFragment;
import com.daldevel.fragment.tutoring.TutoringSessionSelectionFragment;

public class TutoringFlowPagerAdapter extends FragmentStatePagerAdapter {

    public TutoringFlowPagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    }

    @Override
    public Fragment getItem(int pageNum) {

        // Page 1 is checkout and page 2 is confirm. Any other number, including page 0, falls
        // through to session selection.
        if (pageNum == 1) {
            return new TutoringCheckoutFragment();
        } else if (pageNum == 2){
            return new TutoringConfirmFragment();
        } else {
            return new TutoringSessionSelectionFragment();
        }

    }

    // The number of checkout flow pages (session selection, checkout and confirm).
    @Override
    public int getCount() {
        return 3;
    }
}
