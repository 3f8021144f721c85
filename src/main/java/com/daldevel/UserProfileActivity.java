/*
 * Shows and edits the user's profile screen. It fills name, email, username, exam date, the
 * notification switch, the new-UI switch and either a state selector or an accommodation-timer row
 * from stored preferences, then wires clicks to popups, other activities or the photo picker. A
 * photo choice goes through a permission check, EasyImage, onActivityResult, a Glide preview and
 * uploadPhoto, whose reply stores the server's photo name. Notification changes are sent to the
 * API at once, but a new username is only submitted in onStop. The exam-date label is computed on
 * a background thread kept in a field so onDestroy can interrupt it.
 */
package com.daldevel;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.res.ResourcesCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.gson.internal.LinkedTreeMap;
import com.daldevel.notifications.NotificationsManager;
import com.daldevel.section_course_flow.helper.CourseViewHelper;
import com.daldevel.section_course_flow.helper.NewUIContentUpdater;
import com.daldevel.testMaxAPI.API;
import com.daldevel.testMaxAPI.APIRequest;
import com.daldevel.testMaxAPI.APIResult;
import com.daldevel.testMaxAPI.Parameter;
import com.daldevel.testMaxAPI.ProcessAPIResponse;
import com.daldevel.testMaxAPI.helper.MBUsernameAction;
import com.daldevel.testMaxAPI.helper.SettingsType;
import com.daldevel.util.APILogManager;
import com.daldevel.util.CommonUtils;
import com.daldevel.util.ContentSyncManager;
import com.daldevel.util.KeyboardUtils;
import com.daldevel.util.MediaUtils;
import com.daldevel.util.PermissionUtils;
import com.daldevel.util.SharedPreferenceUtility;
import com.daldevel.util.Utility;
import com.daldevel.view.CircleTransform;
import com.daldevel.view.popup.PopUpController;
import com.daldevel.view.popup.PopUpDialog;
import com.daldevel.view.popup.PopUpDisplayAttributes;
import com.daldevel.view.popup.helper.PopUpButtonListener;
import com.daldevel.view.popup.views.PopUpButton;
import com.daldevel.view.popup.views.PopUpButtonGroup;
import com.daldevel.view.popup.views.PopUpHeader;
import com.daldevel.view.popup.views.PopUpInput;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import pl.aprilapps.easyphotopicker.DefaultCallback;
import pl.aprilapps.easyphotopicker.EasyImage;

