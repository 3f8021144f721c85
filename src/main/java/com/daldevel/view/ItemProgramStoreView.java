/*
 * A store list item that shows one package's icon, name, subtitle and either a download button or
 * a price button, and reports taps on the info area or on that button to an OnItemClickListener.
 * setPackageInfo fills every view and installs both click handlers, so taps do nothing until it
 * has been called. setListener may be called before or after it, because the handlers read the
 * listener field when tapped.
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
import com.daldevel.model.PackageStoreInfoDetails;

public class ItemProgramStoreView extends FrameLayout {

    private View main, information, indicator;
    private ImageView icon;
    private AppCompatTextView title, message, buyOrDownload;
    @Nullable
    private PackageStoreInfoDetails packageInfo;
    private OnItemClickListener listener;
    private boolean isDownload;

    public ItemProgramStoreView(Context context) {
        super(context);

        init();
    }

    public ItemProgramStoreView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public ItemProgramStoreView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init();
    }

    private void init() {
        addView(inflate(getContext(), R.layout.item_program_store_view, null));

        icon = findViewById(R.id.icon);
        title = findViewById(R.id.title);
        message = findViewById(R.id.message);
        buyOrDownload = findViewById(R.id.buy_or_download);

        information = findViewById(R.id.information);
        indicator = findViewById(R.id.indicator);

        main = findViewById(R.id.main);
    }

    public void setListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public void setPackageInfo(PackageStoreInfoDetails packageInfo, boolean isTop, boolean isDownload) {
        this.packageInfo = packageInfo;
        this.isDownload = isDownload;

        Glide.with(getContext()).load(Uri.parse("file:///android_asset/package_info/" + this.packageInfo.getImage())).into(icon);

        title.setText(this.packageInfo.getName());
        message.setText(this.packageInfo.getSubT());
        information.setContentDescription("Info. Tap here to know more about " + this.packageInfo.getName() + " course");

        // isTop selects one of two fixed indicator colours.
        indicator.setBackgroundColor(Color.parseColor(isTop ? "#458ac6" : "#a9a9a9"));

        // isDownload decides the button: the download label and green style, or the price as text
        // with the theme-coloured purchase style; the content description names the same action
        // for screen readers.
        if (isDownload) {
            buyOrDownload.setText(R.string.download);
            buyOrDownload.setContentDescription("Download. Tap here to download the " + this.packageInfo.getName() + " package.");
            buyOrDownload.setTextColor(getContext().getResources().getColor(android.R.color.holo_green_light));
            buyOrDownload.setBackgroundResource(R.drawable.back_store_download_barmax);
        } else {
            buyOrDownload.setText(String.valueOf(this.packageInfo.getPrice()));
            buyOrDownload.setContentDescription("Purchase. Tap here to purchase the " + this.packageInfo.getName() + " package for " + this.packageInfo.getPrice() + " dollars.");
            buyOrDownload.setTextColor(getContext().getResources().getColor(R.color.app_theme_color));
            buyOrDownload.setBackgroundResource(R.drawable.back_store_barmax);
        }

        // The lambdas read packageInfo and isDownload when tapped, so they report the values from
        // the most recent setPackageInfo call.
        information.setOnClickListener(view -> {
            if (listener != null) {
                listener.onClickInfo(this.packageInfo);
            }
        });
        buyOrDownload.setOnClickListener(view -> {
            if (listener != null) {
                listener.onClickDownloadOrBuy(this.packageInfo, this.isDownload);
            }
        });
    }

    /**
     * Callback for the two tappable parts of a row; the boolean tells the receiver whether the tap
     * means download or buy.
     */
    public interface OnItemClickListener {
        void onClickInfo(@NonNull PackageStoreInfoDetails packageDetails);

        void onClickDownloadOrBuy(@NonNull PackageStoreInfoDetails packageDetails, boolean isDownload);
    }

}
