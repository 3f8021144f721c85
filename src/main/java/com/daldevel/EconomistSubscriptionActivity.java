/*
 * Shows a subscription offer screen whose description is rendered from built-in HTML, and reveals
 * a mailing-address form that is validated and submitted to the server for users holding the
 * required package. onCreate binds the views in initLayouts before setupListeners attaches click
 * handlers, since the handlers read those fields. The redeem card checks package ownership, and
 * the submit card runs checkIfFieldsAreEmpty and then subscribeToEconomist. Its response callback
 * shows a success or failure popup and may record an active subscription flag in shared
 * preferences. The back button and some popup dismissals all go through onBackPressed, which adds
 * a custom exit transition.
 */
package com.daldevel;

import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;

import com.daldevel.testMaxAPI.API;
import com.daldevel.testMaxAPI.APIRequest;
import com.daldevel.testMaxAPI.APIResult;
import com.daldevel.testMaxAPI.Parameter;
import com.daldevel.testMaxAPI.ProcessAPIResponse;
import com.daldevel.util.SharedPreferenceUtility;
import com.daldevel.util.database.StoreDBUtil;
import com.daldevel.view.popup.PopUpController;
import com.daldevel.view.popup.PopUpDisplayAttributes;
import com.daldevel.view.popup.views.PopUpButton;
import com.daldevel.view.popup.views.PopUpButtonGroup;
import com.daldevel.view.popup.views.PopUpHeader;

import java.util.ArrayList;

public class EconomistSubscriptionActivity extends AppCompatActivity {

    private static final String TAG = "EconomistSubscription";

