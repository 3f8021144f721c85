/*
 * A list item for a program that shows its icon, title and subtitle with a top or normal indicator
 * colour, and sends taps on the whole row and on the info area to separate listener methods.
 * setPackageInfo binds the data and installs both handlers. The handlers check the listener field
 * at tap time, so setListener may be called before or after it.
 */
package com.daldevel.view;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

import com.bumptech.glide.Glide;
import com.daldevel.R;
import com.daldevel.model.PackageInfoDetails;

public class ItemProgramView extends FrameLayout {

    private View main, information, indicator;
    private ImageView icon;
    private AppCompatTextView title, message;
    @Nullable
    private PackageInfoDetails packageInfo;
    private OnItemClickListener listener;

    public ItemProgramView(Context context) {
        super(context);

        init();
    }

    public ItemProgramView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public ItemProgramView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init();
    }

    private void init() {
        addView(inflate(getContext(), R.layout.item_program_view, null));

        icon = findViewById(R.id.icon);
        title = findViewById(R.id.title);
        message = findViewById(R.id.message);

        information = findViewById(R.id.information);
        indicator = findViewById(R.id.indicator);

        main = findViewById(R.id.main);
    }

    public void setListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public void setPackageInfo(PackageInfoDetails packageInfo, boolean top) {
        this.packageInfo = packageInfo;

        // Glide loads the icon asynchronously from the package_info assets folder by file name.
        Glide.with(getContext()).load(Uri.parse("file:///android_asset/package_info/" + this.packageInfo.getImage())).into(icon);

        title.setText(this.packageInfo.getaT());
        message.setText(this.packageInfo.getSubT());

        indicator.setBackgroundColor(Color.parseColor(top ? "#458ac6" : "#a9a9a9"));
        // The content descriptions spell out each action for screen readers, using the same title
        // and subtitle shown on screen.
        information.setContentDescription("Info. Tap here to know more about " + this.packageInfo.getaT() + " course.");
        message.setContentDescription(this.packageInfo.getSubT()+" .Tap here to select this program.");

        // Tapping anywhere on the main row selects the program, while the info area has its own
        // handler.
        main.setOnClickListener(view -> {
            if (listener != null) {
                listener.onClick(this.packageInfo);
            }
        });
        information.setOnClickListener(view -> {
            if (listener != null) {
                listener.onClickInfo(this.packageInfo);
            }
        });
    }

    public interface OnItemClickListener {
        void onClickInfo(@NonNull PackageInfoDetails packageDetails);

        void onClick(@NonNull PackageInfoDetails packageDetails);
    }

}
