/*
 * Decodes a drawable resource into a bitmap on an AsyncTask background thread, then sets it on an
 * ImageView if that view still exists.
 */
package com.daldevel.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

public class BitmapWorkerTask extends AsyncTask<Integer, Void, Bitmap> {
    /**
     * Weak, so a pending task does not keep a discarded view alive; onPostExecute checks whether
     * the view is still there.
     */
    private final WeakReference<ImageView> imageViewReference;
    private int uniqueId;
    private final Activity activity;

    public BitmapWorkerTask(ImageView imageView, Activity activity) {
        this.imageViewReference = new WeakReference<>(imageView);
        this.activity = activity;
    }

    @Override
    protected Bitmap doInBackground(Integer... params) {
        // Only the first parameter is used, as the resource ID to decode with the activity's
        // resources.
        this.uniqueId = params[0];
        return BitmapFactory.decodeResource(activity.getResources(), uniqueId);
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        // A null bitmap from a failed decode leaves the view untouched.
        if (imageViewReference != null && bitmap != null) {
            final ImageView imageView = imageViewReference.get();
            if (imageView != null) {
                imageView.setImageBitmap(bitmap);
            }
        }
    }
}
