/*
 * Builds a screen that lists every lecture from DownloadManager as an inflated row with a button,
 * a progress spinner and a state icon, and keeps each row in step with its download state. Rows
 * are indexed by lecture key in three static maps, plus a reverse map from button to key, so that
 * click listeners and broadcast receivers can reach a row's views from a lecture name alone. Each
 * row's button swaps among download, cancel and delete listeners. The listener is chosen from the
 * file's status when the row is built, and is later changed by "lectureDownload" broadcasts that
 * carry a lecture name and a progress value. The per-row receivers are registered in onCreate,
 * unregistered in onStop and registered again in onRestart, while the "download all" button
 * toggles between a start-all and a cancel-all listener.
 */
package com.daldevel;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;

import com.daldevel.components.CircularProgressView;
import com.daldevel.util.DownloadManager;
import com.daldevel.util.FileStorageManager;
import com.daldevel.util.LaunchVideoTask;
import com.daldevel.util.Utility;
import com.daldevel.view.popup.PopUpController;
import com.daldevel.view.popup.views.PopUpButton;
import com.daldevel.view.popup.views.PopUpButtonGroup;
import com.daldevel.view.popup.views.PopUpHeader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class DownloadManagerActivity extends BaseActivity {
    public static final String TAG = "DownloadManagerActivity";
    /**
     * Keyed by the lecture key from getAllLecturesNames; the three static maps are replaced with
     * empty ones in setUpLists on every onCreate, so they only ever hold the views of the most
     * recently created screen.
     */
    public static Map<String, AppCompatButton> videoName_to_buttonId;
    public static Map<String, CircularProgressView> videoName_to_SpinnerID;
    public static Map<String, ImageView> videoName_to_iconID;
    private Activity activity;
    private DownloadManager manager;
    private Map<String, String> allLectureNames;
    /**
     * Reverse of videoName_to_buttonId: each listener receives the clicked view and uses this map
     * to recover which lecture the row belongs to.
     */
    private Map<View, String> buttonId_to_videoName;
    private BroadcastReceiver broadcast;
    private LinearLayout listHolder;
    private AppCompatTextView lectureCountTV;
    private AppCompatButton downloadAllBtn;
    /**
     * downloadAll and cancelAll each install the other on downloadAllBtn when clicked, so the
     * button alternates between starting and cancelling the whole queue.
     */
    private View.OnClickListener downloadAll;
    private View.OnClickListener cancelAll;
    private Handler asyncHandler;
    private Map<String, Drawable> drawables;
    private final static String DEFAULT_ICON = "default_icon";
    /**
     * Holds one receiver per lecture row so that onStop and onRestart can unregister and
     * re-register them all together.
     */
    private ArrayList<BroadcastReceiver> broadcastList;
    private FileStorageManager mFileStorageManager;
    /**
     * Once set, later no-space broadcasts still reset their rows but no longer show the toast, so
     * the toast appears at most once per activity instance.
     */
    private boolean mNoSpaceLeftToastShown = false;

    /**
     * Values carried in the broadcast "progress" extra; any value other than the failure codes and
     * DOWNLOADING_PENDING is passed straight to the spinner, and 100 also switches the row to its
     * downloaded state.
     */
    public final static int DOWNLOADING_COMPLETE = 100;
    public final static int DOWNLOADING_PENDING = -1;
    public final static int DOWNLOADING_CANCELLED = -2;
    public final static int DOWNLOADING_ERROR = -100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_download_manager);
        activity = this;
        mFileStorageManager = new FileStorageManager(getApplicationContext());
        manager = new DownloadManager(getApplicationContext());

        // Must run first: it looks up the views and creates the maps that initializeDrawable and
        // the row loop below write into.
        setUpLists();
        initializeDrawable();

        // Both lambdas read the other listener field only when clicked, so each can reference the
        // other even though downloadAll is assigned after cancelAll.
        cancelAll = v -> {
            downloadAllBtn.setOnClickListener(downloadAll);
            downloadAllBtn.setText(R.string.download_manager_download_all_videos);
            manager.cancelAllDownload();

        };

        downloadAll = v -> {
            downloadAllBtn.setOnClickListener(cancelAll);
            downloadAllBtn.setText(R.string.download_manager_cancel_all_videos);
            manager.downloadAllVideos(getLifecycle(), activity);
        };

        // evaluate whether we are already downloading the videos
        if (DownloadManager.isDownloadingAll) {
            downloadAllBtn.setOnClickListener(cancelAll);
        } else {
            downloadAllBtn.setOnClickListener(downloadAll);
        }
        updateTheDownloadedVideoCount();
        allLectureNames = manager.getAllLecturesNames();
        for (Map.Entry<String, String> entry : allLectureNames.entrySet()) {
            // Inflated with no parent and then added to listHolder, one row per map entry, in the
            // map's iteration order.
            View child = getLayoutInflater().inflate(R.layout.activity_download_list, null);
            AppCompatTextView tv = child.findViewById(R.id.lecture_title);
            // Concatenating with an empty string turns the value into text; a null title would
            // show as "null".
            tv.setText("" + entry.getValue());
            listHolder.addView(child);
            AppCompatButton b = child.findViewById(R.id.download_button);
            CircularProgressView c = child.findViewById(R.id.download_progress_spinner);
            ImageView cloud = child.findViewById(R.id.cloudImage);
            ImageView imageView = child.findViewById(R.id.img);

            videoName_to_buttonId.put(entry.getKey(), b);
            // Lecture keys without an entry in initializeDrawable get DEFAULT_ICON, the tinted
            // generic icon added last in that method.
            if (drawables.containsKey(entry.getKey())) {
                imageView.setBackground(getDrawable(entry.getKey()));
            } else {
                imageView.setBackground(getDrawable(DEFAULT_ICON));
            }
            buttonId_to_videoName.put(b, entry.getKey());
            videoName_to_SpinnerID.put(entry.getKey(), c);
            videoName_to_iconID.put(entry.getKey(), cloud);
            // The row's views are already in all four maps at this point, and setupTheListener
            // relies on that when it looks them up by file_name.
            setupTheListener(b, entry.getKey(), child);
        }
    }

    /***
     * Fetches the drawable of the image icon.
     */
    private Drawable getDrawable(Object key) {
        // Takes an Object, so calls with a String key resolve here and return null for unknown
        // keys, not to Context.getDrawable(int).
        return drawables.get(key);
    }

    /**
     * Keys must match the lecture keys from DownloadManager exactly, including spacing and file
     * extension; a key that differs even slightly falls back to DEFAULT_ICON in onCreate.
     */
    public void initializeDrawable() {
        drawables.put("Intro to LR - iPad.m4v", getResources().getDrawable(R.drawable.ic_lr_intro));
        drawables.put("Sufficient & Necessary - iPad.m4v", getResources().getDrawable(R.drawable.ic_lr_sn));
        drawables.put("Quantifiers - iPad.m4v", getResources().getDrawable(R.drawable.ic_lr_qnt));
        drawables.put("Must Be True - iPad.m4v", getResources().getDrawable(R.drawable.ic_lr_mbt));
        drawables.put("Cannot Be True - iPad.m4v", getResources().getDrawable(R.drawable.ic_lr_cbt));
        drawables.put("Weaken - iPad.m4v", getResources().getDrawable(R.drawable.ic_lr_we));
        drawables.put("Strengthen - iPad.m4v", getResources().getDrawable(R.drawable.ic_lr_str));
        drawables.put("Methods of Reasoning - iPad.m4v", getResources().getDrawable(R.drawable.ic_lr_mor));
        drawables.put("Errors in Reasoning - iPad.m4v", getResources().getDrawable(R.drawable.ic_lr_eir));
        drawables.put("Parallel Reasoning - iPad.m4v", getResources().getDrawable(R.drawable.ic_lr_pr));
        drawables.put("Flawed Reasoning - iPad.m4v", getResources().getDrawable(R.drawable.ic_lr_fpr));
        drawables.put("Paradox - iPad.m4v", getResources().getDrawable(R.drawable.ic_lr_pdx));
        drawables.put("Illustration - iPad.m4v", getResources().getDrawable(R.drawable.ic_lr_ill));
        drawables.put("Principle - iPad.m4v", getResources().getDrawable(R.drawable.ic_lr_pri));
        drawables.put("Argument Exchange - iPad.m4v", getResources().getDrawable(R.drawable.ic_lr_ae));
        drawables.put("Argument Evaluation - iPad.m4v", getResources().getDrawable(R.drawable.ic_lr_aev));
        drawables.put("Argument Completion - iPad.m4v", getResources().getDrawable(R.drawable.ic_lr_aco));
        drawables.put("Linear Games - iPad.m4v", getResources().getDrawable(R.drawable.ic_lg_li));
        drawables.put("Group Games - iPad.m4v", getResources().getDrawable(R.drawable.ic_lg_gr));
        drawables.put("Multi-Linear Games - iPad.m4v", getResources().getDrawable(R.drawable.ic_lg_mli));
        drawables.put("GURU Games - iPad.m4v", getResources().getDrawable(R.drawable.ic_lg_gu));
        drawables.put("Hybrid Games - iPad.m4v", getResources().getDrawable(R.drawable.ic_lg_hy));
        drawables.put("The Lost Boys - iPad.m4v", getResources().getDrawable(R.drawable.ic_lg_tlb));
        drawables.put("Solitary Passages - iPad.m4v", getResources().getDrawable(R.drawable.ic_rc_sp));
        drawables.put("Comparative Passages - iPad.m4v", getResources().getDrawable(R.drawable.ic_rc_cp));

        drawables.put("Main_Point.m4v", getResources().getDrawable(R.drawable.ic_lr_mp));
        drawables.put("Argument_Structure.m4v", getResources().getDrawable(R.drawable.ic_lr_as));
        drawables.put("Sequencing Games.m4v", getResources().getDrawable(R.drawable.ic_lg_se));
        drawables.put("LSATMax_Intro.m4v", getResources().getDrawable(R.drawable.ic_intro));
        drawables.put("IntroToLogicGames.mp3", getResources().getDrawable(R.drawable.ic_lg_intro));
        // The fallback entry used for any lecture that has no dedicated icon above.
        drawables.put(DEFAULT_ICON, Utility.getTintDrawable(getApplicationContext(), R.drawable.ic_intro, R.color.icon_light_grey));
    }

    /***
     * Attaches the onclick listeners to the views and sets the button's behaviour depending on the
     * lecture's state, e.g. whether the lecture is downloaded, downloading, pending or not downloaded.
     * <p>
     * #1 Declare the download, cancel and delete OnClickListeners, #2 create a MyBroadcast receiver with
     * those listeners and register it, #3 evaluate the state of the file and attach the matching listener
     * and content description to the button.
     *
     * @param b         - the button whose behaviour is adjusted
     * @param file_name - name of the lecture associated with the button
     * @param child     - the inflated list item view
     */

    private void setupTheListener(final AppCompatButton b, final String file_name, View child) {

        // Each call replaces the field, and the listeners read the field only when clicked, so
        // every row ends up using the handler from the last row that was set up.
        asyncHandler = DownloadManager.getLaunchVideoHandler(getLifecycle(), this);

        // This button's listener will launch a video
        View.OnClickListener listenerForDownloadVideo = new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                final String fileName = buttonId_to_videoName.get(view);

                // Starts the task for this lecture and then swaps the cloud icon for the spinner,
                // so progress broadcasts for the lecture have a visible spinner to update.
                new LaunchVideoTask(activity, fileName, asyncHandler).execute();

                ImageView cloud = videoName_to_iconID.get(fileName);
                if (cloud != null) {
                    cloud.setVisibility(View.GONE);
                }
                CircularProgressView c = videoName_to_SpinnerID.get(fileName);
                if (c != null) {
                    c.setVisibility(View.VISIBLE);
                }
            }
        };

        // This button listener will cancel a video download
        View.OnClickListener listenerForCancellDownload = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Null when the clicked view was never mapped, for example a button from another
                // screen instance, and in that case nothing is cancelled.
                final String videoName = buttonId_to_videoName.get(v);
                if (videoName == null) {
                    Log.e("LS+", "error extracting the button ID");
                    return;
                }
                manager.cancelDownload(videoName);
                CircularProgressView circularProgressView = videoName_to_SpinnerID.get(videoName);
                if (v == null || circularProgressView == null) {
                    Log.e("LS+", "Could not find the view's in the listenerForCancellDownload");
                    return;
                }
                // Puts the button back to the download listener so the next tap restarts the
                // lecture's download.
                v.setOnClickListener(listenerForDownloadVideo);
                ImageView lectureStateImageView = videoName_to_iconID.get(videoName);

                if (lectureStateImageView != null) {
                    lectureStateImageView.setBackgroundResource(R.drawable.download_cloud_image);
                }
                lectureStateImageView.setVisibility(View.VISIBLE);

                if (circularProgressView != null) {
                    circularProgressView.setVisibility(View.GONE);
                }

                // Set this to false only when the user taps cancel, we don't set this when download is complete.

                DownloadManager.downloadInProgress = false;
                // Resets the spinner so a later download of this lecture starts from empty rather
                // than from the cancelled value.
                circularProgressView.setProgress(0);
            }
        };
        // This button listener will delete the video from the device.
        View.OnClickListener listenerForDeleteVideo = new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final String videoName = buttonId_to_videoName.get(v);
                if (videoName == null) {
                    Log.e("LS+", "error extracting the button ID");
                    return;
                }
                // The same icon lookup that the cancel listener uses; it is captured below for the
                // delete confirmation lambda.
                ImageView lectureStateImageView = videoName_to_iconID.get(videoName); // Fetch the cloud icon

                final ImageView imageViewObject = lectureStateImageView;

                // Make the popup and provide the functionality for delete button.
                String popUpBody = "Are you sure you wish to remove " + videoName + " from your device?";
                PopUpHeader header = new PopUpHeader(activity, R.drawable.popup_caution, R.string.delete_lecture, popUpBody);
                PopUpButton button1 = new PopUpButton(activity, PopUpButton.ButtonStyle.ColoredRoundedEnabled, R.string.delete,
                        (popUpController, v1) -> {
                            popUpController.dismissPopUp();
                            // The row only reverts to "not downloaded" when deletion reports
                            // success; on failure the popup closes and the row stays in its
                            // downloaded state.
                            if (mFileStorageManager.deleteFileFromDevice(videoName)) {
                                v.setOnClickListener(listenerForDownloadVideo);
                                v.setContentDescription(allLectureNames.get(videoName) + " is  not downloaded. Tap here to download.");
                                imageViewObject.setBackgroundResource(R.drawable.download_cloud_image);
                                // Marks the lecture as missing in DownloadManager's records so its
                                // status no longer reads as downloaded, then refreshes the saved
                                // count.
                                manager.getDownloadManager(DownloadManagerActivity.this).setFileMissing(videoName);
                                updateTheDownloadedVideoCount();
                            }
                        });
                PopUpButton button2 = new PopUpButton(activity, PopUpButton.ButtonStyle.TransparentRoundedEnabled, R.string.cancel,
                        PopUpButton.DISMISS_BUTTON_ACTION);
                // The group lists the cancel button before the delete button, which sets their
                // left-to-right order.
                PopUpButtonGroup group = new PopUpButtonGroup(activity, PopUpButtonGroup.ButtonOrientation.Horizontal,
                        button2, button1);

                PopUpController popUp = new PopUpController(activity, header, null, group, null);
                popUp.createPopUp(true);
            }
        };

        // Every receiver gets every "lectureDownload" broadcast and picks its row by the lecture
        // name in the intent, so with N rows a single broadcast is handled N times, each run
        // updating the same row.
        broadcast = new MyBroadcast(listenerForCancellDownload, listenerForDownloadVideo, listenerForDeleteVideo);
        broadcastList.add((MyBroadcast) broadcast);
        // Registered here during onCreate and again in onRestart; onStop unregisters every entry in broadcastList.
        activity.registerReceiver(broadcast, new IntentFilter("lectureDownload"));

        // Picks the row's starting state. If the file exists and its status is DOWNLOADED or
        // UNKNOWN, the button gets delete; if it exists and is DOWNLOADING, it gets cancel; if it
        // exists with any other status, no listener is set here. If the file is absent and
        // PENDING, it gets cancel; otherwise it gets download.
        ImageView cloudIcon = videoName_to_iconID.get(file_name);
        String status = DownloadManager.getFileStatus(file_name);
        String lectureName = allLectureNames.get(file_name);
        CircularProgressView circularProgressView = videoName_to_SpinnerID.get(file_name);
        if (mFileStorageManager.doesFileExist(file_name)) {
            // file exists on the device storage
            AppCompatButton buttonObject = videoName_to_buttonId.get(file_name);
            // Statuses are compared as the enum's string form, so getFileStatus has to return a
            // non-null string for these equals calls to work.
            if (status.equals(DownloadManager.Progress.DOWNLOADED.toString()) || status.equals(DownloadManager.Progress.UNKNOWN.toString())) {
                cloudIcon.setBackgroundResource(R.drawable.incorrectempty);
                buttonObject.setOnClickListener(listenerForDeleteVideo);
                cloudIcon.setVisibility(View.VISIBLE);
                circularProgressView.setVisibility(View.GONE);
                buttonObject.setContentDescription(lectureName + " is downloaded. Tap here to delete.");
            } else if (status.equals(DownloadManager.Progress.DOWNLOADING.toString())) {
                buttonObject.setOnClickListener(listenerForCancellDownload);
                cloudIcon.setVisibility(View.GONE);
                circularProgressView.setVisibility(View.VISIBLE);
                buttonObject.setContentDescription(lectureName + " is downloading. Tap here to cancel.");
            }
        } else if (status.equals(DownloadManager.Progress.PENDING.toString())) {
            // A queued lecture shows the spinner and allows cancelling even though no file exists
            // yet.
            b.setOnClickListener(listenerForCancellDownload);  // this will set the cancell button to the view.
            circularProgressView.setVisibility(View.VISIBLE);
            cloudIcon.setVisibility(View.GONE);
            b.setContentDescription(lectureName + " is  pending. Tap here to cancel.");
        } else {
            b.setOnClickListener(listenerForDownloadVideo);
            cloudIcon.setBackgroundResource(R.drawable.download_cloud_image);
            cloudIcon.setVisibility(View.VISIBLE);
            b.setContentDescription(lectureName + " is  not downloaded. Tap here to download.");
        }
    }

    /**
     * Public and taking a View, which matches the signature Android requires for a method named in
     * a layout onClick attribute.
     */
    public void onClickBack(View view) {
        this.finish();
    }

    private void updateTheDownloadedVideoCount() {
        // Recounts on every call, for example "3 out of 30 Downloaded" when 3 of 30 lectures are
        // saved; it runs at startup, after a successful delete and after each completed download.
        lectureCountTV.setText(manager.howManyLecturesSaved() + " out of " + manager.getAllLecturesNames().size() + " Downloaded");
    }


    private void setUpLists() {
        listHolder = findViewById(R.id.downloadableItems);
        lectureCountTV = findViewById(R.id.num_of_lectures_downloaded_label);
        downloadAllBtn = findViewById(R.id.downloadAllLectures);
        // The label follows the static flag, so leaving and re-entering the screen during a
        // download-all run still shows the cancel text.
        if (DownloadManager.isDownloadingAll) {
            downloadAllBtn.setText(R.string.download_manager_cancel_all_videos);
        } else {
            downloadAllBtn.setText(R.string.download_manager_download_all_videos);
        }

        videoName_to_buttonId = new HashMap<>();
        videoName_to_SpinnerID = new HashMap<>();
        videoName_to_iconID = new HashMap<>();
        buttonId_to_videoName = new HashMap<>();
        broadcastList = new ArrayList<>();
        drawables = new HashMap<>();

    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Re-registers every row receiver that onStop unregistered, so progress updates resume
        // when the screen returns to the foreground.
        for (BroadcastReceiver brReceiver : broadcastList) {
            activity.registerReceiver(brReceiver, new IntentFilter("lectureDownload"));
        }
    }

    @Override
    protected void onStop() {
        // Unregisters before the superclass call, so no receiver updates these views while the
        // screen is stopped.
        unregisterBroadcasts();
        super.onStop();
    }

    private void unregisterBroadcasts() {
        for (BroadcastReceiver brReceiver : broadcastList) {
            if (brReceiver != null) {
                // Android throws IllegalArgumentException for a receiver that is not registered;
                // it is caught here so the loop still unregisters the remaining receivers.
                try {
                    activity.unregisterReceiver(brReceiver);
                } catch (IllegalArgumentException e) {
                    Log.e("LS+", "tried to unregister the reciever which was not registered or was unregistered earlier");
                }
            }
        }
    }

    /**
     * Inner, non-static class, so it reads the outer activity's maps, manager and downloadAllBtn
     * directly.
     */
    class MyBroadcast extends BroadcastReceiver {

        View.OnClickListener listenerForCancellDownload;
        View.OnClickListener listenerForDownloadVideo;
        View.OnClickListener listenerForDeleteVideo;
        /**
         * These three are overwritten on every onReceive with the views of whichever lecture the
         * intent names.
         */
        ImageView image;
        AppCompatButton buttonOther;
        CircularProgressView progressView;

        public MyBroadcast(View.OnClickListener listenerForCancellDownload, View.OnClickListener listenerForDownloadVideo,
                           View.OnClickListener listenerForDeleteVideo) {
            this.listenerForCancellDownload = listenerForCancellDownload;
            this.listenerForDownloadVideo = listenerForDownloadVideo;
            this.listenerForDeleteVideo = listenerForDeleteVideo;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra gives null, every map lookup below then returns null, and the method
            // exits at the null check.
            String lectureName = intent.getStringExtra("lectureName");
            image = videoName_to_iconID.get(lectureName);
            buttonOther = videoName_to_buttonId.get(lectureName);
            progressView = videoName_to_SpinnerID.get(lectureName);
            // The cloud icon is hidden for every update, and only the failure and completion
            // branches show it again.
            if (image != null) {
                image.setVisibility(View.GONE);
            }

            int progress = intent.getIntExtra("progress", 0);
            if (progressView == null || buttonOther == null)
                return; // the below code will fail because we have not initialized them
            // -999 signals that there is no space left on the device
            if (progress == DOWNLOADING_CANCELLED || progress == DOWNLOADING_ERROR || progress == -999) {
                // All three failure codes reset the row to "not downloaded" with the download
                // listener, so the user can retry.
                progressView.setProgress(0);
                progressView.setVisibility(View.GONE);
                this.image.setVisibility(View.VISIBLE);
                this.image.setBackgroundResource(R.drawable.download_cloud_image);
                buttonOther.setOnClickListener(listenerForDownloadVideo);
                buttonOther.setContentDescription(allLectureNames.get(lectureName) + " is not downloaded. Tap here to download");
                // The toast is limited to the no-space case, and only the first such broadcast
                // shows it.
                if (progress == -999 && !mNoSpaceLeftToastShown) {
                    mNoSpaceLeftToastShown = true;
                    Toast.makeText(DownloadManagerActivity.this, R.string.no_space_left, Toast.LENGTH_LONG).show();
                }
                return;
            }

            // Any other value puts the row in its downloading state; for example, progress 42
            // shows 42 on the spinner and makes the button cancel.
            progressView.setVisibility(View.VISIBLE);
            buttonOther.setOnClickListener(listenerForCancellDownload);
            buttonOther.setContentDescription(allLectureNames.get(lectureName) + " is downloading. Tap here to cancel.");
            // A pending lecture has no progress yet, so the spinner shows 0 and not the -1 marker.
            if (progress == DOWNLOADING_PENDING) {
                progressView.setProgress(0);
            } else {
                progressView.setProgress(progress);
            }

            // At 100 the spinner has already been set to 100 above, and is now hidden in favour of
            // the downloaded icon and the delete listener.
            if (progress == DOWNLOADING_COMPLETE) {
                progressView.setVisibility(View.GONE);
                this.image.setBackgroundResource(R.drawable.incorrectempty);
                this.image.setVisibility(View.VISIBLE);
                updateTheDownloadedVideoCount();
                buttonOther.setOnClickListener(listenerForDeleteVideo);
                buttonOther.setContentDescription(allLectureNames.get(lectureName) + " is downloaded. Tap here to delete.");
                // The download-all button only reverts to "download all" once DownloadManager
                // reports that nothing is left in the queue, not after each completed file.
                if (manager.isQueueForDownloadEmpty()) {
                    downloadAllBtn.setText(R.string.download_manager_download_all_videos);
                    downloadAllBtn.setOnClickListener(downloadAll);
                }
            }
        }
    }
}
