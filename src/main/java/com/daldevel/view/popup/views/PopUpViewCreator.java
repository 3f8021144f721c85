/*
 * Builds one popup view per requested kind by inflating a layout with the dialog's inflater and
 * filling it from an untyped argument. The caller picks a ViewType, and the expected argument type
 * depends on it: a drawable id for the image, a string resource id or String for text, input-type
 * flags for the custom input, and an Integer for the timer. Input kinds pass text changes to the
 * given PopUpTextWatcher together with the controller. The timer kind also stores its helper in a
 * static field, so the latest timer built replaces any earlier one.
 */
package com.daldevel.view.popup.views;

import android.content.Context;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.daldevel.R;
import com.daldevel.view.popup.PopUpController;
import com.daldevel.view.popup.PopUpDialog;
import com.daldevel.view.popup.helper.PopUpHelper;
import com.daldevel.view.popup.helper.PopUpInputHelper;
import com.daldevel.view.popup.helper.PopUpTextWatcher;

public class PopUpViewCreator {

    /**
     * Replaced each time an AccommodationsTimer view is created, so it only refers to the helper
     * of the most recent timer view.
     */
    public static PopUpInputHelper sAccommodationsInputHelper;

    /**
     * Every inflate passes attachToRoot false, so parent only supplies layout params, and the
     * caller must add the returned view to the popup itself.
     */
    static View createPopUpView(PopUpController controller, PopUpDialog dialog, ViewGroup parent, ViewType type, Object arguments, PopUpTextWatcher watcher) {
        Context context = controller.getContext();
        View view = new View(context);
        LayoutInflater inflater = dialog.getLayoutInflater();

        switch (type) {
            case CloseButton: {
                view = inflater.inflate(R.layout.popup_close, parent, false);
                break;
            }

            case HeaderImage: {
                ImageView image = (ImageView) inflater.inflate(R.layout.popup_icon, parent, false);
                // The argument must be an Integer drawable resource id; any other type fails the
                // cast with a ClassCastException.
                image.setImageDrawable(context.getDrawable((Integer) arguments));
                view = image;
                break;
            }

            case HeaderTextView: {
                AppCompatTextView headerView = (AppCompatTextView) inflater.inflate(R.layout.popup_title, parent, false);
                // An Integer is read as a string resource and a String is set as is. Any other
                // argument, including null, leaves the text from the layout.
                if (arguments instanceof Integer) {
                    headerView.setText(PopUpHelper.getStringFromResource(context, (Integer) arguments));
                } else if (arguments instanceof String) {
                    headerView.setText((String) arguments);
                }
                view = headerView;
                break;
            }

            case ContentTextView: {
                AppCompatTextView descriptionView = (AppCompatTextView) inflater.inflate(R.layout.popup_description, parent, false);
                if (arguments instanceof Integer) {
                    descriptionView.setText(PopUpHelper.getStringFromResource(context, (Integer) arguments));
                } else if (arguments instanceof String) {
                    descriptionView.setText((String) arguments);
                }
                view = descriptionView;
                break;
            }

            case FourDigitCodeInput: {
                ConstraintLayout constraintLayout = (ConstraintLayout) inflater.inflate(R.layout.popup_code_input_layout, parent, false);
                // The count comes from a resource, but ids are assigned below to indices 0 to 3,
                // so the resource must give at least four inputs.
                int totalInputs = context.getResources().getInteger(R.integer.popup_number_of_inputs_for_code);
                char[] characters = new char[totalInputs];
                AppCompatEditText[] codeInputs = new AppCompatEditText[totalInputs];

                for (int i = 0; i < totalInputs; i++) {
                    codeInputs[i] = (AppCompatEditText) inflater.inflate(R.layout.popup_code_input, parent, false);
                }

                // Ids are set before chaining because the constraints below refer to neighbouring
                // inputs by id.
                codeInputs[0].setId(R.id.popup_code_input_start);
                codeInputs[1].setId(R.id.popup_code_input_1);
                codeInputs[2].setId(R.id.popup_code_input_2);
                codeInputs[3].setId(R.id.popup_code_input_3);

                PopUpInputHelper.setUpCodeInputs(context, controller, constraintLayout, watcher, codeInputs, characters);

                // Chain the inputs horizontally inside the layout
                for (int i = 0; i < totalInputs; i++) {
                    ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) codeInputs[i].getLayoutParams();
                    // With four inputs, input 0 starts at the layout's start and ends at input 1's
                    // start. Inputs 1 and 2 link to both neighbours, and input 3 ends at the
                    // layout's end, forming one horizontal chain. A single input would be pinned
                    // to both edges.
                    if (i == 0) {
                        layoutParams.startToStart = constraintLayout.getId();
                        if (i != totalInputs - 1) {
                            layoutParams.endToStart = codeInputs[i + 1].getId();
                        } else {
                            layoutParams.endToEnd = constraintLayout.getId();
                        }
                    } else if (i == totalInputs - 1) {
                        layoutParams.startToEnd = codeInputs[i - 1].getId();
                        layoutParams.endToEnd = constraintLayout.getId();
                    } else {
                        layoutParams.startToEnd = codeInputs[i - 1].getId();
                        layoutParams.endToStart = codeInputs[i + 1].getId();
                    }

                    // Pinning each input to the top and bottom centres it vertically, and the 0.5
                    // bias keeps the chain centred horizontally.
                    layoutParams.bottomToBottom = constraintLayout.getId();
                    layoutParams.topToTop = constraintLayout.getId();
                    layoutParams.horizontalBias = 0.5f;
                }

                view = constraintLayout;
                break;
            }

            case CustomInput: {
                AppCompatEditText editText = (AppCompatEditText) inflater.inflate(R.layout.popup_custom_input, parent, false);
                // The argument must be an Integer holding InputType flags.
                editText.setInputType((Integer) arguments);
                // The autofill opt-out API exists only from Android O, hence the version check.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    editText.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
                }
                // Without a watcher the field still accepts text, but no changes are reported.
                if (watcher != null) {
                    editText.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) { }

                        @Override
                        public void afterTextChanged(Editable s) {
                            // After each edit, the whole current text is passed on as a String,
                            // together with the controller.
                            watcher.afterTextChanged(controller, s.toString());
                        }
                    });
                }
                view = editText;
                break;
            }

            case AccommodationsTimer: {
                LinearLayout timerLayout = (LinearLayout) inflater.inflate(R.layout.popup_accommodation_timer_input, parent, false);
                sAccommodationsInputHelper = new PopUpInputHelper();
                sAccommodationsInputHelper.setUpAccommodationTimer(context, controller, timerLayout, (Integer) arguments, watcher);
                view = timerLayout;
                break;
            }
        }

        return view;
    }

    /**
     * Each value selects exactly one case in createPopUpView.
     */
    enum ViewType {
        CloseButton,
        HeaderImage,
        HeaderTextView,
        ContentTextView,
        FourDigitCodeInput,
        AccommodationsTimer,
        CustomInput
    }

}
