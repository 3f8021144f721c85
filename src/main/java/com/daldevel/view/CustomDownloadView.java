/*
 * Shows a non-cancellable progress dialog while a package download runs and closes it when the
 * download ends. The static downloadPackage creates and shows the dialog, then starts the download
 * with a listener that forwards progress and results to the dialog's own listener methods, which
 * update views on the activity's UI thread. On success the dialog is dismissed after 1.5 seconds,
 * and the activity may be reloaded or finished; on error the dialog becomes cancellable and is
 * dismissed after 2.5 seconds.
 */
package com.daldevel.view;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatTextView;

import com.daldevel.R;
import com.daldevel.TestMaxStoreActivity;
import com.daldevel.components.CircularProgressView;
import com.daldevel.interfaces.StoreDownloadingContract;
import com.daldevel.util.ContentDownloadManager;
import com.daldevel.util.ContentDownloadManager.ContentDownloadListener;
import com.daldevel.util.Utility;

public class CustomDownloadView extends Dialog implements ContentDownloadListener {

    private final Activity mActivity;
    private final Drawable mLoadingCompleteImage;
    private final Drawable mLoadingErrorImage;
    private ImageView mProgressImage;
    private ImageView mProgressBarMaxImage;
    private CircularProgressView mProgressSpinner;
    private AppCompatTextView mProgressPercentage;
    private AppCompatTextView mProgressStatus;

    public CustomDownloadView(Activity activity) {
        super(activity);
        // Both result images are loaded up front, so the callbacks only swap drawables.
        mLoadingCompleteImage = activity.getResources().getDrawable(R.drawable.loading_icon_complete);
        mLoadingErrorImage = activity.getResources().getDrawable(R.drawable.popup_caution);
        // Back presses and outside taps cannot close the dialog until onError makes it
        // cancellable.
        setCancelable(false);
        mActivity = activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.download_content_layout);

        mProgressImage = findViewById(R.id.image);
        mProgressBarMaxImage = findViewById(R.id.barmaxImage);
        mProgressSpinner = findViewById(R.id.progressSpinner);
        mProgressPercentage = findViewById(R.id.progressPercentage);
        mProgressStatus = findViewById(R.id.downloadStaticText);

        // Starts in the in-progress image state; the views bound above exist only after onCreate,
        // which Dialog.show triggers on the first show.
        updateImageLayout(false);
    }

    /**
     * Only when Utility.isBarMax() is true does this switch images: the alternate image while
     * downloading, and the main image once the download has finished or failed; otherwise the
     * layout's own visibility stays as it is.
     */
    private void updateImageLayout(boolean isDownloadFinished) {
        if (!Utility.isBarMax()) {
            return;
        }
        if (isDownloadFinished) {
            mProgressImage.setVisibility(View.VISIBLE);
            mProgressBarMaxImage.setVisibility(View.GONE);
        } else {
            mProgressImage.setVisibility(View.GONE);
            mProgressBarMaxImage.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void show() {
        if (getWindow() != null) {
            // Set before super.show so the window draws no default background behind the layout.
            getWindow().setBackgroundDrawableResource(R.color.transparent);
        }
        super.show();
    }

    @Override
    public void onSuccess() {
        // runOnUiThread runs the block at once when already on the UI thread and posts it
        // otherwise, so these callbacks can be invoked from any thread.
        mActivity.runOnUiThread(() -> {
            mProgressImage.setImageDrawable(mLoadingCompleteImage);
            updateImageLayout(true);
        });
    }

    @Override
    public void inProgress(int progress) {
        mActivity.runOnUiThread(() -> {
            mProgressPercentage.setText(progress + "%");
            mProgressSpinner.setProgress(progress);
        });
    }

    @Override
    public void onError(String reason) {
        mActivity.runOnUiThread(() -> {
            mProgressPercentage.setText("Download Error");
            mProgressStatus.setText(reason);
            mProgressSpinner.setVisibility(View.INVISIBLE);
            mProgressImage.setImageDrawable(mLoadingErrorImage);
            mProgressImage.setPadding(0, 0, 0, 0);
            updateImageLayout(true);
        });
        // Runs outside the UI block, so the dialog becomes cancellable as soon as the error is
        // reported.
        setCancelable(true);
    }

    public void updateTitle(int resourceID) {
        updateTitle(mActivity.getString(resourceID));
    }

    public void updateTitle(String text) {
        mActivity.runOnUiThread(() -> mProgressStatus.setText(text));
    }

    /**
     * Shows a download progress dialog and downloads the requested package
     *
     * @param activity       - current Activity
     * @param pkgID          - Package ID to be downloaded
     * @param price          - Package price
     * @param finishActivity - Boolean to finish Activity after download
     */
    public static void downloadPackage(Activity activity, final int pkgID, final double price, boolean finishActivity) {
        CustomDownloadView customDownloadView = new CustomDownloadView(activity);
        // Showing first creates the dialog's views, so the listener callbacks never touch unbound
        // fields.
        customDownloadView.show();
        ContentDownloadManager.startDownload(activity, pkgID, price, new ContentDownloadListener() {
            @Override
            public void onSuccess() {
                // Calls this anonymous listener's inProgress, which forwards 100 to the dialog so
                // it reads "100%" even if the last progress report was lower.
                inProgress(100);
                customDownloadView.updateTitle(R.string.download_complete);
                customDownloadView.onSuccess();
                if (activity instanceof StoreDownloadingContract) {
                    ((StoreDownloadingContract) activity).setIsDownloading(false);
                }
                // The 1500 ms delay keeps the completed state visible before dismissing; after
                // that, a store activity in the LSAT app reloads its data, and the activity
                // finishes if requested.
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    customDownloadView.dismiss();
                    if (Utility.isLSATExamApp() && activity instanceof TestMaxStoreActivity) {
                        ((TestMaxStoreActivity) activity).reloadActivityWithUpdatedData();
                    }
                    if (finishActivity) {
                        activity.finish();
                    }
                }, 1500);
            }

            @Override
            public void inProgress(int progress) {
                customDownloadView.inProgress(progress);
            }

            @Override
            public void onError(String reason) {
                customDownloadView.onError(reason);
                // Error dialogs stay up for 2500 ms so the reason can be read, unless the user
                // cancels first.
                new Handler(Looper.getMainLooper()).postDelayed(customDownloadView::dismiss, 2500);
            }
        });
    }
}
