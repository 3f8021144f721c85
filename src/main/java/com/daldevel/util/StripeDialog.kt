/*
 * A card-payment dialog that shows a Stripe CardInputWidget, an optional Google Pay button and the
 * amount, and reports each button press to one ButtonOnClickListener. The dialog does not charge
 * anything itself. Pressing pay disables the pay button and hands the widget's card to the
 * listener. The caller then drives the progress area through showProgress, publishProgress,
 * setProcessingText and hideProgress, and calls setPayClickable(true) to allow another attempt.
 * Every method looks its views up by id, so call them only after onCreate has set the content
 * view.
 */
package com.daldevel.util

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout

import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView

import com.bumptech.glide.Glide
import com.stripe.android.model.Card
import com.stripe.android.view.CardInputWidget
import com.daldevel.R

/**
 * The context must not be null because of the !!. isGooglePayAvailable is a var because onCreate
 * may overwrite it.
 */
class StripeDialog(
    context: Context?,
    private var isGooglePayAvailable: Int,
    private val amountToShow: Double,
    private val buttonOnClickListener: ButtonOnClickListener?
) : Dialog(context!!) {

    /**
     * Callback for when one of the dialog's buttons is pressed
     */
    interface ButtonOnClickListener {
        /**
         * result is one of the TYPE_ button codes. Only the pay button passes the widget's card;
         * the other buttons pass null.
         */
        fun onClicked(
            result: Int,
            card: Card?
        )
    }

    companion object {
        const val TAG: String = "StripeDialog"
        // Result Codes
        const val TYPE_PAY_BUTTON: Int = 1
        /**
         * Button codes, sent to ButtonOnClickListener.onClicked.
         */
        const val TYPE_DISMISS_BUTTON: Int = 2
        const val TYPE_GOOGLE_PAY_BUTTON: Int = 3

        /**
         * Result codes for publishProgress. Only CHARGE_SUCCESS and INSERT_SUCCESS have their own
         * branch; every other value shows the failure state.
         */
        const val TOKEN_CREATED_SUCCESS: Int = 1 // Used for updating the dialog result
        const val TOKEN_CREATED_FAIL: Int = 2 // Used for updating the dialog result
        const val CHARGE_SUCCESS: Int = 3 // Used for updating the dialog result
        const val CHARGE_FAIL: Int = 4 // Used for updating the dialog result
        const val INSERT_SUCCESS: Int = 5 // Used for updating the dialog result

        const val INSERT_FAIL: Int = 6 // Used for updating the dialog result
        /**
         * Only GOOGLE_PAY_AVAILABLE shows the Google Pay button. Any other value, not just
         * GOOGLE_PAY_UNAVAILABLE, hides it.
         */
        const val GOOGLE_PAY_AVAILABLE: Int = 7 // Used for making google pay button visible
        const val GOOGLE_PAY_UNAVAILABLE: Int =
            8 // Used for making google pay button invisible
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_stripe_popup)

        // When Utility.isBarMax() returns true, Google Pay is hidden whatever the constructor was
        // given.
        if (Utility.isBarMax()) {
            isGooglePayAvailable = GOOGLE_PAY_UNAVAILABLE
        }
        if (isGooglePayAvailable == GOOGLE_PAY_AVAILABLE) {
            findViewById<View>(R.id.proceed_with_google_pay).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.or_separator).visibility = View.VISIBLE
            // This only reports the press. The dialog stays open and the pay button stays enabled.
            findViewById<View>(R.id.proceed_with_google_pay).setOnClickListener { v: View? ->
                if (buttonOnClickListener != null) {
                    buttonOnClickListener.onClicked(TYPE_GOOGLE_PAY_BUTTON, null)
                }
            }
        } else {
            findViewById<View>(R.id.proceed_with_google_pay).visibility = View.GONE
            findViewById<LinearLayout>(R.id.or_separator).visibility = View.GONE
        }

        // String.format uses the default locale, so the decimal separator in the amount follows
        // the device settings.
        findViewById<AppCompatTextView>(R.id.textViewPay)
            .setText(String.format(context.resources.getString(R.string.pay_9_99), amountToShow))

        // Only phones get a full-width window; other device types keep the layout's width. The
        // attributes must be written back with setAttributes for the change to apply.
        if (context.resources.getString(R.string.device_type) == "and_phone") {
            val params = getWindow()!!.attributes

            params.width = ViewGroup.LayoutParams.MATCH_PARENT

            getWindow()?.setAttributes(params)
        }

        // This button does not close the dialog. The listener decides what happens.
        findViewById<CardView>(R.id.dialog_stripe_dismiss).setOnClickListener { view: View? ->
            if (buttonOnClickListener != null) {
                buttonOnClickListener.onClicked(TYPE_DISMISS_BUTTON, null)
            }
        }

        // The corner cross cancels the dialog directly and never calls the ButtonOnClickListener.
        findViewById<ImageView>(R.id.corner_cross_dismiss_button).setOnClickListener { v: View? ->
            cancel()
        }

        // INVISIBLE rather than GONE, so the progress area keeps its space in the layout.
        findViewById<RelativeLayout>(R.id.progress_container).visibility = View.INVISIBLE

        findViewById<CardView>(R.id.dialog_stripe_done).setOnClickListener { view: View? ->
            setPayClickable(false)
            if (buttonOnClickListener != null) {
                buttonOnClickListener.onClicked(
                    TYPE_PAY_BUTTON,
                    findViewById<CardInputWidget>(R.id.card_input_widget).card
                )
            }
        }
    }

    /**
     *  Sets submit button to clickable / not clickable
     */
    fun setPayClickable(value: Boolean) {
        findViewById<CardView>(R.id.dialog_stripe_done).isClickable = value
    }

    /**
     *  Shows that stripe is still processing our
     *  charge token.
     */
    fun showProgress() {
        // The keyboard is hidden while the card field is still shown, so getCurrentFocus can still
        // find the focused view.
        hideKeyboard()
        findViewById<CardInputWidget>(R.id.card_input_widget).visibility = View.GONE
        // If anything here throws, the exception is ignored and the progress container may stay
        // hidden.
        try {
            findViewById<AppCompatTextView>(R.id.processing_text).setText(
                getContext().getResources().getText(R.string.processing)
            )
            Glide.with(getContext())
                .load(R.drawable.paywall_diag_payment_processing)
                .into(findViewById<ImageView>(R.id.processing_image))

            findViewById<RelativeLayout>(R.id.progress_container).visibility = View.VISIBLE
        } catch (ignored: Exception) {
        }
    }

    /**
     *  Hides progress and the dismiss button.
     */
    fun hideProgress() {
        // Separate try blocks, so a failure restoring the card widget still lets the progress area
        // and the dismiss button be hidden.
        try {
            findViewById<CardInputWidget>(R.id.card_input_widget).visibility = View.VISIBLE
        } catch (ignored: Exception) {
        }

        try {
            findViewById<RelativeLayout>(R.id.progress_container).visibility = View.INVISIBLE
            findViewById<CardView>(R.id.dialog_stripe_dismiss).visibility = View.INVISIBLE
        } catch (ignored: Exception) {
        }
    }

    fun publishProgress(result_code: Int) {
        try {
            // For example, CHARGE_FAIL (4) falls to the else branch and shows the failure text and
            // image. CHARGE_SUCCESS changes only the text and keeps the current image.
            when (result_code) {
                CHARGE_SUCCESS -> findViewById<AppCompatTextView>(R.id.processing_text).setText(
                    getContext().getResources().getText(R.string.downloading_content)
                )

                INSERT_SUCCESS -> {
                    findViewById<AppCompatTextView>(R.id.processing_text).setText(
                        getContext().getResources().getText(R.string.success)
                    )
                    Glide.with(getContext())
                        .load(R.drawable.paywall_diag_payment_success)
                        .into(findViewById<ImageView>(R.id.processing_image))
                }

                else -> {
                    findViewById<AppCompatTextView>(R.id.processing_text).setText(
                        getContext().getResources().getText(R.string.failure)
                    )
                    Glide.with(getContext())
                        .load(R.drawable.paywall_diag_payment_failure)
                        .into(findViewById<ImageView>(R.id.processing_image))
                }
            }

            // Make cancel button visible
            findViewById<CardView>(R.id.dialog_stripe_dismiss).visibility = View.VISIBLE
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // This runs even when the view updates above failed.
        hideKeyboard()
    }

    /**
     *  Updates the textView with a more specific message.
     */
    fun setProcessingText(text: String) {
        try {
            findViewById<AppCompatTextView>(R.id.processing_text).setText(text)
        } catch (ignored: Exception) {
        }
    }

    /**
     * If no view has focus, the !! throws and the catch turns this into a no-op.
     */
    private fun hideKeyboard() {
        // Hide keyboard if in focus
        try {
            (getContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(
                this.getCurrentFocus()!!.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS
            )
        } catch (_: Exception) {
        }
    }
}
