package com.daldevel.section_intro.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.daldevel.section_intro.fragment.CreateAccountFragment;
import com.daldevel.section_intro.fragment.ExamInfoFragment;
import com.daldevel.section_intro.fragment.StudentInfoFragment;
import com.daldevel.section_intro.fragment.VerificationFragment;
import com.daldevel.section_intro.view.RegistrationActivity;

/**
 * View pager adapter for create account process
 * Order of fragments in create account flow:
 * CreateAccountFragment
 * StudentInfoFragment
 * ExamInfoFragment
 * VerificationFragment
 */
public class RegistrationAdapter extends FragmentStatePagerAdapter {
    public static final int CREATE_ACCOUNT = 0;
    public static final int STUDENT_INFO = 1;
    public static final int EXAM_INFO = 2;
    /**
     * In LSATMax, verification moves to index 2 because the Exam Info page is skipped.
     */
    public static final int VERIFICATION = RegistrationActivity.isLSATMax ? 2 : 3; // LSATMax: skip Exam Info card

    public RegistrationAdapter(FragmentManager fragmentManager) {
        super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case STUDENT_INFO:
                return new StudentInfoFragment();
            case EXAM_INFO:
                // Position 2 must match VERIFICATION for LSATMax, so it serves the verification
                // page there.
                return RegistrationActivity.isLSATMax ? new VerificationFragment() : new ExamInfoFragment();
            case 3:
                return new VerificationFragment();
            case CREATE_ACCOUNT:
            // Any unknown position falls back to the create account page.
            default:
                return new CreateAccountFragment();
        }
    }

    @Override
    public int getCount() {
        // Pages run up to VERIFICATION: 0 to 2 for the LSAT flavour, 0 to 3 otherwise.
        return VERIFICATION + 1;
    }

}
