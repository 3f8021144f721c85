/*
 * A reusable row that inflates its own layout into this frame and offers chained setters for a
 * percentage label and progress bar, an icon, a name, the bar's tint and an enabled or disabled
 * colour scheme. Each constructor calls init, which binds the child views once, so every setter
 * relies on those references and works only after construction. Setters return this so a caller
 * can configure a row in one expression.
 */
package com.daldevel.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;

import com.daldevel.R;

public class AnalyticsMenuView extends FrameLayout {

    private AppCompatTextView percent, name;
    private ProgressBar progress;
    private ImageView image, arrow;

    public AnalyticsMenuView(Context context) {
        super(context);

        init();
    }

    public AnalyticsMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public AnalyticsMenuView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init();
    }

    /**
     * Passing null as the parent inflates the layout detached, and addView then attaches it, so
     * the findViewById calls below search this frame's new child tree.
     */
    private void init() {
        addView(inflate(getContext(), R.layout.view_analytics_menu, null));

        percent = findViewById(R.id.percent);
        progress = findViewById(R.id.progress);

        image = findViewById(R.id.image);
        arrow = findViewById(R.id.arrow);

        name = findViewById(R.id.name);
    }

    @NonNull
    public AnalyticsMenuView setProgress(int progressV) {
        // Values of zero or below change nothing, so the row keeps whatever text and progress it
        // already had; for example 45 shows "45%" and fills the bar to 45.
        if (progressV > 0) {
            percent.setText(progressV + "%");
            progress.setProgress(progressV);
        }

        return this;
    }

    @NonNull
    public AnalyticsMenuView setImage(int v) {
        image.setImageResource(v);
        return this;
    }

    @NonNull
    public AnalyticsMenuView setName(int v) {
        // An empty string resource leaves the previous name in place.
        if (!TextUtils.isEmpty(getContext().getString(v))) {
            name.setText(getContext().getString(v));
        }
        return this;
    }

    @NonNull
    public AnalyticsMenuView setColorProgressBar(int v) {
        // -1 is the marker for keeping the current tint; on API 21 and later a tint list is set,
        // and older devices fall back to a colour filter on the progress drawable.
        if (v != -1) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                progress.setProgressTintList(ColorStateList.valueOf(v));
            } else {
                progress.getProgressDrawable().setColorFilter(v, PorterDuff.Mode.SRC_IN);
            }
        }
        return this;
    }

    @NonNull
    public AnalyticsMenuView setEnable(boolean s) {
        // The same colour goes to both texts, the arrow and the icon, with one fixed colour for
        // enabled and another for disabled.
        if (s) {
            percent.setTextColor(Color.parseColor("#535455"));
            name.setTextColor(Color.parseColor("#535455"));

            arrow.setColorFilter(Color.parseColor("#535455"));
            image.setColorFilter(Color.parseColor("#535455"));
        } else {
            percent.setTextColor(Color.parseColor("#d3d3d3"));
            name.setTextColor(Color.parseColor("#d3d3d3"));

            arrow.setColorFilter(Color.parseColor("#d3d3d3"));
            image.setColorFilter(Color.parseColor("#d3d3d3"));
        }
        return this;
    }
}
