/*
 * Shows one subcategory as a stack of six fixed card views, one per section row loaded from the
 * local database. In exam mode a synthetic "Full Exam" row is placed first. setupHeader runs once
 * from onCreate and reads the subcategory from the intent. Each onResume reloads the rows into
 * dataModel, rebuilds the cards through setupCards and setDataForCard, and reopens the card that
 * was last open. Start buttons route by section type to the flash card, video, quiz or article
 * screens, first checking store access and, for exams, downloading the package. Download buttons
 * share the MyBroadcast receiver and the static sMediaDetailsMap, which maps category ids to media
 * file names so progress broadcasts can update the matching card.
 */
package com.daldevel;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;

import com.google.gson.Gson;
import com.daldevel.analytics.IntercomAnalytics;
import com.daldevel.components.CircularProgressView;
import com.daldevel.section_course_flow.model.SubCategory;
import com.daldevel.section_course_flow.view.MainActivity;
import com.daldevel.section_lecture.view.DisplayArticleActivity;
import com.daldevel.section_lecture.view.DisplayArticleActivityLsatMax;
import com.daldevel.section_mcq_lsac.activities.McqLsacActivity;
import com.daldevel.testMaxAPI.API;
import com.daldevel.util.APILogManager;
import com.daldevel.util.Constants;
import com.daldevel.util.ContentDownloadManager;
import com.daldevel.util.DownloadManager;
import com.daldevel.util.FileStorageManager;
import com.daldevel.util.LaunchVideoTask;
import com.daldevel.util.ProgressUtility;
import com.daldevel.util.RatingsManager;
import com.daldevel.util.Utility;
import com.daldevel.util.database.ActionActivityDbUtil;
import com.daldevel.util.database.CategoriesDbUtil;
import com.daldevel.util.database.DiagReviewActivityDbUtil;
import com.daldevel.util.database.PurchasesDBUtil;
import com.daldevel.util.database.StoreDBUtil;
import com.daldevel.util.database.VideoNameDBUtil;
import com.daldevel.view.CustomDownloadView;
import com.daldevel.view.bottomSheetPopUp.BottomSheetPopUp;
import com.daldevel.view.bottomSheetPopUp.BottomSheetPopUpButton;
import com.daldevel.view.popup.PopUpController;
import com.daldevel.view.popup.views.PopUpButton;
import com.daldevel.view.popup.views.PopUpButtonGroup;
import com.daldevel.view.popup.views.PopUpHeader;

