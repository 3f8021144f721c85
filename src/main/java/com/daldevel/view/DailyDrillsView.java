/*
 * A dismissible banner whose main area forwards clicks to an optional listener and whose close
 * button hides it until it is cleared. The close flag latches: while it is set, show and hide do
 * nothing, and clear resets the flag and shows the banner again.
 */
package com.daldevel.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.daldevel.R;

public class DailyDrillsView extends FrameLayout {

    private View main;
    private OnClickListener listener;

    private boolean close = false;

    public DailyDrillsView(Context context) {
        super(context);

        init();
    }

    public DailyDrillsView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public DailyDrillsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init();
    }

    private void init() {
        addView(inflate(getContext(), R.layout.view_daily_drills, null));

        main = findViewById(R.id.main);
        main.setOnClickListener(view -> {
            if (listener != null) {
                listener.onClick(view);
            }
        });

        findViewById(R.id.close).setOnClickListener(view -> {
            // hide must run before close is set, because hide does nothing once close is true.
            hide();
            close = true;
        });
    }

    public void setListener(OnClickListener listener) {
        this.listener = listener;
    }

    public void show() {
        if (!close) {
            main.setVisibility(View.VISIBLE);
        }
    }

    public void hide() {
        if (!close) {
            main.setVisibility(View.GONE);
        }
    }

    public void clear() {
        setClose(false);
        show();
    }

    /**
     * Reports only the main area's visibility, independent of the close flag.
     */
    public boolean isShow() {
        return main.getVisibility() == View.VISIBLE;
    }

    public boolean isClose() {
        return close;
    }

    public void setClose(boolean close) {
        this.close = close;
    }
}
