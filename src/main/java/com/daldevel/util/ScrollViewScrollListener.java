/*
 * Abstract scroll listener that calls onScrolled with the direction only after the ScrollView's
 * vertical offset has moved more than 30 pixels from the last reported position, so small
 * movements are ignored.
 */
package com.daldevel.util;

import android.view.ViewTreeObserver;
import android.widget.ScrollView;

public abstract class ScrollViewScrollListener implements ViewTreeObserver.OnScrollChangedListener {

    private static final int SCROLL_THRESHOLD = 30;

    private ScrollView mScrollView;
    private int mScrollPosition;

    public ScrollViewScrollListener(ScrollView scrollView) {
        mScrollView = scrollView;
        // The baseline is taken at construction, so the first report needs a move of more than 30
        // px from the starting offset.
        mScrollPosition = mScrollView.getScrollY();
    }

    @Override
    public final void onScrollChanged() {
        int newScrollPosition = mScrollView.getScrollY();

        // The baseline moves only when a report fires, so slow scrolling adds up; e.g. from 100,
        // reaching 131 reports down (scrollUp false) and resets the baseline to 131.
        if (Math.abs(newScrollPosition - mScrollPosition) > SCROLL_THRESHOLD) {
            onScrolled(newScrollPosition - mScrollPosition < 0);
            mScrollPosition = newScrollPosition;
        }
    }

    public abstract void onScrolled(boolean scrollUp);
}
