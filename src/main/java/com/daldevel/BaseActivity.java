package com.daldevel;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.app.AppCompatActivity;

import com.daldevel.util.SharedPreferenceUtility;
import com.daldevel.view.popup.PopUpController;
import com.daldevel.view.popup.views.PopUpButton;
import com.daldevel.view.popup.views.PopUpButtonGroup;
import com.daldevel.view.popup.views.PopUpHeader;

/**
 * Base of the app's screens. Besides the AppCompat activity it offers the app review prompt that
 * RatingsManager decides on.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * Asks whether the user enjoys the app. "Yes" opens the app's page in the store it was
     * installed from, so the user can rate it; the other button only closes the prompt.
     * RatingsManager has already recorded the request date when this is called.
     */
    public void showRatingDialogue() {
        PopUpHeader header = new PopUpHeader(this, R.drawable.popup_app_icon,
                R.string.are_you_enjoying, R.string.rating_description);
        PopUpButton rateButton = new PopUpButton(this, PopUpButton.ButtonStyle.ColoredRoundedEnabled,
                R.string.yes, (controller, view) -> {
                    controller.dismissPopUp();
                    openStorePage();
                });
        PopUpButton laterButton = new PopUpButton(this, PopUpButton.ButtonStyle.TransparentRoundedEnabled,
                R.string.rating_not_now, (controller, view) -> controller.dismissPopUp());
        PopUpButtonGroup buttonGroup = new PopUpButtonGroup(this,
                PopUpButtonGroup.ButtonOrientation.Vertical, rateButton, laterButton);
        new PopUpController(this, header, null, buttonGroup, null).createPopUp(true);
    }

    private void openStorePage() {
        String storeUri = SharedPreferenceUtility.isAmazonStore(this)
                ? "amzn://apps/android?p=" + getPackageName()
                : "market://details?id=" + getPackageName();
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(storeUri)));
        } catch (ActivityNotFoundException e) {
            // No store app on the device: open the store's web page instead.
            String webUri = SharedPreferenceUtility.isAmazonStore(this)
                    ? "https://www.amazon.com/gp/mas/dl/android?p=" + getPackageName()
                    : "https://play.google.com/store/apps/details?id=" + getPackageName();
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(webUri)));
        }
    }
}
