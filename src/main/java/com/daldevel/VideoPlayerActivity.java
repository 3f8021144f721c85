/*
 * Shows a video's title, description and a table of contents read from the local database, and
 * starts playback in VideoViewActivity. onCreate reads the intent extras, loads the message-board
 * badge through the API and, except for explanation videos, calls fetchVideoDetails to build one
 * clickable row per chapter. The play button, the preview label and every row share btnLstnr,
 * which sets startingTimePoint and calls launchVideo. If the video is stored on the device,
 * launchVideo starts the player directly. Otherwise LaunchVideoTask reports back through a Handler
 * to onPostExecute, which either extracts a streaming URL or reacts to the failure reason.
 */
package com.daldevel;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatTextView;

import com.google.gson.internal.LinkedTreeMap;
import com.daldevel.testMaxAPI.API;
import com.daldevel.testMaxAPI.APIRequest;
import com.daldevel.testMaxAPI.APIResult;
import com.daldevel.testMaxAPI.ProcessAPIResponse;
import com.daldevel.util.CommonUtils;
import com.daldevel.util.FileStorageManager;
import com.daldevel.util.LaunchVideoTask;
import com.daldevel.util.Utility;
import com.daldevel.util.database.VideoNameDBUtil;
import com.daldevel.view.popup.PopUpController;

