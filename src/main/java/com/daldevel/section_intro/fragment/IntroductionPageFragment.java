/*
 * Builds one page of the intro pager from the page number stored in its arguments. onCreateView
 * fills a ViewStub with a page layout, sets the title and subtitle and keeps up to three icon
 * views. onResume then either shows those icons at once or, when IntroManager does not report the
 * page as animated, pops them in one after another with scale animations and records the page in
 * IntroManager. onPause makes the icons visible again and stops any running animation. Pages 0 and
 * 4 share one layout with no title, subtitle or icons, and pages 2 and 3 swap their layouts
 * depending on isExamsApp.
 */
package com.daldevel.section_intro.fragment;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import com.daldevel.R;
import com.daldevel.section_intro.helper.IntroManager;
import com.daldevel.util.CustomTypefaceSpan;
import com.daldevel.util.Utility;

public class IntroductionPageFragment extends Fragment
{
    /**
     * Set only in onCreateView and read by onResume and onPause; a page number outside 0 to 4
     * matches no case, so this stays false and no icon work is done.
     */
    private boolean mHasIcons;
    Activity activity;

    public static final String PAGE_NUMBER_FOR_FRAGMENT = "PAGE_NUMBER_FOR_FRAGMENT";
    private int mPageNumber;
    /**
     * mIcon1 must be present for any icon work, but mIcon2 and mIcon3 may be null. On page 1 in
     * the LSAT exam app both stay null, and the intro_frag_3 layout supplies only two icons.
     */
    private View mIcon1, mIcon2, mIcon3;
    private boolean isExamsApp;