    AppCompatTextView textViewDescription;
    CardView redeemSubscription, submitToEconomist;
    ImageView backButton;
    /**
     * Address inputs; all but apartmentEditText must be non-blank after trimming before a
     * submission can proceed.
     */
    AppCompatEditText firstNameEditText, lastNameEditText, streetEditText, apartmentEditText,
            cityEditText, stateEditText, zipEditText, countryEditText;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_economist_subscription);

        initLayouts();
        setupListeners();
    }

    private void setupListeners() {
        // Routed through onBackPressed so the custom exit transition also applies to the on-screen
        // back button.
        backButton.setOnClickListener((view) -> {
            onBackPressed();
        });

        redeemSubscription.setOnClickListener((view) -> {
            // The form is only revealed when StoreDBUtil reports package 1 as present; otherwise a
            // caution popup is shown and the form stays hidden.
            if (!StoreDBUtil.doesPackageExists(EconomistSubscriptionActivity.this, 1)) {

                new PopUpController(getLifecycle(), EconomistSubscriptionActivity.this,
                        R.drawable.popup_caution,
                        R.string.failure_text,
                        R.string.economist_for_premium_only,
                        R.string.okay);
            } else {
                animateLayout();
            }
        });


        submitToEconomist.setOnClickListener((view) -> {
            // checkIfFieldsAreEmpty shows its own popup when it returns true, so nothing else is
            // needed on that path.
            if (!checkIfFieldsAreEmpty()) {
                subscribeToEconomist();
            }
        });

    }

    private void subscribeToEconomist() {
        // Disabled before the request so repeated taps cannot send duplicate submissions while it
        // is in flight; only the non-duplicate error path re-enables it, so after success it stays
        // disabled.
        submitToEconomist.setEnabled(false);

        String firstName = firstNameEditText.getText().toString().trim();
        String lastName = lastNameEditText.getText().toString().trim();
        String streetAddress = streetEditText.getText().toString().trim();
        String aptNumber = apartmentEditText.getText().toString().trim();
        String city = cityEditText.getText().toString().trim();
        String state = stateEditText.getText().toString().trim();
        String zip = zipEditText.getText().toString().trim();
        String country = countryEditText.getText().toString().trim();

        // Apartment is the only optional field; a blank value is replaced by "-999" before
        // sending, so this parameter is never empty.
        if (aptNumber.isEmpty()) {
            aptNumber = "-999";
        }

        // Values are sent trimmed, one Parameter per form field.
        ArrayList<Parameter> parameters = new ArrayList<>();
        parameters.add(new Parameter(Parameter.ID.firstName, firstName));
        parameters.add(new Parameter(Parameter.ID.lastName, lastName));
        parameters.add(new Parameter(Parameter.ID.street, streetAddress));
        parameters.add(new Parameter(Parameter.ID.aptNumber, aptNumber));
        parameters.add(new Parameter(Parameter.ID.city, city));
        parameters.add(new Parameter(Parameter.ID.state, state));
        parameters.add(new Parameter(Parameter.ID.zip, zip));
        parameters.add(new Parameter(Parameter.ID.country, country));


        APIRequest apiRequest = new APIRequest(getApplicationContext(),
                API.Action.EconomistSubmit,
                parameters);

        // The callback builds its popups on this activity; onSuccess forwards decode failures to
        // onError of the same callback, so both kinds of failure share one popup path.
        API.getManager().process(getApplicationContext(), apiRequest, new ProcessAPIResponse() {
            @Override
            public void onSuccess(APIResult fullAPIResult) {

                // Passed inverted as the first display attribute and also to createPopUp; it is a
                // local constant, so that first attribute is always false on success.
                boolean dismissOnAction = true;

                try {
                    // Decoding the body as a String acts as the success check: a TestMaxException
                    // thrown here keeps its error type, any other exception becomes genericError,
                    // and in both cases the preference flag below is not set.
                    fullAPIResult.decodeResult(String.class);
                    SharedPreferenceUtility.setActiveEconomistSubscriptionStatus(EconomistSubscriptionActivity.this);

                    PopUpHeader header = new PopUpHeader(EconomistSubscriptionActivity.this,
                            R.drawable.popup_app_icon,
                            R.string.success,
                            R.string.economist_purchase_thank_you);

                    PopUpButton button = new PopUpButton(EconomistSubscriptionActivity.this,
                            PopUpButton.ButtonStyle.ColoredRoundedEnabled,
                            R.string.okay,
                            PopUpButton.DISMISS_BUTTON_ACTION);

                    PopUpButtonGroup buttonGroup = new PopUpButtonGroup(EconomistSubscriptionActivity.this, button);

                    // Dismissing the success popup leaves the screen through onBackPressed.
                    PopUpDisplayAttributes attributes = new PopUpDisplayAttributes(!dismissOnAction, true, true)
                            .setDismissListener((dialogInterface -> onBackPressed()));

                    PopUpController controller = new PopUpController(
                            EconomistSubscriptionActivity.this,
                            header,
                            null,
                            buttonGroup,
                            attributes);
                    controller.createPopUp(dismissOnAction);

                } catch (API.TestMaxException e) {
                    onError(e.getErrorType());
                } catch (Exception e) {
                    onError(API.ErrorType.genericError);
                }
            }

            @Override
            public void onError(API.ErrorType errorType) {
                boolean enabledEditText = true;

                PopUpHeader header = new PopUpHeader(EconomistSubscriptionActivity.this,
                        R.drawable.popup_app_icon,
                        R.string.failure,
                        errorType.getErrorDescription());

                PopUpButton button = new PopUpButton(EconomistSubscriptionActivity.this,
                        PopUpButton.ButtonStyle.ColoredRoundedEnabled,
                        R.string.okay,
                        PopUpButton.DISMISS_BUTTON_ACTION);
                PopUpButtonGroup buttonGroup = new PopUpButtonGroup(EconomistSubscriptionActivity.this, button);

                // A duplicate subscription still counts as active: the flag is stored, the submit
                // button stays disabled and dismissing the popup leaves the screen. Any other
                // error re-enables submit so the user can correct the form and retry.
                if (errorType.equals(API.ErrorType.duplicateEconomistSubscription)) {
                    SharedPreferenceUtility.setActiveEconomistSubscriptionStatus(EconomistSubscriptionActivity.this);
                    enabledEditText = false;
                } else {
                    submitToEconomist.setEnabled(true);
                }

                // The first argument follows enabledEditText, so it is false only in the duplicate
                // case.
                PopUpDisplayAttributes attributes = new PopUpDisplayAttributes(enabledEditText, true, true);

                if (!enabledEditText) {
                    attributes.setDismissListener((dialogInterface -> onBackPressed()));
                }

                PopUpController controller = new PopUpController(
                        EconomistSubscriptionActivity.this,
                        header,
                        null,
                        buttonGroup,
                        attributes);
                controller.createPopUp(true);
            }
        });
    }

    /**
     * Returns true and shows a missing-input popup when any required field is blank after
     * trimming; for example, a name made only of spaces counts as empty. apartmentEditText is not
     * checked. Returns false with no UI otherwise.
     */
    private boolean checkIfFieldsAreEmpty() {

        boolean emptyFieldsPresent = false;

        if (firstNameEditText.getText().toString().trim().isEmpty()
                || lastNameEditText.getText().toString().trim().isEmpty()
                || streetEditText.getText().toString().trim().isEmpty()
                || cityEditText.getText().toString().trim().isEmpty()
                || stateEditText.getText().toString().trim().isEmpty()
                || zipEditText.getText().toString().trim().isEmpty()
                || countryEditText.getText().toString().trim().isEmpty()) {
            emptyFieldsPresent = true;
        }

        if (emptyFieldsPresent) {
            PopUpHeader header = new PopUpHeader(this,
                    R.drawable.popup_app_icon,
                    R.string.missing_input,
                    R.string.economist_form_empty_fields);

            PopUpButton button = new PopUpButton(this,
                    PopUpButton.ButtonStyle.ColoredRoundedEnabled,
                    R.string.okay,
                    PopUpButton.DISMISS_BUTTON_ACTION);
            PopUpButtonGroup buttonGroup = new PopUpButtonGroup(this, button);

            PopUpDisplayAttributes attributes = new PopUpDisplayAttributes(true, true, true);

            new PopUpController(
                    this,
                    header,
                    null,
                    buttonGroup,
                    attributes).createPopUp(true);
        }

        return emptyFieldsPresent;
    }

    private void initLayouts() {

        textViewDescription = findViewById(R.id.textViewDescriptionSubscription);
        redeemSubscription = findViewById(R.id.cardViewRedeemSubscription);
        submitToEconomist = findViewById(R.id.cardViewRegisterForEconomist);
        // The back button id comes from a different R class than the other views.
        backButton = findViewById(com.lsatmax.R.id.backButton);

        firstNameEditText = findViewById(R.id.editTestFirstName);
        lastNameEditText = findViewById(R.id.editTextLastName);
        streetEditText = findViewById(R.id.editTextStreet);
        stateEditText = findViewById(R.id.editTextState);
        apartmentEditText = findViewById(R.id.editTextApartment);
        cityEditText = findViewById(R.id.editTextCity);
        zipEditText = findViewById(R.id.editTextZip);
        countryEditText = findViewById(R.id.editTextCountry);

        // The two-argument fromHtml with FROM_HTML_MODE_COMPACT exists from API 24 (N); older
        // devices use the single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            textViewDescription.setText(Html.fromHtml(getEconomistDescription(), Html.FROM_HTML_MODE_COMPACT));
        } else {
            textViewDescription.setText(Html.fromHtml(getEconomistDescription()));
        }

        // Names are prefilled from stored preferences; the address fields start empty.
        firstNameEditText.setText(SharedPreferenceUtility.getFirstName(getApplicationContext()));
        lastNameEditText.setText(SharedPreferenceUtility.getLastName(getApplicationContext()));

    }


    @Override
    public void onBackPressed() {
        // super runs first, then the fade_in/slide_out_right pair replaces the default exit
        // animation.
        super.onBackPressed();
        overridePendingTransition(R.anim.fade_in, R.anim.slide_out_right);
    }

    public void animateLayout() {
        // The registration layout is faded in and made visible; calling this again restarts the
        // animation on the already visible layout.
        RelativeLayout layout = findViewById(R.id.relativeLayoutRegistrationPage);
        Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in);
        layout.startAnimation(animation);
        layout.setVisibility(View.VISIBLE);

    }


    /**
     * Returns fixed HTML using only b, i and br tags, which Html.fromHtml in initLayouts turns
     * into styled text.
     */
    public static String getEconomistDescription() {
        return "<b>Your 12 week digital subscription to <i>The Economist</i> will include:</b><br>" +
                "- Full Access to each week's issue via <i>The Economist</i> apps for iPad, iPhone, Android, Windows 8, BlackBerry Playbook and BlackBerry 10<br>" +
                "- Full Access to Economist.com<br>" +
                "- Full Access to <i>The Economist</i> in audio<br><br>" +
                "<b>Written with a truly worldwide view. The economist brings you comprehensive and insightful analysis of diverse global issue and the connections between them. Topics range from breaking world news nd the latest market evaluations, to thought-provoking book reviews or opinions on the most recent environmental developments.</b>";
    }

}
