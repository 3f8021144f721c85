// Stand-in for EasyImage (pl.aprilapps.easyphotopicker): served only by JitPack, which this build
// does not use. Only the members this app calls. openCamera/openGallery start the system camera
// or picker for a result; handleActivityResult copies the returned picture into a file in the
// app's cache and hands it to the callback. A cancelled or failed pick calls nothing.
package pl.aprilapps.easyphotopicker;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;

public class EasyImage {
    private static final String TAG = "EasyImage(stand-in)";
    // Request codes carry the source in the high bits and the caller's type in the low 12 bits.
    private static final int REQ_GALLERY = 0x3000;
    private static final int REQ_CAMERA = 0x5000;
    private static final int SOURCE_MASK = 0xF000;
    private static final int TYPE_MASK = 0x0FFF;

    public enum ImageSource { GALLERY, CAMERA }

    private EasyImage() {
    }

    /** Takes a photo with the camera app; without an output file it returns a small bitmap. */
    public static void openCamera(Activity activity, int type) {
        activity.startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQ_CAMERA | (type & TYPE_MASK));
    }

    public static void openGallery(Activity activity, int type) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
                .addCategory(Intent.CATEGORY_OPENABLE);
        activity.startActivityForResult(intent, REQ_GALLERY | (type & TYPE_MASK));
    }

    public static void handleActivityResult(int requestCode, int resultCode, Intent data,
                                            Activity activity, DefaultCallback callback) {
        int source = requestCode & SOURCE_MASK;
        if ((source != REQ_GALLERY && source != REQ_CAMERA) || (requestCode & ~(SOURCE_MASK | TYPE_MASK)) != 0
                || resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        int type = requestCode & TYPE_MASK;
        File dir = new File(activity.getCacheDir(), "EasyImage");
        File file = new File(dir, "picked_" + System.currentTimeMillis() + ".jpg");
        try {
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("cannot create " + dir);
            }
            if (source == REQ_CAMERA) {
                Bitmap photo = data.getExtras() == null ? null : (Bitmap) data.getExtras().get("data");
                if (photo == null) {
                    return;
                }
                try (OutputStream out = new FileOutputStream(file)) {
                    photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
                }
            } else {
                Uri uri = data.getData();
                InputStream picked = uri == null ? null : activity.getContentResolver().openInputStream(uri);
                if (picked == null) {
                    return;
                }
                try (InputStream in = picked; OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                    }
                }
            }
        } catch (IOException | ClassCastException e) {
            Log.e(TAG, "could not read the picked image", e);
            file.delete();
            return;
        }
        callback.onImagesPicked(Collections.singletonList(file),
                source == REQ_CAMERA ? ImageSource.CAMERA : ImageSource.GALLERY, type);
    }
}
