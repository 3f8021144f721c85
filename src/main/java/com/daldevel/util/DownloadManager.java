/*
 * Keeps one app-wide queue of lesson-video downloads and runs them one at a time. The constructor
 * fills a lecture table from the video-name, lesson and menu/reading database queries, creating a
 * FileLecture per lecture name. A request arrives as a JSON reply through the handler from
 * getLaunchVideoHandler and goes to performDownload, which queues the video URL and lecture name
 * side by side and calls scheduleNewTask. That starts a DownloadVideoTask only while
 * downloadInProgress is false, and the task's progress handler rebroadcasts each code as a
 * "lectureDownload" intent and, on a final code, clears the flag and starts the next queued item.
 * The queues, flags and lecture table are static, so every instance shares them.
 */
package com.daldevel.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.widget.Toast;

import androidx.lifecycle.Lifecycle;

import com.daldevel.R;
import com.daldevel.testMaxAPI.API;
import com.daldevel.util.database.ActionActivityDbUtil;
import com.daldevel.util.database.DBUpdateUtil;
import com.daldevel.util.database.VideoNameDBUtil;
import com.daldevel.view.popup.PopUpController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadManager {

    //It is a unique instance of the DownloadManager object
    private static DownloadManager downloadManager;

    /**
     * Set to true by downloadAllVideos and back to false by cancelAllDownload.
     */
    public static boolean isDownloadingAll = false;

    //The FileStorageManager's instance that will manage all the files
    private static FileStorageManager mFileStorageManager;

    //States used to track the status of the queues and the downloading task
    public static boolean downloadInProgress;

    //The queue of all the tasks that are waiting to be downloaded
    private static Queue<FileLecture> queueForDownload;

    /**
     * Keyed by lecture (file) name; each FileLecture carries the status and the running task.
     * Methods such as cancelDownload, setFileMissing, getFileStatus and isFileComplete look names
     * up here without a null check, so the name must have been registered by initializeNames.
     */
    private static HashMap<String, FileLecture> lectures;

    /**
     * Two parallel queues: the entries at the same position in both belong to one download.
     * performDownload adds to both and scheduleNewTask polls both together, which keeps them in
     * step.
     */
    private static Queue<String> video_url_for_download_Queue,
            video_name_for_download_Queue;

    //This hash map is used to store all the video names and their respective lecture names
    //The key is the video name and the value is the lecture name(m4v)
    private static Map<String, String> m4vName_to_lecture;

    //The log messages will display this tag as well
    private static String TAG = DownloadManager.class.getSimpleName();

    private View.OnClickListener cancelAll;

    private static View.OnClickListener downloadAll;

    private static ArrayList<String> lectureNames;

    /**
     * A lecture starts UNKNOWN, becomes PENDING when performDownload queues it, DOWNLOADING when
     * its task starts, and DOWNLOADED only when progress 100 arrives; cancelling or any other
     * final code sets it back to UNKNOWN.
     */
    public enum Progress {
        PENDING,
        UNKNOWN,
        DOWNLOADING,
        DOWNLOADED,
    }

    /**
     * This method must be called before any other method of this class, since it will initialize all the queues and arraylists.
     * The only exception applies to the getDownloadManager method that initializes the singleton pattern
     *
     * @param appContext : the context is only used by the FileStorageManager
     */
    public DownloadManager(Context appContext) {

        // Only getDownloadManager stores the instance, so until it has been called, each
        // constructed DownloadManager rebuilds all of the shared static state.
        if (downloadManager == null) {

            queueForDownload = new LinkedList<>();

            lectureNames = new ArrayList<>();

            lectures = new HashMap<>();

            m4vName_to_lecture = new LinkedHashMap<>();

            //nothing is being downloaded yet
            downloadInProgress = false;

            //initialize all the queues and the names
            initializeQueues();
            // The maps must exist before this runs because it fills them; it reads the databases
            // through Utility.getApplicationContext rather than appContext.
            initializeNames();

            mFileStorageManager = new FileStorageManager(appContext);

        }
    }

    private void initializeQueues() {
        video_name_for_download_Queue = new LinkedList<>();
        video_url_for_download_Queue = new LinkedList<>();
    }


    /**
     * Checks only the name queue, which is enough because performDownload and scheduleNewTask
     * change both queues together.
     */
    public boolean isQueueForDownloadEmpty() {
        return video_name_for_download_Queue.isEmpty();
    }

    /**
     * The key is the lecture file name and the value is the display text with "Video" removed, as
     * put by initializeNames.
     */
    public Map<String, String> getLectureNames() {
        return m4vName_to_lecture;
    }

    /**
     * Get the manager responsible for downloading videos object
     *
     * @param appCtx : application context
     * @return the manager
     */
    public DownloadManager getDownloadManager(Context appCtx) {
        if (DownloadManager.downloadManager == null) {
            DownloadManager.downloadManager = new DownloadManager(appCtx);
        }
        return downloadManager;
    }


    /**
     * Starts a download only when the lecture is registered and still PENDING. Otherwise the
     * polled pair is dropped and the next one is tried; for example, a lecture whose status was
     * reset to UNKNOWN by a cancel while it waited is skipped.
     */
    private static void initializeDownloading(String convertedLaunchVideoString, final String lectureName) {
        final FileLecture currentLecture = lectures.get(lectureName);
        if (currentLecture != null && currentLecture.status == DownloadManager.Progress.PENDING) {
            final Intent data = new Intent("lectureDownload");
            // Receives the codes DownloadVideoTask puts in arg1 and rebroadcasts each with the
            // lecture name so screens can show progress.
            Handler launchHandler = new Handler() {

                public void handleMessage(Message msg) {

                    int progress = msg.arg1;
                    data.putExtra("progress", progress);
                    data.putExtra("lectureName", lectureName);
                    Context context = Utility.getApplicationContext();
                    if (context != null) {
                        context.sendBroadcast(data);
                    }

                    // Final codes from DownloadVideoTask: 100 finished, -100 task error, -2
                    // cancelled, -999 out of space. Only 100 marks the lecture DOWNLOADED. The
                    // flag must be cleared before scheduleNewTask, which refuses to start anything
                    // while it is true.
                    if (progress == -100 || progress == -2 || progress == 100 || progress == -999) {
                        DownloadManager.FileLecture currentLecture =
                                DownloadManager.lectures.get(lectureName);
                        currentLecture.status = (progress == 100) ? DownloadManager.Progress.DOWNLOADED : DownloadManager.Progress.UNKNOWN;
                        DownloadManager.downloadInProgress = false;
                        DownloadManager.scheduleNewTask();
                    }
                }
            };

            DownloadVideoTask downloadVideoTask = new DownloadVideoTask(launchHandler, mFileStorageManager);

            // The thread pool executor keeps this download from waiting behind AsyncTasks started
            // with execute(), such as the LaunchVideoTask runs. The URL is parameter 0 and the
            // lecture name, used as the file name, is parameter 1; executeOnExecutor runs
            // onPreExecute at once, so downloadInProgress is already true here.
            downloadVideoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    convertedLaunchVideoString, lectureName);
            currentLecture.status = DownloadManager.Progress.DOWNLOADING;

            // Kept so cancelDownload and cancelAllDownload can cancel the running task.
            currentLecture.downloadVideoTask = downloadVideoTask;
        } else {
            scheduleNewTask();
        }
    }

    /**
     * Starts the download task
     */
    public static void scheduleNewTask() {

        // With nothing queued there is nothing to start, whatever the flag says.
        if (video_name_for_download_Queue.isEmpty()) {
            Log.i("LS+" + TAG, "The download can't shedule a new download task " + downloadInProgress);
            return;
        }

        // The emptiness checks and the two polls happen under one lock on the URL queue so no
        // second caller can take the same pair.
        synchronized (video_url_for_download_Queue) {
            if (!video_url_for_download_Queue.isEmpty() &&
                    !video_name_for_download_Queue.isEmpty() &&
                    downloadInProgress == false) {
                // Polling both heads at once keeps each URL with its lecture name.
                initializeDownloading(video_url_for_download_Queue.poll(), video_name_for_download_Queue.poll());
            }
        }
    }

    private void initializeNames() {
        // Reads three sources in turn; a lecture name seen again overwrites the earlier display
        // text and replaces its FileLecture with a fresh UNKNOWN one. Rows with a null name or
        // display text are skipped. replaceAll removes every "Video", so "Lesson 3 Video" becomes
        // "Lesson 3 " with its trailing space kept.
        Cursor videoNames = VideoNameDBUtil.getAllVideoNames(Utility.getApplicationContext());
        while (videoNames.moveToNext()) {
            String lecture_name = videoNames.getString(videoNames.getColumnIndex("lesson_video"));
            String video_name = videoNames.getString(videoNames.getColumnIndex("menutext"));
            if (video_name != null) {
                video_name = video_name.replaceAll("Video", "");
            }
            if (lecture_name != null && video_name != null) {
                m4vName_to_lecture.put(lecture_name, video_name);
                DownloadManager.FileLecture newLecture =
                        new FileLecture(lecture_name);
                lectures.put(lecture_name, newLecture);
            }
        }
        videoNames.close();
        Cursor lessons = ActionActivityDbUtil.getAllLessonName(Utility.getApplicationContext());
        while (lessons.moveToNext()) {
            // This cursor is read by position: column 1 is the lecture name and column 0 the
            // display text.
            String lecture_name = lessons.getString(1);
            String video_name = lessons.getString(0);
            if (video_name != null) {
                video_name = video_name.replaceAll("Video", "");
            }
            if (lecture_name != null && video_name != null) {
                m4vName_to_lecture.put(lecture_name, video_name);
                DownloadManager.FileLecture newLecture =
                        new DownloadManager.FileLecture(lecture_name);
                lectures.put(lecture_name, newLecture);
            }
        }
        lessons.close();
        // In these pairs first is the display text and second the lecture name, so the map key
        // comes from second.
        ArrayList<Pair<String, String>> pairs = getExtraNames(Utility.getApplicationContext());
        for (Pair<String, String> nextPair : pairs) {
            if (nextPair.first != null && nextPair.second != null) {
                String lectureName = nextPair.second;
                m4vName_to_lecture.put(lectureName, nextPair.first);
                DownloadManager.FileLecture newLecture =
                        new DownloadManager.FileLecture(lectureName);
                lectures.put(lectureName, newLecture);
            }
        }
    }

    private ArrayList<Pair<String, String>> getExtraNames(Context context) {
        ArrayList<Pair<String, String>> result = new ArrayList<>();
        SQLiteDatabase db = DBUpdateUtil.getDBReader(context);
        // Joins one fixed menus row with one fixed reading row and uses only the first result row.
        // Here "Video" is stripped from setup_info, while the second query leaves both values as
        // read.
        Cursor c = db.rawQuery("SELECT A.menutext, B.setup_info FROM menus AS A, reading AS B WHERE A.id = ? and B.id = ?", new String[]{"80", "1600"});
        if (c != null && c.moveToNext()) {
            String menuText = c.getString(0);
            String lectureName = c.getString(1);
            if (lectureName != null) {
                lectureName = lectureName.replaceAll("Video", "");
            }
            // Members may be null; initializeNames drops such pairs.
            result.add(new Pair<>(menuText, lectureName));
        }
        if (c != null) {
            c.close();
        }
        c = db.rawQuery("SELECT A.menutext, B.setup_info FROM menus AS A, reading AS B WHERE A.id = ? and B.id = ?", new String[]{"82", "1602"});
        if (c != null && c.moveToNext()) {
            String menuText = c.getString(0);
            String lectureName = c.getString(1);
            result.add(new Pair<>(menuText, lectureName));
        }
        if (c != null) {
            c.close();
        }
        return result;
    }

    /**
     * The method will cancel the download of the specific file
     *
     * @param lecture_name : the name of the file whose download is cancelled
     */
    public void cancelDownload(final String lecture_name) {
        // Returns early when no task was ever stored, which includes lectures that are only
        // PENDING, since the task is stored when the download starts.
        if (lectures.get(lecture_name).downloadVideoTask == null) {
            Log.e("LS+" + TAG, "the downloadVideoTask is null");
            return;
        }
        // Read before setFileMissing overwrites the status with UNKNOWN. Cancelling a DOWNLOADED
        // lecture still deletes its file but does not reschedule, because no download slot is
        // freed.
        boolean wasDownloading = lectures.get(lecture_name).status == Progress.DOWNLOADING;
        lectures.get(lecture_name).downloadVideoTask.cancel(true);
        lectures.get(lecture_name).downloadVideoTask = null;

        setFileMissing(lecture_name);

        if (mFileStorageManager.deleteFileFromDevice(lecture_name)) {
            Log.i("LS+", lecture_name + " has been removed from the device");
        }

        // Only a running download held the single slot, so the queue is restarted once that slot
        // is free.
        if (wasDownloading) {
            downloadInProgress = false;
            scheduleNewTask();
        }
    }

    /**
     * initializeQueues replaces both queues with empty ones, so waiting pairs that have not
     * started are dropped. Every PENDING or DOWNLOADING lecture is set to UNKNOWN and gets a -2
     * broadcast so listeners reset it; only those with a stored task are also cancelled and have
     * their file deleted.
     */
    public void cancelAllDownload() {
        isDownloadingAll = false;
        initializeQueues();
        for (Map.Entry<String, FileLecture> entry : lectures.entrySet()) {
            FileLecture nextLecture = entry.getValue();
            String lectureName = entry.getKey();
            if (nextLecture != null && (nextLecture.status == Progress.PENDING || nextLecture.status == Progress.DOWNLOADING)) {
                DownloadVideoTask currentTask = nextLecture.downloadVideoTask;
                if (currentTask != null) {
                    currentTask.cancel(true);
                    setFileMissing(lectureName);
                    mFileStorageManager.deleteFileFromDevice(lectureName);
                }
                nextLecture.status = Progress.UNKNOWN;
                Intent intent = new Intent("lectureDownload");
                intent.putExtra("progress", -2);
                intent.putExtra("lectureName", lectureName);
                Utility.getApplicationContext().sendBroadcast(intent);
            }
        }
        downloadInProgress = false;
    }

    public Map<String, String> getAllLecturesNames() {
        return m4vName_to_lecture;
    }

    /**
     * Changes only the status and leaves the file on disk; the name must be registered.
     */
    public void setFileMissing(String fileName) {
        DownloadManager.FileLecture lectureToRemove =
                lectures.get(fileName);
        lectureToRemove.status =
                DownloadManager.Progress.UNKNOWN;
        Log.i("LS+", fileName + " has been set as MISSING");
    }

    /**
     * Counts map keys whose file exists on disk, whatever their status.
     */
    public int howManyLecturesSaved() {
        int lecturesSaved = 0;
        for (Map.Entry<String, String> entry : m4vName_to_lecture.entrySet()) {
            String nextLecture = entry.getKey();
            if (mFileStorageManager.doesFileExist(nextLecture)) {
                lecturesSaved += 1;
            }
        }
        return lecturesSaved;
    }

    /**
     * Returns "" for a null or empty name, otherwise the enum constant name, for example
     * "PENDING".
     */
    public static String getFileStatus(String fileName) {
        if (fileName == null || fileName.isEmpty()) {
            return "";
        }
        return (lectures.get(fileName).status == null) ? "" : lectures.get(fileName).status.toString();
    }

    /**
     * DownloadVideoTask calls this with the lecture name and the response content length, which is
     * -1 when the server sends none.
     */
    public static void setTotalFileSize(String fileName, int fileSize) {
        if (fileName != null) {
            if (fileSize == 0) {
                return;
            }
            FileLecture currentLecture = lectures.get(fileName);
            //If the video name was already registered, it will have an object associated with it
            if (currentLecture.status == Progress.PENDING) {
            }
        }

    }


    /**
     * Decided by the status alone, not by FileLecture.progress or by whether the file exists.
     */
    public static boolean isFileComplete(String fileName) {
        if (fileName == null) {
            return false;
        }
        FileLecture currentLecture = lectures.get(fileName);
        return (currentLecture.status != null && currentLecture.status == Progress.DOWNLOADED);
    }

    /**
     * Expects JSON with "success" and then either "video_url" or "reason"; any parse failure logs
     * and returns without queuing anything.
     */
    public static void performDownload(String in, String lecture, Activity activity, Lifecycle lifecycle) {
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(in);
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e("LS+" + TAG, "Failed to convert the string into the JSON");
            return;
        }
        Boolean success = false;
        try {
            success = jsonObject.getBoolean("success");
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e("LS+" + TAG, "Failed to identify whenever the result was success or failure");
            return;
        }
        if (success) {
            String video_url = null;
            try {
                video_url = jsonObject.getString("video_url");
            } catch (JSONException e) {
                Log.e("LS+" + TAG, "Failed to extract the video url");
                e.printStackTrace();
                return;
            }
            if (video_url != null && lecture != null) {
                // A URL already waiting in the queue is ignored; otherwise the URL and lecture
                // name are appended together.
                if (!video_url_for_download_Queue.contains(video_url) &&
                        video_url_for_download_Queue.add(video_url) &&
                        video_name_for_download_Queue.add(lecture)) {

                    DownloadManager.FileLecture currentLecture =
                            lectures.get(lecture);
                    // An unregistered lecture stops here with its pair left in the queues;
                    // initializeDownloading later drops that pair because its lookup is null.
                    if (currentLecture == null) {
                        return;
                    }
                    currentLecture.status = DownloadManager.Progress.PENDING;


                    //We are going to launch the task manually
                    DownloadManager.scheduleNewTask();


                    Log.i("LS+" + TAG, "A new download request has been added to the schedule");
                }
            }
        } else {
            String reason = null;
            try {
                reason = jsonObject.getString("reason");
            } catch (JSONException e) {
                Log.e("LS+" + TAG, "Failed to extract the reason");
                e.printStackTrace();
                return;
            }

            if (reason != null) {
                // Only this exact reason shows the network popup. Any other reason closes the
                // activity and opens the store, except when the activity's simple class name is
                // DownloadManagerActivity.
                if (reason.equals("No internet connection")) {
                    new PopUpController(lifecycle, activity, R.drawable.popup_caution, R.string.error, API.ErrorType.network.getErrorDescription(), R.string.dismiss);
                } else {
                    if (!activity.getClass().getSimpleName().equals("DownloadManagerActivity")) {
                        activity.finish();
                        Utility.loadTheStore(activity);
                    }
                }
            }
        }
    }

    /**
     * An inner class, so each instance belongs to a DownloadManager; the outer class reads and
     * writes status and downloadVideoTask directly. progress is separate from status and changes
     * only through updateProgress.
     */
    public class FileLecture {

        private String name;

        private int progress = 0;

        private DownloadVideoTask downloadVideoTask;

        private DownloadManager.Progress status = DownloadManager.Progress.UNKNOWN;


        public FileLecture(String name) {
            this.name = name;
        }

        public boolean doesFileExist() {
            return mFileStorageManager.doesFileExist(this.name);
        }


        public void updateProgress(int progress) {
            this.progress = progress;
        }

        public boolean isFileComplete() {
            return this.progress == 100;
        }

        /**
         * valueOf needs an exact constant name: "PENDING" works, while "pending" throws
         * IllegalArgumentException.
         */
        public void changeTheStatus(String satus) {
            this.status = DownloadManager.Progress.valueOf(satus);
        }

        public void setHandler(Handler handler) {


        }

    }


    /**
     * msg.obj must be a JSONObject holding "lesson_name" and "response", a JSON string with at
     * least "success". On success the same string is parsed again by performDownload, and a -1
     * broadcast tells listeners the lecture was queued. On failure a -2 broadcast and a toast of
     * the reason, which is null if absent, are sent, and the queue is advanced.
     */
    public static Handler getLaunchVideoHandler(final Lifecycle lifecycle, final Activity activity) {
        return new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                JSONObject jsonObject = (JSONObject) msg.obj;
                String response;
                String lessonName;
                JSONObject resultObject;
                try {
                    response = jsonObject.getString("response");
                    resultObject = new JSONObject(response);
                    lessonName = jsonObject.getString("lesson_name");
                } catch (JSONException e) {
                    Log.e("LS+" + TAG, "error while extracting the lesson name or the response from the json");
                    e.printStackTrace();
                    return;
                }
                boolean success;
                try {
                    success = resultObject.getBoolean("success");
                } catch (JSONException e) {
                    Log.e("LS+" + TAG, "error while extracting success value from the json");
                    e.printStackTrace();
                    return;
                }
                // Restores Utility's application context from the activity when it is unset, so
                // the broadcasts below and those from download progress handlers have a context to
                // use.
                if (Utility.getApplicationContext() == null) {
                    if (activity.getApplicationContext() != null) {
                        Utility.setApplicationContext(activity.getApplicationContext());
                    }
                }
                if (success) {
                    try {
                        response = jsonObject.getString("response");
                        if (response != null || !response.isEmpty()) {
                            DownloadManager.performDownload(response, lessonName, activity, lifecycle);
                            Intent intent = new Intent("lectureDownload");
                            intent.putExtra("progress", -1);
                            intent.putExtra("lectureName", lessonName);
                            Context context = Utility.getApplicationContext();
                            if (context != null) {
                                context.sendBroadcast(intent);
                            }
                        }
                    } catch (JSONException e) {
                        Log.e("LS+" + TAG, "error while extracting respponse Sring from the json");
                        e.printStackTrace();
                    }
                } else {
                    String reason = null;
                    try {
                        reason = resultObject.getString("reason");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    Intent intent = new Intent("lectureDownload");
                    intent.putExtra("progress", -2);
                    intent.putExtra("lectureName", lessonName);
                    Context context = Utility.getApplicationContext();
                    if (context != null) {
                        context.sendBroadcast(intent);
                    }
                    Toast.makeText(activity, reason, Toast.LENGTH_SHORT).show();
                    DownloadManager.scheduleNewTask();
                }
            }
        };
    }

    /**
     * Sends one LaunchVideoTask per registered lecture whose file is not on disk; their replies
     * come back through getLaunchVideoHandler and are queued one by one by performDownload.
     */
    public void downloadAllVideos(Lifecycle lifecycle, Activity activity) {
        isDownloadingAll = true;
        for (Map.Entry<String, String> entry : m4vName_to_lecture.entrySet()) {
            String mp4name = entry.getKey();
            String m4vName = entry.getKey();
            if (!mFileStorageManager.doesFileExist(mp4name)) {
                LaunchVideoTask launchVideoTask = new LaunchVideoTask(activity, m4vName, getLaunchVideoHandler(lifecycle, activity));
                launchVideoTask.execute();
            }
        }
        // The LaunchVideoTask replies arrive later, so this call only starts items that were
        // queued earlier; the new ones start from performDownload.
        if (!downloadInProgress) {
            scheduleNewTask();
        }
    }
}
