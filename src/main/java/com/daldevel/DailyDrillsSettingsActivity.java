/*
 * Lets the user turn daily drill notifications on or off and clear daily drill history. The switch
 * reads from and writes straight to shared preferences. Clearing disables the tapped button, asks
 * for confirmation in a pop-up, then calls the server reset action. On success it clears local
 * history and both last-drill preference values, and sets RESULT_OK so that DailyDrillsActivity
 * reloads. Cancel, dismissing the pop-up, success, error and the nothing-to-clear case each
 * re-enable the button.
 */
package com.daldevel;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;

import com.daldevel.testMaxAPI.API;
import com.daldevel.testMaxAPI.APIRequest;
import com.daldevel.testMaxAPI.APIResult;
import com.daldevel.testMaxAPI.ProcessAPIResponse;
import com.daldevel.util.SharedPreferenceUtility;
import com.daldevel.util.database.DailyDrillsDbUtil;
import com.daldevel.view.popup.PopUpController;
import com.daldevel.view.popup.views.PopUpButton;
import com.daldevel.view.popup.views.PopUpButtonGroup;
import com.daldevel.view.popup.views.PopUpHeader;

public class DailyDrillsSettingsActivity extends BaseActivity {

    private SwitchCompat notification;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_daily_drills_settings);
        findViewById(R.id.back).setOnClickListener(this::onClickBack);
        findViewById(R.id.clear_history).setOnClickListener(this::onClickClearHistory);
        notification = findViewById(R.id.notification);
        // The stored state is applied before the listener is attached, so setting the initial
        // value doesn't write it back.
        notification.setChecked(SharedPreferenceUtility.getDailyDrillsEnabled(this));
        notification.setOnCheckedChangeListener((buttonView, isChecked) ->
                SharedPreferenceUtility.setDailyDrillsEnabled(this, isChecked));
    }

    public void onClickBack(View view) {
        finish();
    }

    public void onClickClearHistory(View button) {
        // Disabled at once so repeated taps can't open a second pop-up or send a second request
        // while one is pending.
        button.setEnabled(false);

        // A stored value of 0 counts as no history: the success message is shown without any
        // server call.
        if (SharedPreferenceUtility.getLastDailyDrills(this) == 0) {
            Toast.makeText(this, "History cleared!", Toast.LENGTH_LONG).show();
            button.setEnabled(true);
            return;
        }
        PopUpHeader header = new PopUpHeader(DailyDrillsSettingsActivity.this,
                R.drawable.popup_caution,
                R.string.reset_progress,
                R.string.reset_daily_progress_desc);

        PopUpButton cancel = new PopUpButton(DailyDrillsSettingsActivity.this,
                PopUpButton.ButtonStyle.TransparentRoundedEnabled,
                R.string.cancel, (controller, view) -> {
            controller.dismissPopUp();
            button.setEnabled(true);
        });

        PopUpButton tryAgain = new PopUpButton(DailyDrillsSettingsActivity.this,
                PopUpButton.ButtonStyle.ColoredRoundedEnabled,
                R.string.reset, (controller, view) -> {
            // The button stays disabled after the pop-up closes until the request succeeds or
            // fails.
            processAPICall(button);
            controller.dismissPopUp();
        });


        PopUpButtonGroup popUpButtons = new PopUpButtonGroup(DailyDrillsSettingsActivity.this,
                PopUpButtonGroup.ButtonOrientation.Horizontal, cancel, tryAgain);

        PopUpController popUp = new PopUpController(DailyDrillsSettingsActivity.this,
                header, null, popUpButtons, null);
        // Back or a tap outside the pop-up cancels it; the button then works again.
        popUp.createPopUp(true).setOnCancelListener(dialog -> button.setEnabled(true));
    }

    private void processAPICall(View button) {
        API.getManager().process(this, new APIRequest(this, API.Action.DailyDrillsReset),
                new ProcessAPIResponse() {
                    @Override
                    public void onSuccess(APIResult apiResult) {
                        try {
                            // Decoding comes first, so local history and preferences are cleared
                            // only after the server reports success; if decoding throws, the error
                            // path runs instead.
                            apiResult.decodeResult(String.class);
                            DailyDrillsDbUtil.clearHistory(DailyDrillsSettingsActivity.this);
                            Toast.makeText(DailyDrillsSettingsActivity.this, "History cleared!", Toast.LENGTH_LONG).show();
                            // Zeroing these makes the next tap on Clear history take the early
                            // return above.
                            SharedPreferenceUtility.setLastDailyDrills(DailyDrillsSettingsActivity.this, 0);
                            SharedPreferenceUtility.setLastDayDailyDrills(DailyDrillsSettingsActivity.this, 0L);
                            // Tells DailyDrillsActivity, which started this screen for a result,
                            // to clear and reload its list.
                            setResult(RESULT_OK);
                            button.setEnabled(true);
                        } catch (API.TestMaxException e) {
                            onError(e.getErrorType());
                        } catch (Exception e) {
                            onError(API.ErrorType.genericError);
                        }
                    }

                    @Override
                    public void onError(API.ErrorType errorType) {
                        // The same message is shown whatever the error type is.
                        new PopUpController(getLifecycle(), DailyDrillsSettingsActivity.this,
                                R.drawable.popup_caution, R.string.error,
                                R.string.daily_drills_reset_error, R.string.dismiss);
                        button.setEnabled(true);
                    }
                });
    }
}