import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoPlayerActivity extends BaseActivity {
    private static final String TAG = "VideoPlayerActivity";
    public static final String STARTING_POINT = "startPoint";
    public static final String VIDEO_TITLE_EXPLANATION = "Video Explanation";
    /*extra key for the title of the video*/
    public static final String VIDEO_TITLE = "VIDEO_TITLE";
    public static final String REASON = "reason";
    public static final String ORIGIN_ACTIVITY = "origin_activity";
    public static final String VIDEO_URL = "video_url";
    public static final String VIDEO_LENGTH = "video_length";
    public static final String VIDEO_NAME = "VIDEO_NAME";
    public static final String VIDEO_CAT_ID = "VIDEO_CAT_ID";
    /**
     * Start offset in milliseconds, sent as STARTING_POINT. It is reset to 0 in onCreate and by
     * play or preview, and set from a chapter time when a row is clicked.
     */
    private static int startingTimePoint;
    /**
     * Parallel to times: index i of both lists describes table-of-contents row i, and that row's
     * view id is also i.
     */
    private static ArrayList<String> titles;
    /**
     * Chapter start times as strings of whole seconds, taken from the database "time" column.
     */
    private static ArrayList<String> times;
    private static String videoDescription;
    /**
     * Video length in seconds as a string; stays null when no description row exists for the
     * video.
     */
    private static String videoLength;
    private String messageError;
    private String video_url;
    private String origin_activity;
    private Activity activity;
    private AppCompatTextView videoTititleHeader;
    private AppCompatTextView videoTitleTV;
    private AppCompatTextView videoDescriptionTV;
    private LinearLayout list;
    private String videoTitle;
    private String serverVideoName;
    private RelativeLayout videoTOCHeader;
    /**
     * Video length in milliseconds (seconds × 1000). It stays 0 when no description row was found.
     */
    private int videoLengthInt;
    private View back;
    private View playerAndDescriptionDivider;
    View.OnClickListener btnLstnr;
    private String mCatID;
    private int mSubcategoryID;
    private ImageView messageBoard;
    private ImageView playButton;
    private ImageView previewButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        /*Getting rid of the title bar:*/
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);
        // The lists are static, so they are recreated here to keep entries from an earlier
        // instance out of this screen's rows.
        titles = new ArrayList<String>();
        times = new ArrayList<String>();
        // initialise activity
        activity = this;
        startingTimePoint = 0;
        Bundle b = getIntent().getExtras();
        serverVideoName = null;
        videoTitle = null;
        origin_activity = null;
        mCatID = null;
        if (b != null) {
            videoTitle = b.getString(VIDEO_TITLE);
            serverVideoName = b.getString(VIDEO_NAME);
            origin_activity = b.getString(ORIGIN_ACTIVITY, "default");
            mCatID = b.getString(VIDEO_CAT_ID, null);
            // -1 means no subcategory; startVideoActivity forwards this value only when it differs
            // from -1.
            mSubcategoryID = b.getInt("KEY_SUBCATEGORY_MENU_ID", -1);
        }


        // Coming from this origin, the video is launched immediately and this screen is closed.
        if ((origin_activity.equals("MultiChcActvty"))) {
            launchVideo();
            finish();
        }

        messageBoard = findViewById(R.id.message_board);
        back = findViewById(R.id.back);
        // The badge request is made only when both the title and the category id are present.
        if (!TextUtils.isEmpty(videoTitle) && !TextUtils.isEmpty(mCatID)) {
            loadMessageBoard(videoTitle, mCatID);
        }

        messageBoard.setOnClickListener(bMain -> MessageBoardActivity.startActivity(this, mCatID, "11", mCatID));

        back.setOnClickListener(v -> finish());

        videoDescriptionTV = findViewById(R.id.videoDescription);
        playerAndDescriptionDivider = findViewById(R.id.videoScreenSecondBar);

        videoTitleTV = findViewById(R.id.videoTitle);
        //Custom Controller Items references
        playButton = findViewById(R.id.videoPlayerImage);
        previewButton = findViewById(R.id.videoPreviewLabel);
        videoTOCHeader = findViewById(R.id.videoTableOfContentsHeader);
        videoTititleHeader = findViewById(R.id.mcq_title);
        list = findViewById(R.id.listView);

        // button pressed either play line in the title or from the list of table of contents
        btnLstnr = v -> {
            //If a table of contents entry was pressed, start from its time point
            if (v.getId() != R.id.videoPreviewLabel && v.getId() != R.id.videoPlayerImage) {
                // Row ids equal their index in times, so the id maps back to that chapter's start
                // second. For example, "90" gives 90 × 1000 + 1 = 90001 ms.
                int timeStamp = Integer.parseInt(times.get(v.getId()));
                startingTimePoint = timeStamp * 1000 + 1;

            } else {
                startingTimePoint = 0;
            }
            Log.i("LS+", "clicked " + v.getId());
            launchVideo();
        };

        // Explanation videos skip the database lookup. The header shows the fixed label, and the
        // title is derived from the server file name.
        if (!videoTitle.equals(VIDEO_TITLE_EXPLANATION)) {
            fetchVideoDetails();
        } else {
            videoTititleHeader.setText(VIDEO_TITLE_EXPLANATION);
            videoTitleTV.setText(formatTitle(serverVideoName));
        }

        playButton.setOnClickListener(btnLstnr);
        previewButton.setOnClickListener(btnLstnr);

        Utility.setApplicationContext(getApplicationContext());
    }

    /**
     * Requests MessageBoardStatus and reads the "reading" map from the result. The entry keyed by
     * questionId (callers pass mCatID) holds an unread count, which selects the badge icon.
     */
    private void loadMessageBoard(String category, String questionId) {
        APIRequest req = new APIRequest(getApplicationContext(), API.Action.MessageBoardStatus);
        API.getManager().process(getApplicationContext(), req, new ProcessAPIResponse() {
            @Override
            public void onSuccess(APIResult result) {
                try {
                    LinkedTreeMap res = result.decodeResult(LinkedTreeMap.class);
                    LinkedTreeMap data = (LinkedTreeMap) res.get("reading");
                    // Gson decodes JSON numbers inside a LinkedTreeMap as Double, hence the cast
                    // before intValue().
                    Double count = (Double) data.get(questionId);
                    messageBoard.setImageResource(CommonUtils.getIconCountMessageBoard(count.intValue()));
                } catch (API.TestMaxException e) {
                    // Every failure ends in the empty onError, so the badge keeps its layout
                    // default.
                    this.onError(e.getErrorType());
                } catch (Exception e) {
                    this.onError(API.ErrorType.genericError);
                }
            }

            @Override
            public void onError(API.ErrorType errorType) {

            }
        });
    }


    /**
     * Get the title of the video out of the name given by the server
     *
     * @return the title of the video
     */
    private CharSequence formatTitle(String videoName) {
        // Example: "Intro_to_Algebra.mp4" becomes "Intro to Algebra". With no dot, or a dot at
        // index 0, the whole string is returned unchanged.
        String videoTitle = videoName.replaceAll("_", " ");
        int indexOfFirstDot = videoTitle.indexOf('.');

        if (indexOfFirstDot < 1) {
            return videoTitle;
        } else {
            return videoTitle.substring(0, indexOfFirstDot);
        }
    }

    private void launchVideo() {
        Log.i("LS+VideoPlayerActivity", "video launches");
        // Receives the JSONObject that LaunchVideoTask places in msg.obj. The no-argument Handler
        // is bound to the looper of the thread that creates it, so onPostExecute runs there.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                JSONObject response = (JSONObject) msg.obj;
                onPostExecute(response);
            }
        };

        FileStorageManager filesManager = new FileStorageManager(getApplicationContext());

        // For a stored file, the file name itself is passed as the URL. VideoViewActivity finds
        // the local path again from VIDEO_NAME.
        if (filesManager.doesFileExist(serverVideoName)) {
            startVideoActivity(serverVideoName);
        } else {
            new LaunchVideoTask(activity, serverVideoName, handler).execute();
        }
    }

    /**
     * handles the json response of the video launch task
     *
     * @param response, the json response of the video launch task
     */
    private void onPostExecute(JSONObject response) {
        boolean success;
        JSONObject newresult;

        try {
            // The task's result wraps the real payload as a JSON string under "response", so it is
            // parsed a second time. Each extraction failure below only logs and returns, with no
            // message to the user.
            newresult = new JSONObject(response.getString("response"));
        } catch (JSONException e) {
            Log.e("LS+VideoPlayerActivity", "error while extracting the lesson name or the response from the json");
            e.printStackTrace();
            return;
        }

        try {
            success = newresult.getBoolean("success");
        } catch (JSONException e) {
            Log.e("LS+VideoPlayerActivity", "error while extracting success value from the json");
            e.printStackTrace();
            return;
        }

        if (success) {
            /*then we can start the VideoViewActivity and send the information about the video to the activity*/

            try {
                video_url = newresult.getString(VIDEO_URL);
            } catch (JSONException e) {
                Log.e("LS+VideoPlayerActivity", "Failed to extract the video url");
                e.printStackTrace();
                return;
            }
            if (video_url != null) {
                startVideoActivity(video_url);
            }
        } else {
            try {
                messageError = newresult.getString(REASON);
            } catch (JSONException e) {
                Log.e("LS+VideoPlayerActivity", "Failed to extract the reason");
                e.printStackTrace();
                return;
            }
            if (messageError != null) {
                // Only this exact reason string shows the network-error popup, and the screen
                // stays open.
                if (messageError.equals("No internet connection")) {
                    new PopUpController(this.getLifecycle(),activity, R.drawable.popup_caution,R.string.error, API.ErrorType.network.getErrorDescription(), R.string.dismiss);

                } else {
                    // any other reason: close this screen and load the store.
                    finish();
                    Utility.loadTheStore(activity);
                }
            }
        }
    }

    /**
     * @param video_url, the uri of the video to play in the VideoViewActivity
     */
    private void startVideoActivity(String video_url) {
        Intent newIntent = new Intent(VideoPlayerActivity.this, VideoViewActivity.class);

        newIntent.putExtra(STARTING_POINT, startingTimePoint);
        newIntent.putExtra(VIDEO_URL, video_url);
        newIntent.putExtra(VIDEO_NAME, serverVideoName);
        // Widened to long because VideoViewActivity reads this extra with getLongExtra. An int
        // extra would be returned there as the default 0.
        newIntent.putExtra(VIDEO_LENGTH, (long) videoLengthInt);
        newIntent.putExtra(VIDEO_TITLE, videoTitle);
        if (origin_activity.equals("ActionActivity")) {
            // Converted to int for VideoViewActivity's getIntExtra. That screen enables lecture
            // logging only when both this extra and the subcategory extra are present. mCatID must
            // be numeric here, or parseInt throws NumberFormatException.
            newIntent.putExtra(VIDEO_CAT_ID, Integer.parseInt(mCatID));
            if(mSubcategoryID != -1) {
                newIntent.putExtra("KEY_SUBCATEGORY_MENU_ID", mSubcategoryID);
            }
        }
        startActivity(newIntent);
    }

    /**
     * Fetches video details from the DB
     */
    private void fetchVideoDetails() {
        // Both database queries and the view updates run on the UI thread. Called from onCreate,
        // the block executes immediately.
        runOnUiThread(() -> {
            videoDescription = null;
            videoLength = null;
            Cursor c = VideoNameDBUtil.getTableOfContent(getApplicationContext(), serverVideoName);
            // Chapters are appended in cursor order, and that order fixes each row's index and
            // view id.
            if (c.moveToFirst()) {
                do {
                    @SuppressLint("Range") String ptitle = c.getString(c.getColumnIndex("title"));
                    @SuppressLint("Range") String ptime = c.getString(c.getColumnIndex("time"));

                    titles.add(ptitle);
                    times.add(ptime);

                } while (c.moveToNext());
            }
            c.close();

            Cursor c2 = VideoNameDBUtil.getVideoDescription(getApplicationContext(), serverVideoName);
            // Only the first matching description row is read. For example, a length of "300"
            // gives videoLengthInt = 300000 ms.
            if (c2.moveToFirst()) {
                @SuppressLint("Range") String videoDesc = c2.getString(c2.getColumnIndex("description"));
                videoDescription = videoDesc;

                @SuppressLint("Range") String videoLen = c2.getString(c2.getColumnIndex("length"));
                videoLength = videoLen;

                int numToInt = Integer.parseInt(videoLength);
                videoLengthInt = numToInt * 1000;
            }
            c2.close();
            //adding the video title header
            list.setVisibility(View.VISIBLE);
            videoTOCHeader.setVisibility(View.VISIBLE);

            //if the description is empty, hide the view and divider
            if (videoDescription != null && !videoDescription.isEmpty()) {
                videoDescriptionTV.setText(videoDescription);
            } else {
                videoDescriptionTV.setVisibility(View.GONE);
                playerAndDescriptionDivider.setVisibility(View.GONE);
            }
            videoTitleTV.setText(videoTitle);

            String[] _titles = new String[titles.size()];
            int length = times.size();
            String[] _times = new String[length];
            String[] array = titles.toArray(_titles);
            // With no chapters, the table-of-contents header is hidden, and the loops below add no
            // rows.
            if (length == 0) {
                videoTOCHeader.setVisibility(View.GONE);
            }

            // Each chapter's duration is the next chapter's start minus its own start. The last
            // chapter uses the video length minus its start, for example 300 − 240 = 60 s. When
            // the length is unknown, the last slot in _times stays null.
            for (int i = 0; i < length; i++) {
                int duration;
                int startDuration = Integer.parseInt(times.get(i));
                if (i < length - 1) {
                    Integer tmpInteger = new Integer(times.get(i + 1));
                    duration = tmpInteger - startDuration;
                } else if (videoLength != null) {
                    int newInt = Integer.parseInt(videoLength);
                    duration = newInt - startDuration;
                } else {
                    continue;
                }
                // Formats seconds as mm:ss, so 125 gives "02:05". Minutes are not wrapped into
                // hours, so 3725 gives "62:05".
                _times[i] = String.format(Locale.getDefault(), "%02d:%02d", TimeUnit.SECONDS.toMinutes(duration),
                        TimeUnit.SECONDS.toSeconds(duration)
                                - TimeUnit.MINUTES.toSeconds(TimeUnit.SECONDS.toMinutes(duration)));
            }

            for (int i = 0; i < array.length; i++) {

                LayoutInflater inflater = getLayoutInflater();
                // One row is inflated per chapter title and added to the list.
                View item = inflater.inflate(R.layout.activity_video_player_list_item,
                        null);
                // The id is the chapter index that btnLstnr uses to look up the start time in
                // times.
                item.setId(i);
                AppCompatTextView subtitle = item.findViewById(R.id.subtitle);
                subtitle.setText(array[i]);
                AppCompatTextView sublength = item.findViewById(R.id.subLength);

                item.setOnClickListener(this.btnLstnr);
                sublength.setText(_times[i]);
                list.addView(item);
            }
        });
    }


}
