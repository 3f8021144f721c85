/*
 * Stores and reads images in a private app directory, optionally narrowed to a named subdirectory.
 * An instance fixes its target directory at construction, and lookups and loads resolve filenames
 * against it. The static save routines take an ImageParams bundle that names the instance, bitmap
 * and filename, and write a PNG. downloadProfileImage chains the steps: it fetches a remote image
 * at full size through Glide, saves it under a fixed profile filename, reads the saved path back
 * and stores that path in shared preferences. Failures are logged or swallowed, so callers see
 * null, an empty path or no file rather than an exception.
 */
package com.daldevel.util;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.Target;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageStorageManager {

    private File getParentDirectory(){
        return parentDirectory;
    }

    private File parentDirectory;

    private static final String PROFILE_IMAGE_FILENAME = "profile_image.png";

    private static final String TMAX_IMAGE_STORE_DIRECTORY_NAME = "testmax_images";

    public ImageStorageManager(Context context)
    {
        //Wrapping the context.

        ContextWrapper contextWrapper = new ContextWrapper(context);
        // getDir creates the base folder if needed, so the subdirectory constructor can always
        // build beneath it.
        parentDirectory = contextWrapper.getDir(TMAX_IMAGE_STORE_DIRECTORY_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Narrows the directory when a subdirectory name is given. For example, "avatars" targets
     * testmax_images/avatars and creates it if absent. If mkdirs fails, or the name is null or
     * empty, the instance keeps the base directory.
     */
    public ImageStorageManager(Context context, String subDirectory)
    {
        this(context);

        if(!TextUtils.isEmpty(subDirectory))
        {
            File f = new File(parentDirectory.getPath(), subDirectory);

            if(!f.exists())
            {
                if(f.mkdirs())
                {
                    parentDirectory = f;
                }
            }
            else
            {
                parentDirectory = f;
            }
        }
    }


    //This function fetches the path of the image from the local storage.
    //The Image Filename is to be passed
    public String getImagePathFromStorage(String imageFilename)
    {
        // The empty string, not null, signals a missing name, a missing file or a failed lookup.
        String imagePath = "";

        if(TextUtils.isEmpty(imageFilename))
        {
            return imagePath;
        }

        try
        {
            File f = new File(parentDirectory, imageFilename);

            if(f.exists())
            {
                imagePath = f.getAbsolutePath();
            }
        }
        catch(Exception e)
        {
            //Exception. Not able to fetch the image with that name.
        }
        return imagePath;
    }

    /**
     * Returns null when the file is missing, the name is null, reading fails, or BitmapFactory
     * cannot decode the contents; try-with-resources closes the stream on the read paths.
     */
    public Bitmap loadImageFromStorage(String imageFilename)
    {
        Bitmap retValue = null;
        try {
            File f = new File(parentDirectory, imageFilename);
            try (FileInputStream fis = new FileInputStream(f)) {
                retValue = BitmapFactory.decodeStream(fis);
            }
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        catch(NullPointerException e)
        {
            //Do nothing parent directory or filename is null.
        }

        return retValue;
    }

    /**
     * Writes synchronously on the caller's thread and overwrites any file of the same name; PNG is
     * lossless, so the quality argument 100 does not change the output.
     */
    private static void saveToInternalStorage(ImageParams imageParams) throws Exception
    {
        File parentDirectory = imageParams.getStorageManager().getParentDirectory();
        String filename = imageParams.getFilename();
        Bitmap bitmap = imageParams.getBitmap();

        // Create the image file
        File mypath=new File(parentDirectory,filename);

        FileOutputStream fos = new FileOutputStream(mypath);

        // Use the compress method on the BitMap object to write image to the OutputStream
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
        fos.close();
    }

    /**
     * Returns at once while the write runs on its own thread, so the file may not exist yet when
     * this call returns, and write errors are only logged.
     */
    public static void saveImage(ImageParams imageParams)
    {
        //Java thread.
        Thread thread= new Thread(()->{
           try
           {
               saveToInternalStorage(imageParams);
           }
           catch (Exception e)
           {
                e.printStackTrace();
           }
        });

        thread.start();
    }

    /**
     * Bundles the three inputs of a save so a background thread receives them as one value; the
     * accessors are package-private.
     */
    public static class ImageParams{
        private ImageStorageManager storageManager;
        private Bitmap bitmap;
        private String filename;

        public ImageParams(ImageStorageManager storageManager, Bitmap bitmap, String filename)
        {
            this.storageManager = storageManager;
            this.bitmap = bitmap;
            this.filename = filename;
        }

        ImageStorageManager getStorageManager()
        {
            return storageManager;
        }

        Bitmap getBitmap()
        {
            return bitmap;
        }

        String getFilename()
        {
            return filename;
        }
    }

    public static void downloadProfileImage(Context applicationContext, String imageURL)
    {
        Thread thread = new Thread(()->{
            try
            {
                    // Glide's get blocks until the download completes, which is why the whole
                    // sequence runs on its own thread. A download failure skips saving entirely.
                    Bitmap imageBitmap = Glide.with(applicationContext)
                            .asBitmap()
                            .load(imageURL)
                            .submit(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
                            .get();
                    ImageStorageManager imageStorageManager = new ImageStorageManager(applicationContext);
                    ImageParams imageParams = new ImageParams(imageStorageManager, imageBitmap, PROFILE_IMAGE_FILENAME);
                    try
                    {
                        saveToInternalStorage(imageParams);
                        // Reading the path back confirms that the file exists before the stored
                        // image URL is replaced with the local path; a save failure is logged and
                        // leaves that URL unchanged.
                        String imagePath = imageStorageManager.getImagePathFromStorage(PROFILE_IMAGE_FILENAME);
                        if(!TextUtils.isEmpty(imagePath))
                        {
                            SharedPreferenceUtility.setImageURL(applicationContext, imagePath);
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }

            }
            catch(Exception e)
            {
                    //error while downloading the image.
            }
        });

        thread.start();
    }
}
