// Stand-in for EasyImage (pl.aprilapps.easyphotopicker): served only by JitPack, which this build
// does not use. Only the members this app calls.
package pl.aprilapps.easyphotopicker;

import androidx.annotation.NonNull;

import java.io.File;
import java.util.List;

/** Receives the files EasyImage.handleActivityResult picked up. */
public abstract class DefaultCallback {
    /** type is the value given to openCamera or openGallery. */
    public abstract void onImagesPicked(@NonNull List<File> imageFiles, EasyImage.ImageSource source, int type);
}