import io.intercom.android.sdk.Intercom;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ActionActivity extends BaseActivity {

    public static final String TAG = "ActionActivity";

    /**
     * Intent extra key holding the subcategory as a JSON string; setupHeader parses it with Gson
     * into mSubCategory.
     */
    public static final String EXTRA_SUBCATEGORY = "EXTRA_SUBCATEGORY";
    /**
     * Optional intent extra key. Its value is passed to the database query in onResume. Under
     * Utility.isBarMax(), a value of "Multiple Choice" also adds EXTRA_TEST_MODE to the quiz
     * intent.
     */
    public static final String EXTRA_FILTER = "EXTRA_FILTER";
    public static final String KEY_SUBCATEGORY_MENU_ID = "KEY_SUBCATEGORY_MENU_ID";
    public static final String KEY_SUBCATEGORY_TITLE = "KEY_SUBCATEGORY_TITLE";
    /**
     * Key of each dataModel row that holds the finished count. setDataForCard and
     * getCurrentCardProgress unbox it as int, and the synthetic exam row sets it to 0.
     */
    public static final String FINISHED_QUESTIONS = "FINISHED_QUESTIONS";
    /**
     * Section type given to the synthetic first row in exam mode. setDataForCard gives that card
     * an exam-review button instead of a download button, and openMultipleChoiceActivity picks the
     * exam request code by it.
     */
    public static final String TYPE_FULL_EXAM = "TYPE_FULL_EXAM";

    /**
     * Category ids treated as lectures whatever their stored section_type. They get the lecture
     * icon and a download button, and their start button opens the article screen rather than the
     * quiz.
     */
    public static final ArrayList<Integer> LSAT_LECTURE_IDS =
            new ArrayList<>(Arrays.asList(1200, 1201, 1202, 1251, 1600, 1602, 1681, 1680, 2782));

    /**
     * Subset of the lecture ids that shows the writing icon and a "Completed" / "Not completed"
     * subheading instead of minutes.
     */
    public static final ArrayList<Integer> LSAT_LECTURE_NO_AUDIO_IDS =
            new ArrayList<>(Arrays.asList(1201, 1202, 2782));

    /**
     * setDataForCard forces these two ids to the section type "Lecture", ignoring the stored
     * section_type.
     */
    public static final int CAT_CASE_AGAINST__INCLASS_COURSES = 1680;
    public static final int CAT_HOW_TO_CREATE_A_STUDY_SCHEDULE = 1681;
    /**
     * Request codes for McqLsacActivity. An exam result only sets openReviewRightAfterExam, while
     * a study result can open MCQReviewActivity at once; see onActivityResult.
     */
    private static final int REQUEST_CODE_MCQLSAC_EXAM_MODE = 1;
    private static final int REQUEST_CODE_MCQLSAC_STUDY_MODE = 2;

    /**
     * Static map from category id to media details, filled by setDataForCard for cards that can
     * download. Being static, it survives this activity and keeps entries from earlier
     * subcategories. MyBroadcast, launchDisplayArticleActivity and onPostExecute all read it.
     */
    private static HashMap<Integer, MediaDetails> sMediaDetailsMap = new HashMap<>();
    /**
     * Six fixed card views and their expandable bodies. initCards looks them up again on every
     * rebuild, and only the first noOfCards are filled and shown.
     */
    View card6, card5, card4, card3, card2, card1, card6Body, card5Body, card4Body, card3Body, card2Body, card1Body;
    ImageView im6, im5, im4, im3, im2, im1;
    CircularProgressView cardProgress1, cardProgress2, cardProgress3, cardProgress4, cardProgress5, cardProgress6;
    AppCompatButton examReviewButton;

    ProgressBar loading;
    CircularProgressView mainProgressCircle;
    FileStorageManager mFileStorageManager;

    /**
     * Sum of the per-card percentages that setDataForCard adds. setupCards resets it first, then
     * divides it into the header average.
     */
    int total_progress = 0;
    /**
     * Cleared after the first setupCardBodyHeight call. The icon size is read back from its own
     * layout params, so applying the enlargement again on a later rebuild would make it grow each
     * time.
     */
    boolean resize = true;
    int noOfCards = 6;
    /**
     * Measured heights of card 1's body and head, copied to every card by the layout listeners in
     * setupCards.
     */
    int cardBodyHeight = 0;
    int cardHeadHeight = 0;
    /**
     * 1-based index of the expanded card. lastOpenCard keeps its value across the rebuild in
     * onResume, which resets currentOpenCard to 1, so the same card can be reopened.
     */
    int currentOpenCard = 1;
    int lastOpenCard = 1;
    /**
     * Id used for database queries and saved progress. In exam mode it becomes -9999 when the
     * subcategory title does not start with "Diagnostic".
     */
    int mSubCategoryId;
    String mFilter;
    String mSubCategoryName;
    /**
     * True only for a subcategory in the "Diagnostics" section when Utility.isLsatMax() holds. It
     * adds the synthetic Full Exam row, hides the card progress circles and changes the progress
     * divisor and titles.
     */
    boolean isExam = false;
    /**
     * Buttons disable themselves on tap to block double launches. reEnableButtons turns them back
     * on in onResume or when a launch stops early.
     */
    View mStartButtonClicked, mReviewButtonClicked;
    /**
     * One receiver shared by every download card. Each setDataForCard call for such a card adds a
     * helper keyed by category id.
     */
    MyBroadcast broadcast = new MyBroadcast();
    SubCategory mSubCategory;
    /**
     * Section rows, one per card, each with the keys id, name, section_type, total_questions and
     * FINISHED_QUESTIONS. The field stays null until the first onResume load, and onResume checks
     * for null to tell the first display from a return.
     */
    List<HashMap<String, Object>> dataModel = null;
    /**
     * Session rows found by showReviewExamTask, passed on to NewDiagReviewActivity.
     */
    List<HashMap<String, Object>> sessionData = null;
    /**
     * Section ids of the flex exam, filled by showReviewExamTask under Utility.isLsatMax() and
     * passed to the review screen.
     */
    HashSet<Integer> flexExamSectionIds = new HashSet<>();
    private Activity activity;
    /**
     * Set from the exam activity's OPEN_REVIEW result. showReviewExamTask clears it once sessions
     * are found and then opens the review with didJustCompleteExam true.
     */
    private boolean openReviewRightAfterExam = false;
    // Variable which indicates whether the user has access to the subcategory
    private boolean hasAccessToSubCategory = true;
    /**
     * Article-screen intent, built in launchDisplayArticleActivity and started from there or, once
     * a video URL arrives, from onPostExecute.
     */
    public Intent intentDAA;
    /**
     * Evaluated once, when the class is loaded.
     */
    private static final boolean isLSATOrExams = Utility.isLsatMax();
    /**
     * Only the header is built here. The cards are built in onResume, because their data is
     * reloaded every time the screen comes back.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_action);
        mFileStorageManager = new FileStorageManager(getApplicationContext());
        activity = this;
        setupHeader();
    }

    /**
     * Unregisters the shared receiver before leaving. unregisterReceiver throws
     * IllegalArgumentException when the receiver was never registered, for example when no
     * download card was shown, so that exception is caught and the back press still completes.
     */
    @Override
    public void onBackPressed() {

        try{
            if(broadcast!=null) {
                activity.unregisterReceiver(broadcast);
            }

            activity.finish();
        }
        catch(IllegalArgumentException e) {
            e.printStackTrace();
        }

        super.onBackPressed();

    }

    /**
     * Runs once from the global layout listener after card 1's body has been measured. It copies
     * that height to all six bodies and makes the large icons square. On the first call the icon
     * grows by 12 px for each card fewer than six: with 4 cards, a 100 px icon becomes 100 + 2 *
     * 12 = 124 px.
     */
    private void setupCardBodyHeight() {
        card1Body.getLayoutParams().height = cardBodyHeight;
        card2Body.getLayoutParams().height = cardBodyHeight;
        card3Body.getLayoutParams().height = cardBodyHeight;
        card4Body.getLayoutParams().height = cardBodyHeight;
        card5Body.getLayoutParams().height = cardBodyHeight;
        card6Body.getLayoutParams().height = cardBodyHeight;
        int smiley = im1.getLayoutParams().height;
        if (resize) {
            smiley += (6 - noOfCards) * 12;
            resize = false;
        }
        im1.getLayoutParams().height = smiley;
        im2.getLayoutParams().height = smiley;
        im3.getLayoutParams().height = smiley;
        im4.getLayoutParams().height = smiley;
        im5.getLayoutParams().height = smiley;
        im6.getLayoutParams().height = smiley;
        im1.getLayoutParams().width = smiley;
        im2.getLayoutParams().width = smiley;
        im3.getLayoutParams().width = smiley;
        im4.getLayoutParams().width = smiley;
        im5.getLayoutParams().width = smiley;
        im6.getLayoutParams().width = smiley;
        // Asks for a new layout pass so that the changed layout params take effect.
        im1.requestLayout();
    }

    /**
     * Gives every card head the height measured on card 1's head, so collapsed cards line up
     * evenly.
     */
    private void setupCardHeadHeight() {
        card1.findViewById(R.id.action_card_head).getLayoutParams().height = cardHeadHeight;
        card2.findViewById(R.id.action_card_head).getLayoutParams().height = cardHeadHeight;
        card3.findViewById(R.id.action_card_head).getLayoutParams().height = cardHeadHeight;
        card4.findViewById(R.id.action_card_head).getLayoutParams().height = cardHeadHeight;
        card5.findViewById(R.id.action_card_head).getLayoutParams().height = cardHeadHeight;
        card6.findViewById(R.id.action_card_head).getLayoutParams().height = cardHeadHeight;
    }

    /**
     * Opens the store when the user lacks access to the subcategory. It returns true in that case
     * so callers can stop their launch with a single check.
     */
    private boolean loadStoreIfNoAccess() {
        // If not subscribed - show dialog
        if (!hasAccessToSubCategory) {
            Utility.loadTheStore(this);
        }

        return !hasAccessToSubCategory;
    }

    /**
     * Rebuilds every card from dataModel. It binds the rows to the first noOfCards views, averages
     * their progress into the header and opens card 1 at the screen height minus the status bar.
     * It then adjusts body and head heights once layout has measured them. The caller must make
     * sure noOfCards is at least 1, because row 0 is read without a check.
     */
    private void setupCards() {

        total_progress = 0;
        initCards();

        // Pins the last visible card to the bottom of the parent. Any count other than 1 to 5 uses
        // card 6.
        switch (noOfCards) {
            case 1:
                // Align the last visible card to the bottom
                ((RelativeLayout.LayoutParams) card1.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                break;
            case 2:
                ((RelativeLayout.LayoutParams) card2.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                break;
            case 3:
                ((RelativeLayout.LayoutParams) card3.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                break;
            case 4:
                ((RelativeLayout.LayoutParams) card4.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                break;
            case 5:
                ((RelativeLayout.LayoutParams) card5.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                break;
            default:
                ((RelativeLayout.LayoutParams) card6.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        }

        // The cases have no break, so execution starts at noOfCards and falls through every lower
        // card: noOfCards = 3 fills cards 3, 2 and 1. Card 1 always gets the name "Full Exam",
        // which setDataForCard checks when choosing the exam icon.
        switch (noOfCards) {
            case 6:
                setDataForCard(card6, dataModel.get(5), getString(R.string.action_card_sub_header_title_5));
                card6.setVisibility(View.VISIBLE);
            case 5:
                setDataForCard(card5, dataModel.get(4), getString(R.string.action_card_sub_header_title_4));
                card5.setVisibility(View.VISIBLE);
            case 4:
                setDataForCard(card4, dataModel.get(3), getString(R.string.action_card_sub_header_title_3));
                card4.setVisibility(View.VISIBLE);
            case 3:
                setDataForCard(card3, dataModel.get(2), getString(R.string.action_card_sub_header_title_2));
                card3.setVisibility(View.VISIBLE);
            case 2:
                setDataForCard(card2, dataModel.get(1), getString(R.string.action_card_sub_header_title_1));
                card2.setVisibility(View.VISIBLE);
            default:
                setDataForCard(card1, dataModel.get(0), "Full Exam");
                card1.setVisibility(View.VISIBLE);
        }

        // In exam mode the synthetic Full Exam card never adds progress, so it is left out of the
        // divisor. For example, 4 cards whose sections stand at 50, 100 and 0 percent give 150 / 3
        // = 50. The ternary avoids dividing by zero when only that card exists.
        int divisor = isExam ? noOfCards - 1 : noOfCards;
        setMainProgress(total_progress / (divisor == 0 ? 1 : divisor));

        // Starts card 1's body at the display height minus the status bar. The layout listener
        // below replaces this with the height actually measured.
        Display interval = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        interval.getSize(size);
        cardBodyHeight = size.y - getStatusBarHeight();
        card1Body.getLayoutParams().height = cardBodyHeight;
        // Display the first card if there are any cards
        if (noOfCards > 0) {
            card1Body.setVisibility(View.VISIBLE);
        }
        // The expanded card hides its header title because the body shows it instead. openCard
        // swaps these visibilities when another card opens.
        getCardTitleByNumber(1).setVisibility(View.GONE);
        currentOpenCard = 1;
        // Only card 1 gets its section color here; initCards has already set the others to grey.
        card1.setBackgroundColor(getResources().getColor(Constants.getColorByType(dataModel.get(0).get("section_type").toString(), (Integer) dataModel.get(0).get("id"))));
        // Each listener removes itself on its first call, so the measurements run once per
        // setupCards rather than on every layout pass.
        ViewTreeObserver vto = card1Body.getViewTreeObserver();
        if (vto.isAlive()) {
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {

                    card1Body.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    cardBodyHeight = card1Body.getHeight();
                    setupCardBodyHeight();

                }
            });
        }

        ViewTreeObserver vto2 = card1.findViewById(R.id.action_card_head).getViewTreeObserver();
        if (vto2.isAlive()) {
            vto2.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {

                    card1.findViewById(R.id.action_card_head).getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    cardHeadHeight = card1.findViewById(R.id.action_card_head).getHeight();
                    setupCardHeadHeight();

                }
            });
        }

        setupListnersForCards();
    }


    /**
     * Fills one card from a dataModel row and wires its buttons. The row's section type, adjusted
     * for the special ids, decides the icon, title, subheading, progress and secondary button
     * action. The card's progress is added to total_progress for the header average.
     */
    private void setDataForCard(final View view, final HashMap<String, Object> hashMap, String sectionName) {
        ImageView iV = view.findViewById(R.id.card_icon_image_small);
        ImageView icon_image_large = view.findViewById(R.id.card_icon_image_large);

        int categoryId = (int) hashMap.get("id");
        // The two special ids become "Lecture". Every other row uses its stored section_type,
        // which must therefore be present.
        String sec_type = categoryId != CAT_HOW_TO_CREATE_A_STUDY_SCHEDULE && categoryId != CAT_CASE_AGAINST__INCLASS_COURSES ? hashMap.get("section_type").toString() : "Lecture";

        // Icon priority: the exam icon for the Full Exam card in exam mode, then the writing icon
        // for no-audio lecture ids, then the lecture icon for the other lecture ids, and otherwise
        // the icon that Constants gives for the section type.
        int imgResourceId = isExam && sectionName.equalsIgnoreCase("Full Exam") ? R.drawable.action_image_exam : (LSAT_LECTURE_NO_AUDIO_IDS.contains(categoryId) ? R.drawable.action_image_writing : (LSAT_LECTURE_IDS.contains(categoryId) ? R.drawable.action_image_lec : Constants.getImageId(sec_type)));
        iV.setImageDrawable(getResources().getDrawable(imgResourceId));
        icon_image_large.setImageDrawable(getResources().getDrawable(imgResourceId));

        AppCompatTextView title = view.findViewById(R.id.action_card_title);
        AppCompatTextView subtitle = view.findViewById(R.id.action_card_title1);

        // Both values are unboxed to int, so every row must contain them. For videos and lectures
        // they are shown as minutes.
        int finished_q = (int) hashMap.get("FINISHED_QUESTIONS");
        int total_q = (int) hashMap.get("total_questions");

        String subheadString;
        int progress = 0;
        String buttonText;
        boolean hasReview = false;

        // Videos show minutes watched. For example, 12 of 40 gives the text "12 of 40 mins" and 12
        // * 100 / 40 = 30 percent. The media file name is the row's name, and the display name is
        // looked up in the video name table.
        if (sec_type.equalsIgnoreCase("Video")) {
            // For subcategory id 0 the card is titled with the subcategory name; otherwise it is
            // titled with the section type.
            if (mSubCategory.getID() == 0) {
                title.setText(mSubCategoryName);
                subtitle.setText(mSubCategoryName);
            } else {
                title.setText(sec_type);
                subtitle.setText(sec_type);
            }
            if (finished_q >= 1 || total_q > 0) {
                subheadString = finished_q + " of " + total_q + " mins";
                progress = total_q > 0 ? (finished_q * 100) / total_q : 0;
            } else {
                subheadString = "Not Started";
            }
            buttonText = getResources().getString(R.string.action_card_button_download);

            AppCompatButton downloadOption = view.findViewById(R.id.button_other);
            downloadOption.setVisibility(View.VISIBLE);
            String mediaName = hashMap.get("name").toString();
            String mediaID = hashMap.get("id").toString();
            String displayMediaName = VideoNameDBUtil.getVideoName(getApplicationContext(), mediaName);

            sMediaDetailsMap.put(categoryId, new MediaDetails(mediaID, displayMediaName, mediaName));
        } else {
            // Everything from the first "^" onward is dropped from the title. A "^" at index 0 is
            // kept, because pos must be positive.
            String newString = hashMap.get("name").toString();
            int pos = newString.indexOf("^");
            if (pos > 0)
                newString = newString.substring(0, pos);

            if (isExam) {
                title.setText(sectionName);
                subtitle.setText(sectionName);
            } else {
                title.setText(newString);
                subtitle.setText(newString);
            }
            // Non-video cards first show a plain count such as "3 / 10"; the lecture branches
            // below replace it with minutes.
            subheadString = finished_q + " / " + total_q;

            // The Full Exam card looks for saved sessions off the main thread. Its secondary
            // button stays as laid out until showReviewExamTask shows or hides it.
            if (sec_type.equalsIgnoreCase(TYPE_FULL_EXAM)) {
                buttonText = getResources().getString(R.string.action_card_button_review_exam);
                examReviewButton = view.findViewById(R.id.button_other);
                new showReviewExamTask().execute();
            } else {
                // Both counts must be positive, which also avoids dividing by zero: 4 of 16 gives
                // 25 percent.
                if (total_q > 0 && finished_q > 0) {
                    progress = (finished_q * 100) / total_q;
                }

                // Lectures get a download button only when the database has a lesson name for the
                // category. That name becomes the file name stored in sMediaDetailsMap and used
                // for every storage and download call.
                if (LSAT_LECTURE_IDS.contains(categoryId) || sec_type.equalsIgnoreCase("Lecture")) {
                    buttonText = getResources().getString(R.string.action_card_button_download);

                    AppCompatButton downloadOption = view.findViewById(R.id.button_other);
                    String mediaName = ActionActivityDbUtil.getLessonName(getApplicationContext(), "" + categoryId);
                    String title2 = hashMap.get("name").toString();
                    String id = hashMap.get("id").toString();
                    downloadOption.setVisibility(TextUtils.isEmpty(mediaName) ? View.GONE : View.VISIBLE);
                    sMediaDetailsMap.put(categoryId, new MediaDetails(id, mediaName, title2));
                    if (finished_q >= 1 || total_q > 0) {
                        subheadString = finished_q + " of " + total_q + " mins";
                    } else {
                        subheadString = "Not Started";
                    }
                } else if (sec_type.equalsIgnoreCase("Practice Essay") || sec_type.equalsIgnoreCase("Performance Test")) {
                    buttonText = getResources().getString(R.string.action_card_button_download);

                    AppCompatButton downloadOption = view.findViewById(R.id.button_other);
                    String mediaName = ActionActivityDbUtil.getLessonName(getApplicationContext(), "" + categoryId);
                    String title2 = hashMap.get("name").toString();
                    String id = hashMap.get("id").toString();
                    downloadOption.setVisibility(TextUtils.isEmpty(mediaName) ? View.GONE : View.VISIBLE);
                    sMediaDetailsMap.put(categoryId, new MediaDetails(id, mediaName, title2));

                    if (finished_q >= 1 || total_q > 0) {
                        subheadString = finished_q + " of " + total_q + " mins";
                    } else {
                        subheadString = "Not Started";
                    }
                } else {
                    // Other section types offer a review button only when the database reports a
                    // review for the category. hasReview later makes the start button offer Resume
                    // or Restart.
                    buttonText = getResources().getString(R.string.action_card_button_review);
                    if (showReview((int) hashMap.get("id"))) {
                        view.findViewById(R.id.button_other).setVisibility(View.VISIBLE);
                        hasReview = true;
                    } else {
                        view.findViewById(R.id.button_other).setVisibility(View.GONE);
                    }
                }
            }

            // These items report completion rather than minutes: any nonzero finished count shows
            // "Completed".
            if (LSAT_LECTURE_NO_AUDIO_IDS.contains(categoryId) || sec_type.equalsIgnoreCase("Performance Test"))
                subheadString = finished_q == 0 ? "Not completed" : "Completed";


        }

        // Debug builds show the category id in the titles
        if (Utility.isDebug()) {
            title.setText("(" + hashMap.get("id") + ") " + sec_type);
            subtitle.setText("(" + hashMap.get("id") + ") " + subtitle.getText());
        }

        if (progress > 0) {
            total_progress += progress;
        }

        // At 100 percent the circle is swapped for the completed marker. Any lower value,
        // including 0, is drawn on the circle.
        if (progress == 100) {
            view.findViewById(R.id.action_card_progressCircle).setVisibility(View.INVISIBLE);
            view.findViewById(R.id.part_completed).setVisibility(View.VISIBLE);
        } else {
            ((CircularProgressView) view.findViewById(R.id.action_card_progressCircle)).setProgress(progress);
            view.findViewById(R.id.part_completed).setVisibility(View.GONE);
        }

        // Outside exam mode the sub-header carries the full spoken description with progress. In
        // exam mode only the small icon gets a shorter text, since initCards hides the progress
        // circles there.
        String contentDescription = getActionContentDescription(imgResourceId, subtitle.getText().toString(), progress);
        if (!isExam) {
            view.findViewById(R.id.sub_header_sub_title).setContentDescription(contentDescription);
        } else {
            iV.setContentDescription(title.getText().toString() + ". Tap here to access its actions.");
        }

        ((AppCompatTextView) view.findViewById(R.id.sub_header_sub_title)).setText(subheadString);
        ((AppCompatButton) view.findViewById(R.id.button_other)).setText(buttonText);
        // Read after the map was filled above. A row that stored no details here gets whatever
        // entry already sits under its id, possibly none.
        final MediaDetails mediaDetails = sMediaDetailsMap.get(categoryId);

        // Receives LaunchVideoTask's JSON on the thread that created the handler. A non-empty
        // "response" value is used as the URL to download under the media name; a JSON error is
        // logged and the message dropped.
        Handler mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                JSONObject json = (JSONObject) msg.obj;
                String videoURL;
                try {
                    videoURL = json.getString("response");
                } catch (JSONException e) {
                    Log.e("LS+ActionActivity", "error while extracting data from the json");
                    e.printStackTrace();
                    return;
                }

                if (videoURL != null && !videoURL.isEmpty() && mediaDetails != null) {
                    DownloadManager downloadManager = new DownloadManager(getApplicationContext());
                    downloadManager.getDownloadManager(getApplicationContext());
                    DownloadManager.performDownload(videoURL, mediaDetails.getName(), activity, getLifecycle());
                }
            }
        };

        // Full Exam cards skip this wiring because showReviewExamTask sets up their secondary
        // button.
        if (!sec_type.equalsIgnoreCase(TYPE_FULL_EXAM)) {
            if (sec_type.equalsIgnoreCase("Video") || sec_type.equalsIgnoreCase("Lecture") || sec_type.equalsIgnoreCase("Practice Essay") || sec_type.equalsIgnoreCase("Performance Test") || LSAT_LECTURE_IDS.contains(categoryId)) {
                AppCompatButton downloadButton = view.findViewById(R.id.button_other);
                CircularProgressView downloadProgressView = view.findViewById(R.id.download_progress_spinner);
                // Defines what happens when the user taps on the download button once ready (option is "Download" and broadcast receiver isn't going)
                View.OnClickListener downloadOnclickListener = v -> {
                    new LaunchVideoTask(activity, mediaDetails.getName(), mHandler).execute();
                    downloadButton.setText("Preparing...");
                };

                // Defines what happens when the user taps on the stop download button (option is "Stop" and broadcast receiver is going)
                View.OnClickListener stopOnclickListener = v -> {
                    DownloadManager downloadManager = new DownloadManager(getApplicationContext());
                    DownloadManager dManager = downloadManager.getDownloadManager(getApplicationContext());
                    dManager.cancelDownload(mediaDetails.getName());
                    downloadButton.setText("Download");
                    downloadButton.setOnClickListener(downloadOnclickListener);
                    downloadProgressView.setVisibility(View.GONE);
                };

                // Asks for confirmation in a popup before removing the local file.
                View.OnClickListener deleteDownloadOnclickListener = v -> {
                    String description = "Are you sure you wish to remove " + mediaDetails.getDisplayTitle() + " from your device?";
                    PopUpHeader header = new PopUpHeader(activity, R.drawable.popup_caution, R.string.delete_lecture, description);

                    PopUpButton confirmButton = new PopUpButton(activity, PopUpButton.ButtonStyle.ColoredRoundedEnabled, R.string.delete, (controller, v1) -> {
                        controller.dismissPopUp();

                        // The button is reset and the file marked missing in the download manager
                        // only when the delete succeeds. If it fails, the Delete button stays in
                        // place.
                        if (mFileStorageManager.deleteFileFromDevice(mediaDetails.getName())) {
                            downloadButton.setOnClickListener(downloadOnclickListener);
                            downloadButton.setText("Download");
                            DownloadManager downloadManager = new DownloadManager(getApplicationContext());
                            DownloadManager dManager = downloadManager.getDownloadManager(getApplicationContext());
                            dManager.setFileMissing(mediaDetails.getName());
                        }
                    });

                    PopUpButton dismissButton = new PopUpButton(activity, PopUpButton.ButtonStyle.TransparentRoundedEnabled, R.string.cancel, PopUpButton.DISMISS_BUTTON_ACTION);
                    PopUpButtonGroup buttons = new PopUpButtonGroup(activity, PopUpButtonGroup.ButtonOrientation.Horizontal, dismissButton, confirmButton);
                    PopUpController controller = new PopUpController(activity, header, null, buttons, null);
                    controller.createPopUp(true);
                };
                // Creates broadcast receiver that will listen to video download broadcast
                MyBroadcast.BroadcastHelper broadcastHelper = new MyBroadcast.BroadcastHelper(downloadButton, stopOnclickListener, downloadProgressView);
                broadcastHelper.mDeleteListener = deleteDownloadOnclickListener;
                broadcast.addToBroadcastMap(categoryId, broadcastHelper);
                activity.registerReceiver(broadcast, new IntentFilter("lectureDownload"));

                // Checks if the file already exists on the users device
                if (mediaDetails.getName() != null && mFileStorageManager.doesFileExist(mediaDetails.getName())) {
                    DownloadManager downloadManager = new DownloadManager(getApplicationContext());
                    DownloadManager dManager = downloadManager.getDownloadManager(getApplicationContext());
                    String fileStatus = dManager.getFileStatus(mediaDetails.getName());

                    if (fileStatus.equals(DownloadManager.Progress.DOWNLOADED.toString()) || fileStatus.equals(DownloadManager.Progress.UNKNOWN.toString())) {
                        downloadButton.setOnClickListener(deleteDownloadOnclickListener);
                        downloadButton.setText("Delete");
                    } else if (fileStatus.equals(DownloadManager.Progress.DOWNLOADING.toString())) {

                        downloadButton.setOnClickListener(stopOnclickListener);
                        downloadButton.setText("Stop");
                    }

                } else {
                    // No file on the device, or no media name at all, so the button starts a
                    // download.
                    downloadButton.setOnClickListener(downloadOnclickListener);
                }
            } else {
                // Quiz-style sections use the secondary button to open their review screen. The
                // button stays disabled until reEnableButtons runs.
                view.findViewById(R.id.button_other).setOnClickListener(v -> {
                    mReviewButtonClicked = v;
                    mReviewButtonClicked.setEnabled(false);
                    Log.e("Error", "id:" + hashMap.get("id") + " title:" + hashMap.get("name").toString() + " SecType:" + sec_type);
                    openMCQReviewActivity((Integer) hashMap.get("id"), hashMap.get("name").toString(), sec_type);
                });
            }
        }
        // Effectively final copies so that the lambda below can capture them.
        boolean finalHasReview = hasReview;
        String finalSec_type = sec_type;
        // Disables itself until reEnableButtons runs. Full Exam, Flash Card and Video types are
        // handled in the first branch. The quiz and lecture types, and an empty type, go to
        // openMultipleChoiceActivity(int, ...), which chooses between the quiz and the article
        // screen.
        view.findViewById(R.id.button_start).setOnClickListener(v -> {
            mStartButtonClicked = v;
            mStartButtonClicked.setEnabled(false);

            if (!finalSec_type.equalsIgnoreCase("Logic Games") && !finalSec_type.equalsIgnoreCase("Logical Reasoning") && !finalSec_type.equalsIgnoreCase("Reading Comp") && !finalSec_type.isEmpty() && !finalSec_type.equalsIgnoreCase("Multiple Choice") && !finalSec_type.equalsIgnoreCase("Lecture") && !finalSec_type.equalsIgnoreCase("Practice Essay") && !finalSec_type.equalsIgnoreCase("Performance Test")) {

                if (finalSec_type.equalsIgnoreCase(TYPE_FULL_EXAM)) {

                    // Diagnostic exams are titled by their first section's row, which is index 1
                    // after the synthetic row; other exams use the subcategory name.
                    if (mSubCategoryName.contains("Diagnostic")) {
                        openMultipleChoiceActivity(dataModel.get(1).get("name").toString(), finalSec_type);
                    } else {
                        openMultipleChoiceActivity(mSubCategoryName, finalSec_type);
                    }

                } else if (finalSec_type.equalsIgnoreCase("Flash Card")) {

                    // Access is checked before the flash card screen starts; without access the
                    // store opens instead.
                    if (loadStoreIfNoAccess()) return;

                    String cardTitle = hashMap.get("name").toString();
                    Intent intent1 = new Intent(this, FlashActivity.class);
                    intent1.putExtra("CATEGORY_ID", (int) hashMap.get("id"));
                    intent1.putExtra("TOTAL_QUESTIONS", (int) hashMap.get("total_questions"));
                    intent1.putExtra("EXTRA_TITLE", cardTitle);
                    intent1.putExtra(KEY_SUBCATEGORY_MENU_ID, mSubCategoryId);
                    startActivity(intent1);

                } else if (finalSec_type.equalsIgnoreCase("Video")) {

                    if (loadStoreIfNoAccess()) return;

                    String cardTitle = hashMap.get("name").toString();
                    String catId = hashMap.get("id").toString();

                    Intent intent1 = new Intent(this, VideoPlayerActivity.class);
                    // The file name comes from the details stored for this category earlier in
                    // this method.
                    intent1.putExtra("VIDEO_NAME", mediaDetails.getName());
                    intent1.putExtra("VIDEO_TITLE", cardTitle);
                    intent1.putExtra("VIDEO_CAT_ID", catId);
                    intent1.putExtra("origin_activity", "ActionActivity");
                    intent1.putExtra(KEY_SUBCATEGORY_MENU_ID, mSubCategoryId);
                    startActivity(intent1);
                }

            } else {
                // In exam mode sections start as exam sections; diagnostics pass the row name as
                // the title, others the subcategory name.
                if (isExam) {
                    if (mSubCategoryName.contains("Diagnostic")) {
                        openMultipleChoiceActivity(categoryId, hashMap.get("name").toString(), finalSec_type, true, finalHasReview);
                    } else {
                        openMultipleChoiceActivity(categoryId, mSubCategoryName, finalSec_type, true, finalHasReview);
                    }
                } else {
                    openMultipleChoiceActivity(categoryId, hashMap.get("name").toString(), finalSec_type, false, finalHasReview);
                }
            }
        });

    }

    /**
     * Runs the session lookup in the background over the section rows, meaning dataModel without
     * the synthetic row 0. When sessions exist it shows the Review Exam button and, if the exam
     * just finished with OPEN_REVIEW set, opens the review once.
     */
    @SuppressLint("StaticFieldLeak")
    private class showReviewExamTask extends AsyncTask<Void, Void, List<HashMap<String, Object>>> {

        @Override
        protected List<HashMap<String, Object>> doInBackground(Void... voids) {
            // Works on a copy, so removing the synthetic row leaves dataModel untouched.
            List<HashMap<String, Object>> tempList = new ArrayList<>(dataModel);
            tempList.remove(0);
            if (isLSATOrExams) {
                // Flex section ids are looked up under the subcategory name prefixed with "FLEX ".
                // They are kept in the field so openDiagReviewActivity can pass them on.
                flexExamSectionIds = CategoriesDbUtil.getExamCategories(ActionActivity.this, "FLEX " + mSubCategoryName);
            }
            return DiagReviewActivityDbUtil.getAllSessionIds(getApplicationContext(), mSubCategoryName, tempList, new ArrayList<>(flexExamSectionIds));
        }

        @Override
        protected void onPostExecute(List<HashMap<String, Object>> dataList) {
            // Stored so that openDiagReviewActivity can send the sessions to the review screen.
            sessionData = dataList;
            if (!sessionData.isEmpty()) {
                examReviewButton.setVisibility(View.VISIBLE);

                // The flag is cleared before opening, so a later reload does not open the review
                // again.
                if (openReviewRightAfterExam) {
                    openReviewRightAfterExam = false;
                    if (isExam) {
                        openDiagReviewActivity(true);
                    }
                }
            } else {
                examReviewButton.setVisibility(View.GONE);
            }
            // Manual review opens with didJustCompleteExam false.
            examReviewButton.setOnClickListener(v -> {
                mReviewButtonClicked = v;
                mReviewButtonClicked.setEnabled(false);
                openDiagReviewActivity(false);
            });

        }
    }

    /**
     * Callback for downloadContent. onSuccess lets the caller start its activity, while callers
     * use onError only to re-enable their buttons.
     */
    private interface DownloadResponse {

        void onSuccess();

        void onError();
    }

    /**
     * Counts downloadContent calls since the last success. The error path turns the third straight
     * failure into a success.
     */
    private int mDownloadCount;

    /**
     * For exams, makes sure the section content is present before onSuccess runs. It continues at
     * once if the database reports the content downloaded or if no store package matches the
     * title. Otherwise it downloads the package behind a progress view. Non-exam calls succeed
     * immediately, and every success resets mDownloadCount to 0.
     */
    private void downloadContent(final String title, boolean isExam, DownloadResponse downloadResponse) {

        mDownloadCount++;

        if (isExam) {

            ArrayList<Integer> sectionIDList = new ArrayList<>();
            // Row 0 is the synthetic Full Exam row, so section ids are collected from index 1
            // onward.
            for (int i = 1; i < dataModel.size(); i++) {

                int id = (int) dataModel.get(i).get("id");
                sectionIDList.add(id);
            }

            // Check if the content is already downloaded or not
            if (ActionActivityDbUtil.isExamContentDownloaded(this, sectionIDList)) {

                mDownloadCount = 0;
                downloadResponse.onSuccess();
            } else {

                // Check if the corresponding Exam package exists or not in the Store.
                final StoreDBUtil.Package packageByName = StoreDBUtil.getPackageByName(this, title);
                // Without a matching store package there is nothing to download, so the launch
                // proceeds.
                if (packageByName == null) {
                    // No package in the store: proceed without downloading
                    mDownloadCount = 0;
                    downloadResponse.onSuccess();
                } else {

                    // Show the UI elements
                    final CustomDownloadView customDownloadView = new CustomDownloadView(this);
                    customDownloadView.show();

                    // Initiate the download
                    ContentDownloadManager.startDownload(this, packageByName.getId(), packageByName.getPrice(), new ContentDownloadManager.ContentDownloadListener() {
                        @Override
                        public void onSuccess() {

                            // Forces the view to show 100 percent before it switches to the
                            // success state.
                            inProgress(100);
                            customDownloadView.onSuccess();
                            // The success state stays on screen for 1.5 s before the dialog closes
                            // and the caller continues.
                            new Handler(Looper.getMainLooper()).postDelayed(() -> {

                                customDownloadView.dismiss();
                                mDownloadCount = 0;
                                downloadResponse.onSuccess();
                            }, 1500);
                        }

                        @Override
                        public void inProgress(int percentage) {

                            // Update the progress
                            customDownloadView.inProgress(percentage);
                        }

                        @Override
                        public void onError(String errorMessage) {

                            // Show error on the UI element
                            customDownloadView.onError(errorMessage);
                            new Handler(Looper.getMainLooper()).postDelayed(() -> {

                                // After the third failed attempt, proceed anyway
                                customDownloadView.dismiss();
                                // For example, the first and second failures call onError, and
                                // their buttons are re-enabled. The third failure finds
                                // mDownloadCount at 3, resets it and calls onSuccess, so the exam
                                // opens anyway.
                                if (mDownloadCount == 3) {
                                    mDownloadCount = 0;
                                    downloadResponse.onSuccess();
                                } else {
                                    downloadResponse.onError();
                                }
                            }, 1500);
                        }
                    });
                }
            }
        } else {
            mDownloadCount = 0;
            downloadResponse.onSuccess();
        }
    }

    /**
     * Starts the full exam, passing every section row, minus the synthetic one, as EXTRA_DATA. The
     * request code is exam mode only for TYPE_FULL_EXAM, and the result is handled in
     * onActivityResult.
     */
    protected void openMultipleChoiceActivity(String title, String type) {
        Intent intent1 = new Intent(this, McqLsacActivity.class);
        intent1.putExtra("EXTRA_TITLE", title);
        HashMap<String, Object> map = new HashMap<>();
        List<HashMap<String, Object>> tempList = new ArrayList<>(dataModel);
        tempList.remove(0);
        map.put("list", tempList);
        intent1.putExtra("EXTRA_DATA", map);
        intent1.putExtra("EXTRA_TYPE", type);
        intent1.putExtra("EXTRA_IS_EXAM", true);
        intent1.putExtra(KEY_SUBCATEGORY_MENU_ID, mSubCategoryId);

        // Recorded before the access check, so it is set even when the store opens instead.
        if (isLSATOrExams) {
            Utility.setSelectedLSATExam(title);
        }

        // Check if the user has an active subscription of the content or not
        if (loadStoreIfNoAccess()) return;

        // Check if the appropriate content is downloaded or not for the Full Exam
        downloadContent(title, true, new DownloadResponse() {
            @Override
            public void onSuccess() {
                // Show the exam
                startActivityForResult(intent1, type.equalsIgnoreCase(TYPE_FULL_EXAM) ? REQUEST_CODE_MCQLSAC_EXAM_MODE : REQUEST_CODE_MCQLSAC_STUDY_MODE);
            }

            @Override
            public void onError() {

                // Re-enable the clicked buttons
                reEnableButtons();
            }
        });

    }

    /**
     * Opens the combined exam review with the section rows, flex section ids and sessions. When
     * Utility.isLsatMax() is false it logs an error and re-enables the buttons instead.
     */
    protected void openDiagReviewActivity(boolean didJustCompleteExam) {
        if (!isLSATOrExams) {
            APILogManager.getManager().logError(this, APILogManager.ErrorType.GenericError, "Diag Review opening in barmax with name: " + mSubCategoryName + " ,id: " + mSubCategoryId);
            reEnableButtons();
            return;
        }
        Intent intent1 = new Intent(this, NewDiagReviewActivity.class);
        intent1.putExtra("EXTRA_TITLE", mSubCategoryName);
        intent1.putExtra("EXTRA_DID_JUST_COMPLETE_EXAM", didJustCompleteExam);
        HashMap<String, Object> map = new HashMap<>();
        List<HashMap<String, Object>> tempList = new ArrayList<>(dataModel);
        tempList.remove(0);
        map.put("EXTRA_CAT_LIST", tempList);
        map.put("EXTRA_FLEX_CAT_ID_LIST", flexExamSectionIds);
        map.put("EXTRA_SESSION_LIST", sessionData);
        intent1.putExtra("EXTRA_DATA", map);
        startActivity(intent1);
    }

    /**
     * True when the database count for this category is positive.
     */
    private boolean showReview(int catId) {
        return ActionActivityDbUtil.getShowReview(getApplicationContext(), catId) > 0;
    }

    /**
     * Tapping a collapsed card expands it. Tapping the open card does nothing, so openCard never
     * closes and opens the same card.
     */
    private void setupListnersForCards() {
        card1.setOnClickListener(v -> {
            if (currentOpenCard != 1) {
                openCard(1);
            }
        });
        card2.setOnClickListener(v -> {
            if (currentOpenCard != 2) {
                openCard(2);
            }
        });
        card3.setOnClickListener(v -> {
            if (currentOpenCard != 3) {
                openCard(3);
            }
        });
        card4.setOnClickListener(v -> {
            if (currentOpenCard != 4) {
                openCard(4);
            }
        });
        card5.setOnClickListener(v -> {
            if (currentOpenCard != 5) {
                openCard(5);
            }
        });
        card6.setOnClickListener(v -> {
            if (currentOpenCard != 6) {
                openCard(6);
            }
        });
    }

    /**
     * Restores the start and review buttons that disabled themselves on tap; either one may still
     * be null.
     */
    private void reEnableButtons() {
        if (mStartButtonClicked != null) {
            mStartButtonClicked.setEnabled(true);
        }
        if (mReviewButtonClicked != null) {
            mReviewButtonClicked.setEnabled(true);
        }
    }

    @Override
    protected void onResume() {
        // Runs first, so a return from any launched screen unlocks the buttons.
        reEnableButtons();
        // Hides in-app messages while this screen is visible; finish shows them again.
        Intercom.client().setInAppMessageVisibility(Intercom.Visibility.GONE);
        // Refreshes MainActivity's shared full-purchase flag on every resume.
        MainActivity.isFullPurchace = PurchasesDBUtil.isFullPurchase(getApplicationContext());

        // runOnUiThread runs the block at once when called from the main thread, as onResume is,
        // so the query and rebuild finish before super.onResume.
        runOnUiThread(() -> {
            List<HashMap<String, Object>> tempList = ActionActivityDbUtil.getAllDataRelatedSubCategoryByIdOrName(getApplicationContext(), mSubCategoryId, mSubCategoryName, mFilter);
            loading.setVisibility(View.GONE);
            // A rating is only requested when the data was already loaded before
            boolean shouldScrollToTop = (dataModel == null);
            dataModel = tempList;
            // Exam mode adds a synthetic Full Exam row with id -9999 at the front. Its total is
            // the sum of all section totals: sections of 25, 26 and 27 questions give 78.
            if (isExam) {
                int totalQuestions = 0;
                for (HashMap<String, Object> data : dataModel) {
                    totalQuestions += (int) data.get("total_questions");
                }
                HashMap<String, Object> examMap = new HashMap<>();
                examMap.put("id", -9999);
                examMap.put("name", "Full Exam");
                examMap.put("section_type", TYPE_FULL_EXAM);
                examMap.put("total_questions", totalQuestions);
                examMap.put(FINISHED_QUESTIONS, 0);
                dataModel.add(0, examMap);
            }

            // When the subcategory is missing, finish() is called and the rest of this block is
            // skipped.
            if (mSubCategory != null) {
                // For diagnostics, the subcategory title is replaced by the first section's name,
                // which sits at index 1 after the synthetic row.
                if (isExam && mSubCategory.getTitle().contains("Diagnostic"))
                    mSubCategory.setTitle(dataModel.get(1).get("name").toString());

                // Access is checked again on each resume, so a change made while the user was away
                // is picked up.
                this.hasAccessToSubCategory =
                        ProgressUtility.hasAccessToSubcategory(this, mSubCategory);
            } else {
                // Subcategory is missing, close the screen
                finish();
                return;
            }

            // setupCards resets the open card to 1, so the saved lastOpenCard is reopened
            // afterwards.
            noOfCards = dataModel.size();
            if (noOfCards > 0) {
                setupCards();
                if (lastOpenCard != currentOpenCard) {
                    openCard(lastOpenCard);
                }
            } else {
                // With no rows, the cards keep whatever state they had and the empty result is
                // only logged.
                APILogManager.getManager().logError(this,
                        APILogManager.ErrorType.GenericError,
                        "No content found for subcategory: " + mSubCategory.getTitle() + " , menu id: "
                                + mSubCategory.getID());
            }
            if (!shouldScrollToTop && RatingsManager.requestReview(getApplicationContext(),
                    getCurrentCardID(), getCurrentCardProgress())) {
                showRatingDialogue();
            }
        });

        super.onResume();
    }

    /**
     * Restores the in-app message visibility that onResume hid.
     */
    @Override
    public void finish() {

        super.finish();
        Intercom.client().setInAppMessageVisibility(Intercom.Visibility.VISIBLE);
    }

    /**
     * Collapses the current card, giving it a grey background and a visible title. Expands
     * whichToOpen with the section color of dataModel row whichToOpen - 1 and a hidden title.
     * Expects a value from 1 to 6 with a matching row.
     */
    protected void openCard(int whichToOpen) {

        View viewToOpen = getCardBodyByNumber(whichToOpen);
        View viewToClose = getCardBodyByNumber(currentOpenCard);

        View cardToOpen = getCardByNumber(whichToOpen);
        View cardToClose = getCardByNumber(currentOpenCard);
        cardToOpen.setBackgroundColor(getResources().getColor(Constants.getColorByType(dataModel.get(whichToOpen - 1).get("section_type").toString(), (Integer) dataModel.get(whichToOpen - 1).get("id"))));
        cardToClose.setBackgroundColor(getResources().getColor(R.color.app_theme_color_grey));

        TextView title1 = getCardTitleByNumber(whichToOpen);
        TextView title2 = getCardTitleByNumber(currentOpenCard);

        viewToClose.setVisibility(View.GONE);
        title2.setVisibility(View.VISIBLE);
        viewToOpen.setVisibility(View.VISIBLE);
        title1.setVisibility(View.GONE);

        currentOpenCard = whichToOpen;
        lastOpenCard = whichToOpen;

    }

    /**
     * The getters below map a 1-based card number to its view and return null for numbers outside
     * 1 to 6.
     */
    private AppCompatTextView getCardTitleByNumber(int which) {
        switch (which) {
            case 1:
                return card1.findViewById(R.id.action_card_title);
            case 2:
                return card2.findViewById(R.id.action_card_title);
            case 3:
                return card3.findViewById(R.id.action_card_title);
            case 4:
                return card4.findViewById(R.id.action_card_title);
            case 5:
                return card5.findViewById(R.id.action_card_title);
            case 6:
                return card6.findViewById(R.id.action_card_title);
        }

        return null;
    }

    private View getCardBodyByNumber(int which) {
        switch (which) {
            case 1:
                return card1Body;
            case 2:
                return card2Body;
            case 3:
                return card3Body;
            case 4:
                return card4Body;
            case 5:
                return card5Body;
            case 6:
                return card6Body;
        }

        return null;
    }

    private View getCardByNumber(int which) {
        switch (which) {
            case 1:
                return card1;
            case 2:
                return card2;
            case 3:
                return card3;
            case 4:
                return card4;
            case 5:
                return card5;
            case 6:
                return card6;
        }

        return null;
    }

    /**
     * Same 1 to 6 mapping, for the progress circles set up in initCards.
     */
    private CircularProgressView getCpvByNumber(int which) {
        switch (which) {
            case 1:
                return cardProgress1;
            case 2:
                return cardProgress2;
            case 3:
                return cardProgress3;
            case 4:
                return cardProgress4;
            case 5:
                return cardProgress5;
            case 6:
                return cardProgress6;
        }

        return null;
    }

    /**
     * Reads the platform's status_bar_height dimension in pixels and returns 0 when the resource
     * is not found.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Looks up the six cards and their child views again on every setupCards call. It resets the
     * backgrounds so only card 1 starts colored. In exam mode it hides every progress circle and
     * sub-header pack.
     */
    private void initCards() {
        card6 = findViewById(R.id.card6);
        card5 = findViewById(R.id.card5);
        card4 = findViewById(R.id.card4);
        card3 = findViewById(R.id.card3);
        card2 = findViewById(R.id.card2);
        card1 = findViewById(R.id.card1);

        card1.setBackgroundColor(getResources().getColor(R.color.app_theme_color));
        card2.setBackgroundColor(getResources().getColor(R.color.app_theme_color_grey));
        card3.setBackgroundColor(getResources().getColor(R.color.app_theme_color_grey));
        card4.setBackgroundColor(getResources().getColor(R.color.app_theme_color_grey));
        card5.setBackgroundColor(getResources().getColor(R.color.app_theme_color_grey));
        card6.setBackgroundColor(getResources().getColor(R.color.app_theme_color_grey));

        card6Body = card6.findViewById(R.id.action_card_body);
        card5Body = card5.findViewById(R.id.action_card_body);
        card4Body = card4.findViewById(R.id.action_card_body);
        card3Body = card3.findViewById(R.id.action_card_body);
        card2Body = card2.findViewById(R.id.action_card_body);
        card1Body = card1.findViewById(R.id.action_card_body);

        im6 = card6.findViewById(R.id.card_icon_image_large);
        im5 = card5.findViewById(R.id.card_icon_image_large);
        im4 = card4.findViewById(R.id.card_icon_image_large);
        im3 = card3.findViewById(R.id.card_icon_image_large);
        im2 = card2.findViewById(R.id.card_icon_image_large);
        im1 = card1.findViewById(R.id.card_icon_image_large);

        cardProgress1 = card1.findViewById(R.id.action_card_progressCircle);
        cardProgress2 = card2.findViewById(R.id.action_card_progressCircle);
        cardProgress3 = card3.findViewById(R.id.action_card_progressCircle);
        cardProgress4 = card4.findViewById(R.id.action_card_progressCircle);
        cardProgress5 = card5.findViewById(R.id.action_card_progressCircle);
        cardProgress6 = card6.findViewById(R.id.action_card_progressCircle);

        if (isExam) {
            cardProgress1.setVisibility(View.GONE);
            cardProgress2.setVisibility(View.GONE);
            cardProgress3.setVisibility(View.GONE);
            cardProgress4.setVisibility(View.GONE);
            cardProgress5.setVisibility(View.GONE);
            cardProgress6.setVisibility(View.GONE);
        }

        ((AppCompatTextView) card1.findViewById(R.id.sub_header_title)).setText(getResources().getString(R.string.action_card_sub_header_title_1));
        ((AppCompatTextView) card2.findViewById(R.id.sub_header_title)).setText(getResources().getString(R.string.action_card_sub_header_title_2));
        ((AppCompatTextView) card3.findViewById(R.id.sub_header_title)).setText(getResources().getString(R.string.action_card_sub_header_title_3));
        ((AppCompatTextView) card4.findViewById(R.id.sub_header_title)).setText(getResources().getString(R.string.action_card_sub_header_title_4));
        ((AppCompatTextView) card5.findViewById(R.id.sub_header_title)).setText(getResources().getString(R.string.action_card_sub_header_title_5));
        ((AppCompatTextView) card6.findViewById(R.id.sub_header_title)).setText(getResources().getString(R.string.action_card_sub_header_title_6));

        if (isExam) {
            card1.findViewById(R.id.sub_header_pack).setVisibility(View.INVISIBLE);
            card2.findViewById(R.id.sub_header_pack).setVisibility(View.INVISIBLE);
            card3.findViewById(R.id.sub_header_pack).setVisibility(View.INVISIBLE);
            card4.findViewById(R.id.sub_header_pack).setVisibility(View.INVISIBLE);
            card5.findViewById(R.id.sub_header_pack).setVisibility(View.INVISIBLE);
            card6.findViewById(R.id.sub_header_pack).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Reads the intent extras once, from onCreate. The Gson-encoded subcategory sets the title,
     * the ids, exam mode and the first header progress, and EXTRA_FILTER sets mFilter. It also
     * logs first-visit analytics events for three named subcategories.
     */
    private void setupHeader() {

        loading = findViewById(R.id.loading_progress);
        loading.setVisibility(View.VISIBLE);
        mainProgressCircle = findViewById(R.id.progress_image).findViewById(R.id.progressCircle);

        Bundle extras = getIntent().getExtras();
        if (!extras.isEmpty()) {
            if (extras.containsKey(EXTRA_SUBCATEGORY)) {
                mSubCategory = new Gson().fromJson(extras.getString(EXTRA_SUBCATEGORY), SubCategory.class);
                mSubCategoryName = mSubCategory.getTitle();
                AppCompatTextView title = findViewById(R.id.header_title);
                title.setText(mSubCategoryName);

                mSubCategoryId = mSubCategory.getID();
                // Only the "Diagnostics" section turns on exam mode. A title starting with
                // "Diagnostic" keeps its real id; any other gets -9999, the same id as the
                // synthetic exam row.
                if (isLSATOrExams && mSubCategory.getSection().equals("Diagnostics")) {
                    mSubCategoryId = mSubCategoryName.startsWith("Diagnostic") ? mSubCategoryId : -9999;
                    isExam = true;
                }

                // Shows the progress passed in the subcategory; setupCards later overwrites it
                // with the average of the cards.
                setMainProgress(mSubCategory.getProgress());
            }

            if (extras.containsKey(EXTRA_FILTER)) {
                mFilter = extras.getString(EXTRA_FILTER);
            }
        }

        // Analytics errors are caught and printed, so they never stop the screen from opening.
        if (isLSATOrExams) {
            try {
                if (mSubCategoryName.equalsIgnoreCase("June 2007 LSAT")) {
                    IntercomAnalytics.tackLogFirstTimeEvent(this, IntercomAnalytics.JUNE_2007);
                } else if (mSubCategoryName.equalsIgnoreCase("Intro to Logical Reasoning")) {
                    IntercomAnalytics.tackLogFirstTimeEvent(this, IntercomAnalytics.INTRO_TO_LR);
                } else if (mSubCategoryName.equalsIgnoreCase("Sequencing Games")) {
                    IntercomAnalytics.tackLogFirstTimeEvent(this, IntercomAnalytics.SEQUENCING_GAMES);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Shows and saves a 0 to 100 percentage in the header image, circle and spoken text. Below 100
     * the default image is used, and at 100 or more the completed image. The value is saved by
     * subcategory name in exam mode and by id otherwise.
     */
    private void setMainProgress(int total) {

        ImageView mInfographic = findViewById(R.id.progress_image).findViewById(R.id.image);

        if (isExam) {
            // Use the completed-exam image once the progress reaches 100
            if (total < 100) {
                mInfographic.setImageDrawable(getResources().getDrawable(Constants.getDefaultImage(mSubCategoryName, getApplicationContext())));
            } else {
                mInfographic.setImageDrawable(getResources().getDrawable(Constants.getImage(mSubCategoryName, getApplicationContext())));
            }

            // Saved by name, so getCurrentCardProgress can read it back for the Full Exam card.
            ProgressUtility.setProgress(getApplicationContext(), mSubCategoryName, total);
        } else {
            if (total < 100) {
                mInfographic.setImageDrawable(getResources().getDrawable(Constants.getDefaultImagebyId(mSubCategoryId)));
            } else {
                mInfographic.setImageDrawable(getResources().getDrawable(Constants.getImagebyId(mSubCategoryId)));
            }
            ProgressUtility.setProgress(getApplicationContext(), mSubCategoryId, total);

        }

        mainProgressCircle.setBarColor(mSubCategory.getSectionColor());
        mainProgressCircle.setProgress(total);
        mainProgressCircle.setContentDescription(total + " percent complete.");
    }

    /**
     * After the access check, lecture-like items go to launchDisplayArticleActivity. Everything
     * else first runs downloadContent, which downloads only when isExam is true, and then starts
     * McqLsacActivity in study mode. Both paths keep the start button disabled until the launch
     * succeeds or fails.
     */
    public void openMultipleChoiceActivity(int id, String title, String type, boolean isExam, boolean hasReview) {

        if (loadStoreIfNoAccess()) return;

        if (!LSAT_LECTURE_IDS.contains(id) && !type.equalsIgnoreCase("Lecture") && !type.equalsIgnoreCase("Practice Essay") && !type.equalsIgnoreCase("Performance Test")) {

            downloadContent(title, isExam, new DownloadResponse() {
                @Override
                public void onSuccess() {

                    // Create and start the intent
                    Intent intent = new Intent(ActionActivity.this, McqLsacActivity.class);
                    intent.putExtra("EXTRA_TITLE", title);
                    intent.putExtra("EXTRA_ID", id);
                    intent.putExtra("EXTRA_TYPE", type);
                    intent.putExtra("EXTRA_IS_EXAM", isExam);
                    intent.putExtra(KEY_SUBCATEGORY_MENU_ID, mSubCategoryId);
                    if (Utility.isBarMax()) {
                        if (mFilter != null && mFilter.equalsIgnoreCase("Multiple Choice")) {
                            intent.putExtra("EXTRA_TEST_MODE", true);
                        }
                        // Under Utility.isBarMax(), titles starting with "OPE" in any case start
                        // straight away, skipping the resume prompt.
                        if (title.toUpperCase().matches("OPE.*")) {
                            startActivityForResult(intent, REQUEST_CODE_MCQLSAC_STUDY_MODE);
                            return;
                        }
                    }


                    // hasReview means a review exists for this category. The user then chooses Resume,
                    // which sets EXTRA_IS_RESUMED, Restart or Cancel.
                    if (hasReview) {
                        BottomSheetPopUpButton resumeButton = new BottomSheetPopUpButton(R.string.resume, BottomSheetPopUpButton.ButtonColor.Colored, (up, v) -> up.dismiss(() -> {
                            intent.putExtra("EXTRA_IS_RESUMED", true);
                            startActivityForResult(intent, REQUEST_CODE_MCQLSAC_STUDY_MODE);
                        }));

                        BottomSheetPopUpButton restartButton = new BottomSheetPopUpButton(R.string.restart, BottomSheetPopUpButton.ButtonColor.Colored, (up, v) -> up.dismiss(() -> startActivityForResult(intent, REQUEST_CODE_MCQLSAC_STUDY_MODE)));

                        BottomSheetPopUpButton cancelButton = new BottomSheetPopUpButton(R.string.cancel, BottomSheetPopUpButton.ButtonColor.Transparent, (up, v) -> up.cancel());

                        ArrayList<BottomSheetPopUpButton> bpbList = new ArrayList<>();
                        bpbList.add(resumeButton);
                        bpbList.add(restartButton);
                        bpbList.add(cancelButton);

                        BottomSheetPopUp pu = new BottomSheetPopUp(ActionActivity.this, bpbList);
                        pu.show();
                        // Buttons are re-enabled while the sheet is open, so after Cancel the card
                        // can still be used.
                        reEnableButtons();

                    } else {
                        startActivityForResult(intent, REQUEST_CODE_MCQLSAC_STUDY_MODE);
                    }
                }

                @Override
                public void onError() {

                    // Re-enable the clicked buttons
                    reEnableButtons();
                }
            });
        } else {
            launchDisplayArticleActivity(id, title, type, isExam);
        }
    }

    /**
     * Chooses the article screen by Utility.isBarMax() and fills it from the media details that
     * setDataForCard stored for the id; without details it logs an error and stops. A local file
     * opens directly. Otherwise LaunchVideoTask fetches the lesson and onPostExecute opens the
     * screen with the URL.
     */
    private void launchDisplayArticleActivity(int id, String title, String type, boolean isExam) {
        if (Utility.isBarMax()) {
            intentDAA = new Intent(ActionActivity.this, DisplayArticleActivity.class);
        } else {
            intentDAA = new Intent(ActionActivity.this, DisplayArticleActivityLsatMax.class);
        }

        MediaDetails mediaDetails = sMediaDetailsMap.get(id);
        if (mediaDetails == null) {
            APILogManager.getManager().logError(this, APILogManager.ErrorType.GenericError, "Media details are null for id: " + id + " with title:" + title);
            reEnableButtons();
            return;
        } else {
            intentDAA.putExtra("VIDEO_NAME", mediaDetails.getName());
            intentDAA.putExtra("video_url", mediaDetails.getUrl());
            intentDAA.putExtra("VIDEO_TITLE", mediaDetails.getDisplayTitle());
            intentDAA.putExtra("VIDEO_CAT_ID", mediaDetails.getID());
        }

        intentDAA.putExtra("EXTRA_TITLE", title);
        intentDAA.putExtra("EXTRA_ID", id);
        intentDAA.putExtra("EXTRA_TYPE", type);
        intentDAA.putExtra("EXTRA_IS_EXAM", isExam);
        intentDAA.putExtra(KEY_SUBCATEGORY_MENU_ID, mSubCategoryId);
        intentDAA.putExtra(KEY_SUBCATEGORY_TITLE, mSubCategory.getTitle());
        // Loading view shown while the lecture is fetched
        final CustomDownloadView loadingView = new CustomDownloadView(this);
        // Runs with the task's JSON. The loading view is closed before parsing, and the buttons
        // are re-enabled after it, so both also happen when parsing fails.
        Handler mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // end loading view
                JSONObject json = (JSONObject) msg.obj;
                loadingView.dismiss();
                onPostExecute(json, id);
                reEnableButtons();
            }
        };

        // Only lectures (by id or type), practice essays and the ids 131 and 612 are fetched here.
        // Any other type, or a missing media name, opens the screen without a URL.
        if (mediaDetails.getName() != null && (LSAT_LECTURE_IDS.contains(id) || type.equalsIgnoreCase("Lecture") || type.equalsIgnoreCase("Practice Essay") || id == 131 || id == 612)) {
            // A file already on the device opens without a network fetch.
            if (mFileStorageManager.doesFileExist(mediaDetails.getName())) {
                intentDAA.putExtra("VIDEO_NAME", mediaDetails.getName());
                startActivity(intentDAA);

            } else {
                loadingView.create();
                // The loading title uses "Lecture" when Utility.isLsatMax() is true and the
                // section type otherwise, inserted into the loading_placeholder format string.
                loadingView.updateTitle(String.format(Locale.getDefault(), getString(R.string.loading_placeholder), isLSATOrExams ? "Lecture" : type));
                loadingView.show();
                new LaunchVideoTask(activity, mediaDetails.getName(), mHandler).execute();
            }
        } else {
            startActivity(intentDAA);
        }
    }

    /**
     * Parses LaunchVideoTask's reply, whose "response" string is itself JSON holding success and
     * either video_url or reason. On success it stores the URL on the media details and opens the
     * article screen. Under Utility.isLsatMax(), "No internet connection" shows a popup and any
     * other reason closes this screen and opens the store. Under Utility.isBarMax() it opens the
     * screen with a null URL. Any missing key is logged and ends the method.
     */
    private void onPostExecute(JSONObject json, Integer currentCatID) {
        MediaDetails mediaDetails = new MediaDetails();
        // Falls back to an empty MediaDetails, whose name is null, when the id has no entry.
        if (sMediaDetailsMap.containsKey(currentCatID)) {
            mediaDetails = sMediaDetailsMap.get(currentCatID);
        }

        String videoURL;
        JSONObject jsonObject;
        String reason;
        try {
            videoURL = json.getString("response");
            jsonObject = new JSONObject(videoURL);
            // Requires a lesson_name key to be present; its value is not read.
            json.getString("lesson_name");
        } catch (JSONException e) {
            Log.e("LS+ActionActivity", "error while extracting the lesson name or the response from the json");
            return;
        }

        boolean success;
        try {
            success = jsonObject.getBoolean("success");
        } catch (JSONException e) {
            Log.e("LS+ActionActivity", "error while extracting success value from the json");
            return;
        }

        if (success) {
            String urlThatIsBeingLaunched;
            try {
                urlThatIsBeingLaunched = jsonObject.getString("video_url");
            } catch (JSONException e) {
                Log.e("LS+ActionActivity", "Failed to extract the video url");
                return;
            }
            if (urlThatIsBeingLaunched != null) {
                // The URL is stored on the shared map entry, so later lookups for this id see it
                // too.
                mediaDetails.setUrl(urlThatIsBeingLaunched);
                intentDAA.putExtra("VIDEO_NAME", mediaDetails.getName());
                intentDAA.putExtra("video_url", urlThatIsBeingLaunched);
                startActivity(intentDAA);
            }
        } else {
            try {
                reason = jsonObject.getString("reason");
            } catch (JSONException e) {
                Log.e("LS+ActionActivity", "Failed to extract the reason");
                return;
            }
            if (reason != null && isLSATOrExams) {
                if (reason.equals("No internet connection")) {
                    new PopUpController(getLifecycle(), this, R.drawable.popup_caution, R.string.error, API.ErrorType.network.getErrorDescription(), R.string.dismiss);
                } else {
                    finish();
                    Utility.loadTheStore(activity);
                }
            } else if (reason != null && Utility.isBarMax()) {
                intentDAA.putExtra("VIDEO_NAME", mediaDetails.getName());
                intentDAA.putExtra("video_url", (String) null);
                startActivity(intentDAA);
            }
        }
    }

    /**
     * Opens the per-category review; it is also reached from the study-mode result in
     * onActivityResult.
     */
    protected void openMCQReviewActivity(int id, String title, String type) {
        Intent intent = new Intent(this, MCQReviewActivity.class);
        intent.putExtra("EXTRA_TITLE", title);
        intent.putExtra("EXTRA_ID", id);
        intent.putExtra("EXTRA_TYPE", type);
        startActivity(intent);
    }

    /**
     * Exam results only set the flag. onResume runs after this callback, and its new
     * showReviewExamTask opens the review once sessions are found. Study results with OPEN_REVIEW
     * open MCQReviewActivity at once from the returned id, title and sec_type.
     */
    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_MCQLSAC_EXAM_MODE) {
            if (resultCode == RESULT_OK) {
                openReviewRightAfterExam = data.getBooleanExtra("OPEN_REVIEW", false);
            }
        } else if (requestCode == REQUEST_CODE_MCQLSAC_STUDY_MODE) {
            if (resultCode == RESULT_OK) {
                if (data.getBooleanExtra("OPEN_REVIEW", false)) {
                    // Defaults to 0 when the result carries no id.
                    int categoryId = data.getIntExtra("id", 0);
                    String type = data.getStringExtra("sec_type");
                    openMCQReviewActivity(categoryId, data.getStringExtra("title"), type);
                }
            }
        }
    }

    /**
     * Returns the id of the open card's row, or -1 when there is no data or the row has no id. An
     * index out of range is caught and logged, and the method still returns -1.
     */
    private int getCurrentCardID() {
        int id = -1;

        try {
            if (dataModel != null && dataModel.get(currentOpenCard - 1) != null) {
                try {
                    id = (int) dataModel.get(currentOpenCard - 1).get("id");
                } catch (NullPointerException e) {
                    id = -1;
                }
            }
        } catch (Exception e) {
            APILogManager.getManager().logError(this, APILogManager.ErrorType.GenericError, "Error in data model : " + e.getMessage() + " with subcategory: " + mSubCategoryName + " ,id: " + mSubCategoryId);
        }

        return id;
    }

    /**
     * Progress of the open card as a double for the rating check. Card 1 in exam mode is the
     * synthetic row, so it reads the value that setMainProgress saved by subcategory name. Other
     * cards divide finished by total without rounding: 3 of 8 gives 37.5.
     */
    private double getCurrentCardProgress() {
        int finished_q;
        int total_q;
        double progress = 0;

        if (isExam && currentOpenCard == 1) {
            // using LSAT/BarMax flex exam
            progress = ProgressUtility.getProgress(getApplicationContext(), mSubCategoryName);
        } else if (dataModel != null && dataModel.size() > 0 && dataModel.get(currentOpenCard - 1) != null) {
            try {
                finished_q = (int) dataModel.get(currentOpenCard - 1).get("FINISHED_QUESTIONS");
                total_q = (int) dataModel.get(currentOpenCard - 1).get("total_questions");
                if (finished_q >= 1 || total_q > 0) {
                    progress = ((double) finished_q * 100) / total_q;
                }
            } catch (NullPointerException e) {
                progress = 0;
            }
        }

        return progress;
    }

    /**
     * Builds the spoken description of a card. Under Utility.isBarMax() there is no prefix.
     * Otherwise the icon picks one: a flashcard at 40 percent reads ". flashcards. Name . 40
     * percent complete.. Tap here to access its actions." Icons not listed, such as the lecture
     * icon, get an empty prefix.
     */
    public static String getActionContentDescription(int imgResId, String sectionName, int progress) {

        if (Utility.isBarMax()) {
            return ". " + sectionName + " . " + progress + " percent complete.. Tap here to access its actions.";
        } else {
            String prefix = "";
            switch (imgResId) {
                case R.drawable.action_image_exam:
                case R.drawable.action_image_video:
                    prefix = ". ";
                    break;
                case R.drawable.action_image_flashcard:
                    prefix = ". flashcards";
                    break;
                case R.drawable.action_image_mcq:
                    prefix = ". MCQ";
                    break;
                case R.drawable.action_image_writing:
                    prefix = ". writing";
                    break;
            }

            return prefix + ". " + sectionName + " . " + progress + " percent complete.. Tap here to access its actions.";
        }
    }

    /**
     * Media facts for one category: the file name used for storage and download lookups, the
     * display title, the id as a string, and the URL once fetched. The constructor takes them in
     * the order id, name, title.
     */
    private static class MediaDetails {
        private String mName;
        private String mTitle;
        private String mID;
        private String mUrl;

        /**
         * Used by onPostExecute when the map has no entry; every field stays null.
         */
        MediaDetails() {

        }

        MediaDetails(String ID, String name, String title) {
            mName = name;
            mTitle = title;
            mID = ID;
        }

        void setUrl(String url) {
            this.mUrl = url;
        }

        String getID() {
            return mID;
        }

        String getName() {
            return mName;
        }

        String getDisplayTitle() {
            return mTitle;
        }

        String getUrl() {
            return mUrl;
        }

    }

    /**
     * Handles download progress broadcasts carrying lectureName and progress. It updates every
     * registered card whose stored media name matches. Any broadcast sets the button to "Stop"
     * with the cancel listener, values from 1 to 99 show the spinner, and 100 hides it and
     * switches the button to "Delete".
     */
    static class MyBroadcast extends BroadcastReceiver {

        /**
         * Category id to the views and listeners of that card; a later add for the same id
         * replaces the older helper.
         */
        private HashMap<Integer, BroadcastHelper> mBroadcastHelperMap;

        MyBroadcast() {
            mBroadcastHelperMap = new HashMap<>();
        }

        void addToBroadcastMap(Integer mId, BroadcastHelper broadcastHelper) {
            mBroadcastHelperMap.put(mId, broadcastHelper);
        }

        @Override
        public void onReceive(Context ctxt, Intent i) {

            // Matched against the media file names kept in sMediaDetailsMap.
            String intentName = i.getStringExtra("lectureName");

            // iterates over the broadcast helper map, to check for categories with matching name
            // then, iterates over updates (such as ui) if found
            for (Integer mId : mBroadcastHelperMap.keySet()) {

                // Ids with no entry in the static map, or with an empty name, are skipped.
                if (sMediaDetailsMap.containsKey(mId)) {
                    String name = sMediaDetailsMap.get(mId).getName();
                    if (TextUtils.isEmpty(name)) continue;
                    if (name.equals(intentName)) {
                        BroadcastHelper updateViewsFromIntentMap = mBroadcastHelperMap.get(mId);
                        CircularProgressView mProgressView = updateViewsFromIntentMap.mProgressView;
                        AppCompatButton mStopButton = updateViewsFromIntentMap.mStopButton;

                        if (updateViewsFromIntentMap.mProgressView != null) {

                            // Defaults to 0 when the extra is missing, which leaves the spinner's
                            // visibility unchanged.
                            int progress = i.getIntExtra("progress", 0);

                            if (progress > 0 && progress < 100) {
                                mProgressView.setVisibility(View.VISIBLE);
                            }

                            mStopButton.setText("Stop");
                            mStopButton.setOnClickListener(updateViewsFromIntentMap.mCancelListener);
                            mProgressView.setProgress(progress);

                            if (progress == 100) {
                                mProgressView.setVisibility(View.GONE);
                                mStopButton.setText("Delete");
                                mStopButton.setOnClickListener(updateViewsFromIntentMap.mDeleteListener);
                            }
                        }
                    }
                }
            }

        }

        // Helper class to keep the broadcaster in sync with the download progress of the ui

        static class BroadcastHelper {
            AppCompatButton mStopButton;
            View.OnClickListener mCancelListener;
            /**
             * Set after construction by setDataForCard; onReceive installs it when progress
             * reaches 100.
             */
            View.OnClickListener mDeleteListener;
            CircularProgressView mProgressView;

            BroadcastHelper(AppCompatButton stopButton, View.OnClickListener onClickListener, CircularProgressView progressView) {

                mStopButton = stopButton;
                mCancelListener = onClickListener;
                mProgressView = progressView;

            }
        }
    }


}