    /**
     * The page number travels in the arguments Bundle, which Android keeps when it recreates the
     * fragment; onCreate reads it back from there.
     */
    public static IntroductionPageFragment create(int pageNumber)
    {
        IntroductionPageFragment fragment = new IntroductionPageFragment();
        Bundle args = new Bundle();
        args.putInt(PAGE_NUMBER_FOR_FRAGMENT, pageNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires the fragment to have been built through create(), because the arguments are
        // read without a null check.
        mPageNumber = getArguments().getInt(PAGE_NUMBER_FOR_FRAGMENT);
        activity = getActivity();
        // Read once here and used to choose the layouts for pages 2 and 3; page 1 asks Utility
        // directly instead.
        isExamsApp = Utility.isLSATExamApp();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        ViewGroup rootView = (ViewGroup)inflater.inflate(R.layout.fragment_introduction, container, false);
        ViewStub viewStub = (ViewStub) rootView.findViewById(R.id.intro_fragment_view);
        AppCompatTextView titleTextView = (AppCompatTextView) rootView.findViewById(R.id.intro_title_view);
        AppCompatTextView subtitleTextView = (AppCompatTextView) rootView.findViewById(R.id.intro_subtitle_view);

        switch (mPageNumber)
        {
            // Intro Page 1 or 5
            case 0:
            case 4:
                titleTextView.setVisibility(View.GONE);
                subtitleTextView.setVisibility(View.GONE);
                viewStub.setLayoutResource(R.layout.intro_frag_1);
                viewStub.inflate();
                // The last page reuses the first page's layout but makes the swipe layout
                // INVISIBLE, so it still takes up its space.
                if (mPageNumber == 4)
                {
                    View button = rootView.findViewById(R.id.swipeLayout);
                    button.setVisibility(View.INVISIBLE);
                }
                mHasIcons = false;
                break;

            // Intro Page 2
            case 1:
                titleTextView.setText(getTitleSpan(R.string.heading_intro_1), TextView.BufferType.SPANNABLE);
                subtitleTextView.setText(R.string.intro_frag_1_subtitle);
                viewStub.setLayoutResource(R.layout.intro_frag_2);
                viewStub.inflate();
                mIcon1 = rootView.findViewById(R.id.badge1);
                // In the LSAT exam app only badge1 is kept, so the animation chain ends after the
                // first icon.
                if (!Utility.isLSATExamApp())
                {
                    mIcon2 = rootView.findViewById(R.id.badge3);
                    mIcon3 = rootView.findViewById(R.id.badge2);
                }
                mHasIcons = true;
                break;

            // Intro Page 3
            case 2:
                titleTextView.setText(getTitleSpan(R.string.heading_intro_2), TextView.BufferType.SPANNABLE);
                subtitleTextView.setText(R.string.intro_frag_2_subtitle);
                // Pages 2 and 3 use intro_frag_4 and intro_frag_3 in opposite order for the two
                // apps, each time with the matching icon ids.
                if (isExamsApp)
                {
                    viewStub.setLayoutResource(R.layout.intro_frag_4);
                    viewStub.inflate();
                    mIcon1 = rootView.findViewById(R.id.icon1);
                    mIcon2 = rootView.findViewById(R.id.icon2);
                    mIcon3 = rootView.findViewById(R.id.icon3);

                }
                else
                {
                    viewStub.setLayoutResource(R.layout.intro_frag_3);
                    viewStub.inflate();
                    mIcon1 = rootView.findViewById(R.id.tutor2);
                    mIcon2 = rootView.findViewById(R.id.tutor1);
                }
                mHasIcons = true;
                break;

            // Intro Page 4
            case 3:
                titleTextView.setText(getTitleSpan(R.string.heading_intro_3), TextView.BufferType.SPANNABLE);
                subtitleTextView.setText(R.string.intro_frag_3_subtitle);

                if (isExamsApp)
                {
                    viewStub.setLayoutResource(R.layout.intro_frag_3);
                    viewStub.inflate();
                    mIcon1 = rootView.findViewById(R.id.tutor2);
                    mIcon2 = rootView.findViewById(R.id.tutor1);
                }
                else
                {
                    viewStub.setLayoutResource(R.layout.intro_frag_4);
                    viewStub.inflate();
                    mIcon1 = rootView.findViewById(R.id.icon1);
                    mIcon2 = rootView.findViewById(R.id.icon2);
                    mIcon3 = rootView.findViewById(R.id.icon3);
                }
                mHasIcons = true;
                break;
        }
        return rootView;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // The mIcon1 check guards against a layout that lacks the first icon id.
        if (mHasIcons && mIcon1 != null)
        {
            // A page counts as animated once it has been resumed before, so returning to it shows
            // the icons without replaying the animation.
            boolean isPageAnimated = IntroManager.isPageAnimated(mPageNumber);
            if (isPageAnimated)
            {
                setIconVisibility(View.VISIBLE);
            }
            else
            {
                // Hide all first
                setIconVisibility(View.INVISIBLE);

                // Then animate sequentially
                animate(mIcon1, () -> {
                    // Each call starts the next icon only from the previous animation's end
                    // callback. Because animate returns early on a null view without calling the
                    // listener, the chain stops at the first missing icon.
                    animate(mIcon2, () -> {
                        animate(mIcon3, null);
                    });
                });
                // The page is recorded as soon as the animation starts, not when it finishes, so
                // leaving the page mid-animation does not replay it later.
                IntroManager.addIntroPageAnimated(mPageNumber);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mHasIcons && mIcon1 != null)
        {
            // Icons are forced visible and their animations cleared, so a page that is paused
            // mid-sequence is left showing every icon.
            setIconVisibility(View.VISIBLE);
            mIcon1.clearAnimation();
            if (mIcon2 != null) mIcon2.clearAnimation();
            if (mIcon3 != null) mIcon3.clearAnimation();
        }
    }

    private void setIconVisibility(int visibility)
    {
        mIcon1.setVisibility(visibility);
        if (mIcon2 != null) mIcon2.setVisibility(visibility);
        if (mIcon3 != null) mIcon3.setVisibility(visibility);
    }

    /**
     * Scales the view from zero to full size around its centre over 300 ms. With fillAfter the
     * final size is kept after the animation ends, and the listener fires from onAnimationEnd.
     */
    private void animate(View view, AnimationListener listener)
    {
        if(view == null) return;
        ScaleAnimation animation = new ScaleAnimation(0.0f, 1.0f,0.0f, 1.0f,
                Animation.RELATIVE_TO_SELF,0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation)
            {
                if (listener != null)
                    listener.onComplete();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}
        });

        animation.setDuration(300);
        animation.setFillAfter(true);
        view.startAnimation(animation);
    }

    /**
     * Callback that animate uses to start the next step once an animation has finished.
     */
    public interface AnimationListener
    {
        void onComplete();
    }


    /**
     * Colours and bolds the part of the title marked by '|' characters, and removes the markers.
     * For "Get |ready| now" the indices are 4 and 9, which cover "ready" in "Get ready now". With
     * no markers both indices are 0, and with one marker they are equal, so the spans are empty.
     */
    private Spannable getTitleSpan(int resId)
    {
        String titleString;
        try
        {
            titleString = getResources().getString(resId);
        }
        catch (Resources.NotFoundException ignored)
        {
            // A missing string resource yields an empty title instead of an exception.
            return new SpannableString("");
        }
        int title1Color = ResourcesCompat.getColor(getResources(), R.color.app_theme_color, null);
        int startColorIndex = Math.max(0, Math.min(titleString.indexOf('|'), titleString.lastIndexOf('|') - 1));
        // One is subtracted because removing the first marker shifts every later character one
        // place left. This assumes the title holds exactly two markers.
        int endColorIndex = Math.max(0, titleString.lastIndexOf('|') - 1);
        String stringClean = titleString.replaceAll("\\|", "");
        Spannable spannable = new SpannableString(stringClean);
        spannable.setSpan(new ForegroundColorSpan(title1Color), startColorIndex, endColorIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(new CustomTypefaceSpan("", ResourcesCompat.getFont(getContext(), R.font.museo_sans_900)),
                startColorIndex, endColorIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannable;
    }

}