public class UserProfileActivity extends BaseActivity {
    public static final String TAG = "UserProfileActivity";
    /**
     * Camera and gallery codes go to EasyImage and come back as the picked image's type; the
     * PERMISSION_ codes only reach onRequestPermissionsResult. So REQUEST_CODE_GALLERY and
     * PERMISSION_CAMERA can both be 11 without clashing.
     */
    public static final int REQUEST_CODE_CAMERA = 10;
    public static final int REQUEST_CODE_GALLERY = 11;
    public static final int PERMISSION_CAMERA = 11;
    public static final int PERMISSION_READ_STORAGE = 12;
    private AppCompatTextView mAccommodationsTextView;
    private View mAccommodationsView;
    /**
     * Last accommodation value shown in the label. It starts at 0, so when the stored value is
     * also 0 the first update returns early and the row keeps its layout text.
     */
    private int mValAccommodationsOld;
    public final static int EXAM_DATE_REQUEST_CODE = 1001;
    private View progressBarLoadAvatar;
    private ImageView profileImageView;
    private AppCompatTextView nameTextView;
    private AppCompatTextView emailTextView;
    private AppCompatTextView examDateTextView;
    private AppCompatEditText usernameText;
    private SwitchCompat notificationSwitch;
    private View stateView;
    private AppCompatTextView stateNameTextView;
    /**
     * Latest exam-date worker; initDaysLeft replaces it on each call and onDestroy interrupts it.
     */
    private Thread thread;
    /**
     * Written on the worker thread and read inside the runOnUiThread block that the same worker
     * posts.
     */
    private String finalExamDateStr = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title feature has to be requested before setContentView adds content to the
        // window.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_user_profile_layout);
        // Views must be bound first, because initUI reads and fills the fields set here.
        connectUIElements();
        initUI();
    }

    private void initUI() {
        // In this branch the state selector replaces the accommodation row, and the new-UI switch
        // is hidden.
        if(Utility.isBarMax()){
            findViewById(R.id.accommodationTimerLayout).setVisibility(View.GONE);
            stateView.setVisibility(View.VISIBLE);
            // If no state is stored, the label keeps whatever the layout gives it.
            if(SharedPreferenceUtility.getState(this)!=null){
                stateNameTextView.setText(SharedPreferenceUtility.getState(this));
            }
            stateView.setOnClickListener(v -> SelectStateActivity.startActivity(this));
            findViewById(R.id.newUISelectLayout).setVisibility(View.GONE);
        }else {
            updateAccommodationTimerText(false);
            PopUpHeader header = new PopUpHeader(this, R.drawable.popup_timeup, R.string.add_time_accommodation, R.string.content_accommodation_timer);
            final StringBuilder builder = new StringBuilder();
            // The input starts from the label's value when the popup is built. The click handler
            // below refreshes it with updateInitVal, because the same dialog is reused for every
            // tap.
            PopUpInput input = new PopUpInput(PopUpInput.InputType.AccommodationTimer, mValAccommodationsOld, (baseController, inputText) -> {
                builder.setLength(0);
                builder.append(inputText);
            });
            PopUpDisplayAttributes attributes = new PopUpDisplayAttributes(Boolean.TRUE, true, true);
            PopUpButton button1 = new PopUpButton(this, PopUpButton.ButtonStyle.TransparentRoundedEnabled, R.string.cancel, PopUpButton.DISMISS_BUTTON_ACTION);
            PopUpButton button2 = new PopUpButton(this, PopUpButton.ButtonStyle.ColoredRoundedEnabled, R.string.submit, (popUpController1, v1) -> {
                // Submit stores the percentage the popup shows ("25%" is 25) first, then refreshes the
                // label, which logs the change when the value differs.
                SharedPreferenceUtility.setAccommodationTimerValue(this, Integer.parseInt(((AppCompatTextView) v1.getRootView().findViewById(R.id.accommodationMultiplierText)).getText().toString().replace("%", "")));
                updateAccommodationTimerText(true);
                popUpController1.dismissPopUp();
            });
            PopUpButtonGroup group = new PopUpButtonGroup(this, PopUpButtonGroup.ButtonOrientation.Horizontal, button1, button2);
            // Built once here; each tap on the accommodation row reuses this instance.
            final PopUpDialog dialog = new PopUpController(this, header, input, group, attributes).createPopUp(false);
            mAccommodationsView.setOnClickListener(view -> {
                // Resets the popup to the currently shown percentage, so an earlier unsubmitted
                // edit doesn't carry over.
                dialog.updateInitVal(mValAccommodationsOld);
                dialog.show();
            });
        }

        AppCompatTextView textView = (AppCompatTextView)findViewById(R.id.terms_and_policy);
        CommonUtils.deleteUnderline(textView);
        // Needed so links inside the terms text respond to taps rather than showing as plain text.
        textView.setMovementMethod(LinkMovementMethod.getInstance());

        profileImageView.setOnClickListener(v -> showCaptureDialog());
        examDateTextView.setOnClickListener(v -> startActivityForResult(new Intent(this, ExamDateSelectionActivity.class), EXAM_DATE_REQUEST_CODE));
        // The listener is attached before the stored state is restored. If the saved value differs
        // from the layout's default, restoring it calls updateNotificationSettings and sends an
        // API request.
        notificationSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> updateNotificationSettings(isChecked));
        notificationSwitch.setChecked(SharedPreferenceUtility.getNotificationsEnabled(this));
        setUserProfilePhoto();
        if (!TextUtils.isEmpty(SharedPreferenceUtility.getUserEmail(this))) {
            emailTextView.setText(SharedPreferenceUtility.getUserEmail(this));
        } else {
            emailTextView.setVisibility(View.GONE);
        }

        final String firstName = SharedPreferenceUtility.getFirstName(this);
        final String lastName = SharedPreferenceUtility.getLastName(this);
        // The name is built before the emptiness check, so a single empty part still shows. For
        // example, "Ann" and "" give "Ann " with a trailing space.
        final String fullName = firstName + " " + lastName;
        if (TextUtils.isEmpty(firstName) && TextUtils.isEmpty(lastName)) {
            nameTextView.setVisibility(View.GONE);
        }else {
            nameTextView.setText(fullName);
        }

        if (!TextUtils.isEmpty(SharedPreferenceUtility.getUserName(this))) {
            usernameText.setText(SharedPreferenceUtility.getUserName(this));
        } else {
            // Clearing the field explicitly means onStop later compares an empty entry, which it
            // never submits.
            usernameText.setText("");
        }

        final SwitchCompat uiSelect = (SwitchCompat) findViewById(R.id.newUISelect);
        // Unlike the notification switch, the stored state is set before the listener exists, so
        // restoring it neither saves nor logs a change.
        uiSelect.setChecked(CourseViewHelper.getDisplayNewCourseUI(this));
        uiSelect.setOnCheckedChangeListener((compoundButton, b) -> {
            CourseViewHelper.setDisplayNewCourseUI(this, b);
            NewUIContentUpdater.logUserUIVersionChange(getApplicationContext(), b);
        });

        // In this case all three reset rows and the new-UI switch are hidden.
        if(Utility.isLSATExamApp()){
            findViewById(R.id.clear_history).setVisibility(View.GONE);
            findViewById(R.id.clear_history_on_flashcard).setVisibility(View.GONE);
            findViewById(R.id.clear_lecture_progress).setVisibility(View.GONE);
            findViewById(R.id.newUISelectLayout).setVisibility(View.GONE);
        }

        initDaysLeft();
    }

    /**
     * Reads the stored percentage and does nothing if it equals the value already shown, so
     * nothing is logged or restyled. Otherwise it logs only when isNotInitial is set, remembers
     * the value and restyles the label. For example, with 0 shown and 25 stored after submit, it
     * logs 25 and shows "25% Extra Time" in black. A stored 0 shows an italic "add" in the theme
     * colour.
     */
    private void updateAccommodationTimerText(boolean isNotInitial) {
        final int currentVal = SharedPreferenceUtility.getAccommodationTimerValue(this);
        if(mValAccommodationsOld == currentVal) {
            return;
        }
        if(isNotInitial) {
            APILogManager.getManager().log(this, APILogManager.Action.accomodationTime, currentVal);
        }
        mValAccommodationsOld = currentVal;
        if(currentVal == 0){
            mAccommodationsTextView.setText("add");
            mAccommodationsTextView.setTypeface(ResourcesCompat.getFont(this, R.font.museo_sans_300_italic));
            mAccommodationsTextView.setTextColor(getResources().getColor(R.color.app_theme_color));
        }else{
            mAccommodationsTextView.setText((currentVal)+"% Extra Time");
            mAccommodationsTextView.setTypeface(ResourcesCompat.getFont(this, R.font.museo_sans_300));
            mAccommodationsTextView.setTextColor(Color.BLACK);
        }
    }

    /**
     * Loads the stored URL or file path into the avatar as a circle, showing the grey account icon
     * while loading. When nothing is stored, the view keeps its layout image.
     */
    private void setUserProfilePhoto(){
        final String imageURLOrPath = SharedPreferenceUtility.getImageURLOrPath(this);
        if (!TextUtils.isEmpty(imageURLOrPath)) {
            Glide.with(this)
                    .load(imageURLOrPath)
                    .addListener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            // Returning false lets Glide continue with its normal failure handling
                            // on the target.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            // Clears the tint the placeholder icon used, so the real photo is
                            // drawn in its own colours. Returning false lets Glide still set the
                            // image.
                            profileImageView.setImageTintList(null);
                            return false;
                        }
                    })
                    .transform(new CircleTransform())
                    .placeholder(R.drawable.ico_account_grey)
                    .into(profileImageView);
        }
    }


    @SuppressLint("SetTextI18n")
    private void initDaysLeft() {
        // Reads and formats the stored exam date off the UI thread, then posts the text and its
        // accessibility description back to the UI thread. Called again from onActivityResult when
        // the date screen asks for a refresh.
        thread = new Thread(() -> {
            String examDateStr = SharedPreferenceUtility.getExamDate(getApplicationContext());
            // "2050-01-01" stands for an exam date that was never set
            if(examDateStr != null && !examDateStr.equals("2050-01-01")){
                finalExamDateStr = CommonUtils.getDateToFormatInDailyDrillsSettingUser(examDateStr);
            } else {
                finalExamDateStr = "";
            }
            // Views may only be changed on the UI thread, so the label update is posted there.
            runOnUiThread(() -> {
                if(!TextUtils.isEmpty(finalExamDateStr)) {
                    examDateTextView.setText(finalExamDateStr);
                    examDateTextView.setContentDescription("Your exam is on " + finalExamDateStr);
                }
                else {
                    examDateTextView.setText("Not Set");
                    examDateTextView.setContentDescription("Your exam date is not set. Tap Exam Date in menu to select it");
                }
            });
        });
        thread.start();
    }


    public void onNotifSettingsClicked(View view) {
        NotificationsManager.openNotificationSettings(getLifecycle(), this, view);
    }

    /**
     * Builds a two-button chooser that closes itself when opened. Each button dismisses the popup,
     * then acts at once if the permissions are held. Otherwise it requests them with its own code,
     * and onRequestPermissionsResult resumes the same action once access is granted.
     */
    protected void showCaptureDialog() {
        PopUpHeader header = new PopUpHeader(this,R.drawable.popup_app_icon,
                R.string.choose_dp,null);
        PopUpButton galleryButton = new PopUpButton(this, PopUpButton.ButtonStyle.ColoredRoundedEnabled, R.string.upload_dp_gallery,
                (baseController, v) -> {
                    baseController.dismissPopUp();
                    if (PermissionUtils.checkPermissionFromContext(UserProfileActivity.this,
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        openGallery();
                    }else {
                        PermissionUtils.requestPermission(UserProfileActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_READ_STORAGE);
                    }
                });
        PopUpButton captureButton = new PopUpButton(this, PopUpButton.ButtonStyle.ColoredRoundedEnabled, R.string.upload_dp_camera,
                (baseController, v) -> {
                    baseController.dismissPopUp();
                    if (PermissionUtils.checkPermissionFromContext(UserProfileActivity.this,
                            Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        takePicture();
                    }else {
                        PermissionUtils.requestPermission(UserProfileActivity.this, new String[]{Manifest.permission.CAMERA,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_CAMERA);
                    }
                });
        PopUpButtonGroup buttonGroup = new PopUpButtonGroup(this, PopUpButtonGroup.ButtonOrientation.Vertical,
                galleryButton, captureButton);
        PopUpController popUpController = new PopUpController(UserProfileActivity.this,header,
                null,buttonGroup,null);
        popUpController.createPopUp(true);
    }

    /**
     * Checks only the first grant result. That is the first permission in the requested array:
     * CAMERA for the camera code, READ_EXTERNAL_STORAGE for the gallery code. An empty result
     * array, as when the request is interrupted, does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_CAMERA:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    takePicture();
                }
                break;
            case PERMISSION_READ_STORAGE:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    openGallery();
                }
            default:
                break;
        }
    }

    /**
     * Looks up every view the screen uses and attaches the listeners that don't depend on stored
     * data. This must run before initUI.
     */
    private void connectUIElements(){
        progressBarLoadAvatar  = findViewById(R.id.progress_bar_load_avatar);
        profileImageView = (ImageView)findViewById(R.id.avatar);
        nameTextView = (AppCompatTextView)findViewById(R.id.name);
        emailTextView = (AppCompatTextView)findViewById(R.id.email);
        examDateTextView = (AppCompatTextView)findViewById(R.id.exam_date);
        usernameText = (AppCompatEditText) findViewById(R.id.username);
        usernameText.setOnEditorActionListener((v, actionId, event) -> {
            // Done only closes the keyboard and drops focus, and returning true consumes the
            // action. The username itself is submitted later, from onStop.
            if(actionId == EditorInfo.IME_ACTION_DONE) {
                usernameText.clearFocus();
                KeyboardUtils.hideSoftInput(UserProfileActivity.this);
                return true;
            } else {
                return false;
            }
        });
        notificationSwitch = (SwitchCompat) findViewById(R.id.notification);
        stateView = findViewById(R.id.state);
        stateNameTextView = (AppCompatTextView)findViewById(R.id.name_state);
        mAccommodationsView = findViewById(R.id.accommodationTimerLayout);
        mAccommodationsTextView = (AppCompatTextView)findViewById(R.id.accommodationTimerAdd);
        findViewById(R.id.clear_history).setOnClickListener(view -> onClickClearHistory());
        findViewById(R.id.clear_history_on_flashcard).setOnClickListener(view -> onClickClearHistoryOnFlashcard());
        findViewById(R.id.clear_lecture_progress).setOnClickListener(view -> onClickClearLectureProgress());
    }

    private void takePicture() {
        // The request code passed here comes back as the type argument of onImagesPicked.
        EasyImage.openCamera(this,REQUEST_CODE_CAMERA);
    }

    private void openGallery(){
        EasyImage.openGallery(this, REQUEST_CODE_GALLERY);
    }

    /**
     * Results are handled in order. An OK exam-date result is handled first. The
     * notification-settings code is handled next, whatever its result code. Every other result
     * goes to EasyImage, which handles the camera and gallery results.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(resultCode == RESULT_OK && requestCode == EXAM_DATE_REQUEST_CODE) {
            // The date screen sets this extra only when the label needs recomputing. Without it
            // the old label stays.
            if(data.getBooleanExtra("need_refresh", false)){
                initDaysLeft();
            }
            return;
        }
        if (requestCode == NotificationsManager.NOTIFICATION_SETTINGS_REQ_CODE) {
            NotificationsManager.checkForChangedNotifSettings(getLifecycle(), getApplicationContext());
            return;
        }

        EasyImage.handleActivityResult(requestCode, resultCode, data, this,
                new DefaultCallback() {
                    @Override
                    public void onImagesPicked(@NonNull List<File> imageFiles,
                                               EasyImage.ImageSource source, int type) {
                        // Only the first picked file is used; an empty list changes nothing.
                        if (imageFiles.size() > 0) {
                            // The local preview is shown only for the two codes this screen uses.
                            // The upload below runs for any non-empty pick.
                            if (type == REQUEST_CODE_CAMERA || type == REQUEST_CODE_GALLERY) {
                                Glide.with(UserProfileActivity.this)
                                        .load(imageFiles.get(0))
                                        .addListener(new RequestListener<Drawable>() {
                                            @Override
                                            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                                return false;
                                            }

                                            @Override
                                            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                                profileImageView.setImageTintList(null);
                                                return false;
                                            }
                                        })
                                        .transform(new CircleTransform())
                                        .error(R.drawable.ico_account_grey)
                                        .placeholder(R.drawable.ico_back_account)
                                        .into(profileImageView);
                            }
                            // The upload starts right after the preview is requested; its failure
                            // path reloads the stored photo and replaces this preview.
                            uploadPhoto(imageFiles.get(0));
                        }
                    }
                });
    }

    public void onClickBack(View view) {
        finish();
    }

    /**
     * Besides resetting answered questions, it zeroes the stored daily-drill day and count. It
     * does this before the popup closes and the reset starts.
     */
    private void onClickClearHistory(){
        createOnClearDialogs(R.string.reset_multiple_choice_answers, R.string.message_reset_multiple_choice_answers, (baseController, v) -> {
            SharedPreferenceUtility.setLastDayDailyDrills(this, 0L);
            SharedPreferenceUtility.setLastDailyDrills(this, 0);

            baseController.dismissPopUp();
            ContentSyncManager.resetProgressHistory(getApplicationContext(), ContentSyncManager.ResetType.ANSWERED);
        });
    }

    private void onClickClearHistoryOnFlashcard(){
        createOnClearDialogs(R.string.reset_flashcard_answered, R.string.message_delete_from_flashcard, (baseController, v) -> {
            baseController.dismissPopUp();
            ContentSyncManager.resetProgressHistory(getApplicationContext(), ContentSyncManager.ResetType.FLASHCARD);
        });
    }

    private void onClickClearLectureProgress(){
        createOnClearDialogs(R.string.reset_lecture_progress, R.string.message_reset_lecture_progress, (baseController, v) -> {
            baseController.dismissPopUp();
            ContentSyncManager.resetProgressHistory(getApplicationContext(), ContentSyncManager.ResetType.LECTURE);
        });
    }

    /**
     * Shared confirm dialog for the three reset actions: Cancel only dismisses, and Reset runs the
     * given listener. That listener has to dismiss the popup itself, which each caller does before
     * starting its reset.
     */
    private void createOnClearDialogs(int title, int desc, PopUpButtonListener listener){
        PopUpHeader header = new PopUpHeader(this,R.drawable.popup_caution, title, desc);
        PopUpButton button1 = new PopUpButton(this, PopUpButton.ButtonStyle.TransparentRoundedEnabled, R.string.cancel, PopUpButton.DISMISS_BUTTON_ACTION);
        PopUpButton button2 = new PopUpButton(this, PopUpButton.ButtonStyle.ColoredRoundedEnabled, R.string.reset, listener);
        PopUpButtonGroup buttonGroup = new PopUpButtonGroup(this, PopUpButtonGroup.ButtonOrientation.Horizontal, button1,button2);
        PopUpController popUpController = new PopUpController(this,header, null,buttonGroup,null);
        popUpController.createPopUp(true);
    }

    /**
     * Sends the resized image bytes and shows the spinner until a reply arrives. A null resize
     * result returns at once, leaving the preview in place and nothing uploaded.
     */
    void uploadPhoto(File file) {
        byte[] dp = MediaUtils.getResizedBitmap(file, this);
        if (dp != null) {
            progressBarLoadAvatar.setVisibility(View.VISIBLE);
            API.uploadImage(getApplicationContext(), dp, new ProcessAPIResponse() {
                @Override
                public void onSuccess(APIResult apiResult) {
                    progressBarLoadAvatar.setVisibility(View.GONE);
                    try {
                        // The reply is decoded as a map. When "photo_name" is missing, nothing is
                        // stored and the preview stays. Decode failures go to onError.
                        LinkedTreeMap obj = apiResult.decodeResult(LinkedTreeMap.class);
                        if (obj.containsKey("photo_name")) {
                            SharedPreferenceUtility.setImageURL(UserProfileActivity.this, (String) obj.get("photo_name"));
                        }
                    } catch (API.TestMaxException e) {
                        onError(e.getErrorType());
                    } catch (Exception e) {
                        onError(API.ErrorType.genericError);
                    }
                }

                @Override
                public void onError(API.ErrorType errorType) {
                    // Hides the spinner and reloads the stored photo, replacing the unsent
                    // preview. It then builds the caution popup with the error's description.
                    progressBarLoadAvatar.setVisibility(View.GONE);
                    setUserProfilePhoto();
                    PopUpController popUpController = new PopUpController(getLifecycle(),UserProfileActivity.this,
                            R.drawable.popup_caution,R.string.error,errorType.getErrorDescription(),
                            R.string.dismiss);
                }
            });
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The worker exists only after initUI has called initDaysLeft; interrupting it asks it to
        // stop once the screen is gone.
        if(thread != null)
            thread.interrupt();
    }

    /**
     * Saves the choice locally first, then sends it through processSilently without a callback.
     * The local preference therefore changes whatever the server replies.
     */
    private void updateNotificationSettings(boolean isNotificationsEnabled) {
        SharedPreferenceUtility.setNotificationsEnabled(this, isNotificationsEnabled);
        Parameter parameter = new Parameter(Parameter.ID.settings, new SettingsType(SettingsType.Case.mb_notifications, isNotificationsEnabled).getJsonString());
        APIRequest request = new APIRequest(getApplicationContext(), API.Action.UpdateUserProfileSettings, parameter);
        API.getManager().processSilently(getApplicationContext(), request);
    }

    /**
     * Sends an update action with the new name. The name is stored locally only after the reply
     * decodes as a String. Any TestMaxException during decoding shows the "already taken" toast.
     * Other exceptions and request errors show the error description as a toast.
     */
    private void submitUsername(final String username) {
        ArrayList<Parameter> parameters = new ArrayList<>();
        parameters.add(new Parameter(Parameter.ID.action, MBUsernameAction.update.getCode()));
        parameters.add(new Parameter(Parameter.ID.obj, username));
        APIRequest request = new APIRequest(getApplicationContext(), API.Action.MessageBoardUsername, parameters);
        API.getManager().process(getApplicationContext(), request, new ProcessAPIResponse() {
            @Override
            public void onSuccess(APIResult apiResult) {
                try {
                    apiResult.decodeResult(String.class);
                    SharedPreferenceUtility.setUserName(getApplicationContext(), username);
                } catch(API.TestMaxException e) {
                    Toast.makeText(getApplicationContext(),
                            "The username you requested is already taken.",
                            Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                    onError(API.ErrorType.genericError);
                }
            }

            @Override
            public void onError(API.ErrorType errorType) {
                Toast.makeText(getApplicationContext(),
                        errorType.getErrorDescription(),
                        Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Submission happens when the screen stops, not on each edit. A null editor text counts as
        // empty.
        String enteredUsername = usernameText.getText() != null
                ? usernameText.getText().toString() : "";
        // An empty entry is never sent, so clearing the field keeps the old name. An unchanged
        // name is skipped to avoid a request on every stop.
        if (!TextUtils.isEmpty(enteredUsername) &&
                !SharedPreferenceUtility.getUserName(getApplicationContext()).equals(enteredUsername)) {
            submitUsername(enteredUsername);
        }
    }
}
