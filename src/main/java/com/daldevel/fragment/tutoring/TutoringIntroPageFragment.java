/*
 * Shows one page of an intro pager: a title and a text taken from string arrays by page position
 * and intro type. create stores both values in the fragment arguments, where they survive the
 * system recreating the fragment with its no-argument constructor. onViewCreated reads them back
 * and picks the store arrays for type 1 and the tutoring arrays for any other type.
 */
package com.daldevel.fragment.tutoring;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;

import com.daldevel.R;

/**
 * One page of an intro pager (TutoringIntroPagerAdapter): a title and a text. Intro type 0 is the
 * tutoring page's intro, intro type 1 the store's header.
 */
public class TutoringIntroPageFragment extends Fragment {

    /**
     * Argument keys shared by create and onViewCreated.
     */
    private static final String KEY_POSITION = "KEY_POSITION";
    private static final String KEY_INTRO_TYPE = "KEY_INTRO_TYPE";

    public static Fragment create(int position, int introType) {
        TutoringIntroPageFragment fragment = new TutoringIntroPageFragment();
        Bundle args = new Bundle();
        args.putInt(KEY_POSITION, position);
        args.putInt(KEY_INTRO_TYPE, introType);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tutoring_intro_page, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        int position = getArguments().getInt(KEY_POSITION);
        // Any type other than 1, including 0, selects the tutoring arrays.
        boolean isStoreIntro = getArguments().getInt(KEY_INTRO_TYPE) == 1;

        // The position indexes both the title and the text array, so each chosen array needs more
        // than position entries or an ArrayIndexOutOfBoundsException follows.
        String[] titles = getResources().getStringArray(isStoreIntro
                ? R.array.store_intro_titles : R.array.tutoring_intro_titles);
        String[] texts = getResources().getStringArray(isStoreIntro
                ? R.array.store_intro_texts : R.array.tutoring_intro_texts);

        ((AppCompatTextView) view.findViewById(R.id.intro_page_title)).setText(titles[position]);
        ((AppCompatTextView) view.findViewById(R.id.intro_page_text)).setText(texts[position]);
    }
}
