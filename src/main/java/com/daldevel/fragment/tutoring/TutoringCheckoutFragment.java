/*
 * Lets the user choose a tutoring package and an hour count before paying for the pending session
 * held in TutoringSessionLogicActivity. onViewCreated loads the packages from TutoringManager,
 * inflates one card per package into a horizontal row, and wires the plus, minus and
 * complete-order buttons. onResume then works out the minimum hours still to buy and clicks the
 * card that fits. The selection lives in packageSelectedIndex, minRequiredCheckoutHours and the
 * hours text view; setPrice and the order button read it back from there. Completing the order
 * stores the bought minutes on the activity and opens its payment popup with the package ID and
 * amount.
 */
package com.daldevel.fragment.tutoring;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.daldevel.R;
import com.daldevel.TutoringSessionLogicActivity;
import com.daldevel.model.tutoring_model.PackageOption;
import com.daldevel.model.tutoring_model.Tutoring;
import com.daldevel.util.TutoringManager;
import com.daldevel.view.popup.PopUpController;

import java.util.ArrayList;

/**
 * TutoringCheckoutFragment is a fragment in package:
 * com.daldevel.fragment.tutoring. You can click to enter the checkout options stage.
 * Extends: Fragment.
 */
public class TutoringCheckoutFragment extends Fragment {

    private LinearLayout packageContainer;
    private AppCompatTextView totalAmountTextView, totalHoursTextView;
    private ImageButton minusButton, plusButton;
    private ColorStateList mBestValueDefTint, mBestValueSelectedTint;

    private ArrayList<com.daldevel.model.tutoring_model.Package> packages;

    private Context mContext;

    /**
     * Whole hours the user still has to buy, set in chooseOptimalPackage; the value is never below
     * 2 once that method has run.
     */
    private double minRequiredCheckoutHours;

    private CardView completeOrderButton;

    /**
     * Index into both packages and packageContainer. The two share one order because
     * displayPackages adds exactly one card per package, in list order.
     */
    private int packageSelectedIndex;
    /**
     * True when the minimum exceeds 2 hours. The minus button and fulfilMinReqHours then show a
     * warning instead of accepting fewer hours.
     */
    private Boolean showMinHoursDialogue = false;

    /**
     * Stays -1 when no context was available to load the colour; in that case the selected card's
     * background is left unchanged.
     */
    private int selectedPkgColor = -1;
    /**
     * Card index of the best-value badge. displayPackages replaces it with the index of the
     * INDEPTH package, so 3 is used only if no package has that option.
     */
    private int mBestValuePackageIndex = 3;

    private HorizontalScrollView scrollView;


    /*
     * onCreateView method: inflates the layout for the tutoring checkout fragment.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tutoring_checkout, container, false);
    }


    /*
     * onViewCreated method: Initialize all the views.
     */
    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mContext = getActivity();
        // The colours and badge tints are loaded only when the fragment is attached; otherwise the
        // -1 and null values make onClickPackage skip that styling.
        if (mContext != null) {
            selectedPkgColor = ContextCompat.getColor(mContext, R.color.tutoring_slide_theme);

            mBestValueDefTint = ContextCompat.getColorStateList(mContext, R.color.cross_color);
            mBestValueSelectedTint = ContextCompat.getColorStateList(mContext, R.color.tutoring_slide_theme);
        }

        minusButton = view.findViewById(R.id.subtract_hrs_button);
        plusButton = view.findViewById(R.id.add_hrs_button);
        totalHoursTextView = view.findViewById(R.id.total_hrs_textview);
        totalAmountTextView = view.findViewById(R.id.checkout_total_text);

        scrollView = view.findViewById(R.id.package_scrollView);
        packageContainer = view.findViewById(R.id.package_options_ll);
        // Clearing first keeps the container's children to exactly the package cards, which keeps
        // child index equal to package index.
        packageContainer.removeAllViews();

        packages = TutoringManager.getTutorPackages(mContext);
        displayPackages();

        plusButton.setOnClickListener(v -> {
            // The current count is read back from the text view, which is the only place the hour
            // count is kept.
            int nextHours = Integer.parseInt(String.valueOf(totalHoursTextView.getText())) + 1;
            totalHoursTextView.setText(nextHours + "");
            totalHoursTextView.setContentDescription("total " + nextHours + " hours selected.");
            // Once the count reaches BASIC's hours, the BASIC card is clicked. That switches the
            // selection to BASIC, replaces the count with BASIC's fixed hours and hides both
            // buttons.
            if (nextHours >= PackageOption.BASIC.getPackageHours()) {
                packageContainer.getChildAt(findPackageIndex(PackageOption.BASIC)).callOnClick();
            }
            setPrice();
            minusButton.setEnabled(true);
        });

        minusButton.setOnClickListener(v -> {
            int nextHours = Integer.parseInt(String.valueOf(totalHoursTextView.getText()));

            // At the required minimum, a press shows the warning and leaves the count unchanged.
            // Below that point the count drops by one, and the button disables itself when the
            // result is 2 or less; for example, 3 becomes 2 and disables it.
            if (showMinHoursDialogue && nextHours == (int) minRequiredCheckoutHours) {
                showMinHoursDialogue();
            } else {

                if (--nextHours <= 2) {
                    minusButton.setEnabled(false);
                }

                totalHoursTextView.setText(nextHours + "");
                totalHoursTextView.setContentDescription("total " + nextHours + " hours selected.");
                totalHoursTextView.setText(String.valueOf(nextHours));
                setPrice();
            }
        });

        completeOrderButton = view.findViewById(R.id.tutoring_complete_order_button);
        completeOrderButton.setOnClickListener(v -> {
            int packageID = packages.get(packageSelectedIndex).getPackageId();
            // Hourly packages are charged price times hours, for example 40.0 × 3 = 120.0. Every
            // other option is charged its flat price.
            double amount = packages.get(packageSelectedIndex).getPrice();
            int checkoutDurationHrs = Integer.parseInt
                    (String.valueOf(totalHoursTextView.getText()));

            if (packages.get(packageSelectedIndex).getPackageOption() == PackageOption.HOURLY) {
                amount *= checkoutDurationHrs;
            }
            // purchased duration is stored in minutes
            TutoringSessionLogicActivity.durationPurchased = checkoutDurationHrs * 60;

            // The cast assumes the host is a TutoringSessionLogicActivity.
            if (getActivity() != null) {
                ((TutoringSessionLogicActivity) getActivity()).openStripePopup(getActivity(), packageID, amount);
            }

        });

    }


    /*
     * onResume method: update the view when the fragment resumes.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Runs only when the cards already exist and the fragment is attached, because
        // chooseOptimalPackage clicks a child view and reads the activity's tutoring data.
        if (getActivity() != null && packageContainer != null && packageContainer.getChildCount() != 0) {
            chooseOptimalPackage();
        }
    }


    /*
     * chooseOptimalPackage method: chooses the most effective package for tutoring checkout fragment.
     */
    private void chooseOptimalPackage() {
        // HOURLY is kept when no tier threshold below is exceeded.
        PackageOption packageOptionType = PackageOption.HOURLY;

        // Session length minus time already available, with the available time divided by 60.0 to
        // get hours. For example, 3.5 hours with 90 available gives 2.0. With 1 hour and 120
        // available the result is -1, which becomes 2.0 below.
        minRequiredCheckoutHours = TutoringSessionLogicActivity.pendingSession.getDurationHrs()
                - Tutoring.getInstance(getActivity()).getTimeAvailable() / 60.0;
        if (minRequiredCheckoutHours <= 0) {
            minRequiredCheckoutHours = 2.0;
        }

        // Rounded up to whole hours, so 2.25 becomes 3.0.
        minRequiredCheckoutHours = Math.ceil(minRequiredCheckoutHours);

        // Thresholds are checked from the largest down. A minimum above COMPLETE's hours picks
        // INDEPTH, above BASIC's picks COMPLETE, and above 7 picks BASIC; anything else stays
        // HOURLY.
        if (minRequiredCheckoutHours > PackageOption.COMPLETE.getPackageHours()) {
            packageOptionType = PackageOption.INDEPTH;
        } else if (minRequiredCheckoutHours > PackageOption.BASIC.getPackageHours()) {
            packageOptionType = PackageOption.COMPLETE;
        } else if (minRequiredCheckoutHours > 7) {
            packageOptionType = PackageOption.BASIC;
        }

        // Clicking the card runs onClickPackage, so this automatic choice goes through the same
        // minimum-hours check and styling as a user tap.
        packageContainer.getChildAt(findPackageIndex(packageOptionType)).callOnClick();
    }


    /*
     * displayPackages method: Display the tutoring packages for the checkout fragment.
     */
    private void displayPackages() {

        for (int i = 0; i < packages.size(); i++) {

            // The card is inflated without a parent, so its layout params are set by hand below.
            View packageView = getLayoutInflater().inflate(R.layout.item_package, null);

            CardView outerEdge = packageView.findViewById(R.id.pkg_outer_edge);
            // Zero width with weight 1 makes every card take an equal share of the row, with
            // 17-pixel side margins.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    0, LinearLayout.LayoutParams.MATCH_PARENT);
            layoutParams.weight = 1;
            layoutParams.setMargins(17, 0, 17, 0);
            outerEdge.setLayoutParams(layoutParams);

            AppCompatTextView packageTitle = packageView.
                    findViewById(R.id.package_title);
            packageTitle.setText(packages.get(i).getTitle());

            AppCompatTextView packagePrice = packageView.
                    findViewById(R.id.package_price);
            packagePrice.append("$");
            // The card shows a whole-dollar price; for example, 49.6 is shown as "$50".
            packagePrice.append("" + (int) Math.round(packages.get(i).getPrice()));
            if (packages.get(i).getPackageOption() == PackageOption.HOURLY) {
                SpannableString perHour = new SpannableString("/hr");
                perHour.setSpan(new RelativeSizeSpan(0.75f), 0, 3, 0);
                packagePrice.append(perHour);
            }


            AppCompatTextView packageDesc1 = packageView.
                    findViewById(R.id.package_description_1);
            AppCompatTextView packageDesc2 = packageView.
                    findViewById(R.id.package_description_2);

            // A description is split at its first "<br>" into two text views. Without one, only
            // the first view is filled.
            int spanIndex = packages.get(i).getDescription().indexOf("<br>");


            if (spanIndex == -1) {
                packageDesc1.setText(packages.get(i).getDescription());
            } else {

                String firstLine = packages.get(i).getDescription().substring(0, spanIndex);
                String secondLine = packages.get(i).getDescription().substring(spanIndex + "<br>".length());

                packageDesc1.setText(firstLine);
                packageDesc2.setText(secondLine);
            }

            // Only the INDEPTH card keeps its badge visible, and its index is remembered for
            // tinting.
            if (packages.get(i).getPackageOption() != PackageOption.INDEPTH) {
                View bestValueShape = packageView.findViewById(R.id.best_value_shape);
                bestValueShape.setVisibility(View.INVISIBLE);
            } else {
                mBestValuePackageIndex = i;
            }

            // A copy of i is used because the lambda can only capture an effectively final
            // variable.
            int index = i;
            packageView.setOnClickListener(v -> onClickPackage(index));

            packageContainer.addView(packageView);
        }
    }


    /*
     * onClickPackage method: sets the selected state of an highlighted area on view choose by user when clicking.
     * parameter: idx: the index of the selected package.
     */
    private void onClickPackage(int idx) {
        // A rejected package leaves the previous selection, hours and price untouched.
        if (!fulfilMinReqHours(idx)) {
            return;
        }
        packageSelectedIndex = idx;

        if (mBestValueDefTint != null) {
            View bestValueShape = packageContainer.getChildAt(mBestValuePackageIndex).
                    findViewById(R.id.best_value_shape);
            AppCompatTextView bestValue = (AppCompatTextView) bestValueShape;
            // The badge is drawn in the selected colour only while its own card is selected.
            bestValue.setBackgroundTintList(packageSelectedIndex == mBestValuePackageIndex ?
                    mBestValueSelectedTint : mBestValueDefTint);
        }

        for (int i = 0; i < packageContainer.getChildCount(); i++) {
            View childView = packageContainer.getChildAt(i);
            CardView cardView = childView.findViewById(R.id.pkg_outer_edge);

            if (i != idx) {
                cardView.setCardBackgroundColor(Color.WHITE);

            } else {

                if (selectedPkgColor != -1) {
                    cardView.setCardBackgroundColor(selectedPkgColor);
                }

                // If the chosen card sticks out past either edge of the visible area, the row
                // scrolls fully to that end.
                Rect scrollBounds = new Rect();
                scrollView.getDrawingRect(scrollBounds);


                float right = childView.getX() + childView.getWidth();
                float left = childView.getX();

                if (scrollBounds.right < right) {
                    scrollView.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
                } else if (scrollBounds.left > left) {
                    scrollView.fullScroll(HorizontalScrollView.FOCUS_LEFT);
                }

                String totalHours;
                // Recomputed on every selection from the current minimum.
                showMinHoursDialogue = (((int) minRequiredCheckoutHours) > 2);

                if (packages.get(i).getPackageOption() == PackageOption.HOURLY) {
                    minusButton.setVisibility(View.VISIBLE);
                    plusButton.setVisibility(View.VISIBLE);
                    // Hourly starts at the required minimum when that exceeds 2, otherwise at 2.
                    // The minus button is enabled only in the first case, and there it warns
                    // instead of going lower.
                    totalHours = showMinHoursDialogue ? ((int) minRequiredCheckoutHours) + "" : "2";
                } else {


                    minusButton.setVisibility(View.INVISIBLE);
                    plusButton.setVisibility(View.GONE);
                    // Fixed packages show their own hour count and hide the adjusters, so the
                    // count cannot be changed.
                    totalHours = packages.get(idx).getPackageOption().getPackageHours() + "";
                }
                totalHoursTextView.setText(totalHours);
                totalHoursTextView.setContentDescription("total " + totalHours +
                        " hours selected.");
                minusButton.setEnabled(showMinHoursDialogue);


                setPrice();
            }
        }
    }


    /*
     * fulfilMinReqHours method: Checks if the package is able to fulfill the min required hours.
     * parameter idx: the index of the choose package.
     * return: status(boolean) of if the package fulfills minimum required hours.
     */
    private boolean fulfilMinReqHours(int idx) {
        // An hourly package is refused once the minimum reaches BASIC's hours, and any other
        // package is refused when the minimum exceeds its own hours. Every refusal shows the
        // warning popup.
        PackageOption packageOption = packages.get(idx).getPackageOption();

        boolean status = !(packageOption == PackageOption.HOURLY &&
                minRequiredCheckoutHours >= PackageOption.BASIC.getPackageHours());

        if (packageOption != PackageOption.HOURLY &&
                minRequiredCheckoutHours > packageOption.getPackageHours()) {
            status = false;
        }
        if (!status) {
            showMinHoursDialogue();
        }


        return status;
    }


    /*
     * setPrice method: sets the final output of price on the view based on the user's selection.
     */
    private void setPrice() {
        // The price text is rebuilt from "$" each time. The double is appended unformatted, so
        // 50.0 × 3 shows as "$150.0".
        totalAmountTextView.setText("$");

        double usdPrice = packages.get(packageSelectedIndex).getPrice();

        if (packages.get(packageSelectedIndex).getPackageOption() == PackageOption.HOURLY) {
            int totalTexts = Integer.parseInt(String.valueOf(totalHoursTextView.getText()));
            double selectionPrice = usdPrice * totalTexts;
            totalAmountTextView.append("" + selectionPrice);
            totalAmountTextView.setContentDescription("Total cost for your package is " + selectionPrice + " dollars");

        } else {

            totalAmountTextView.append("" + usdPrice);
            totalAmountTextView.setContentDescription("Total cost for your package is " + usdPrice + " dollars");
        }

    }


    /*
     * showMinHoursDialogue method: Display a message for warning the user
     * that package needs to be longer for fulfilling the min hours.
     */
    private void showMinHoursDialogue() {
        // Both durations are formatted by TutoringManager.formatDuration before going into the
        // message.
        String message = "Your target session is " +
                TutoringManager.formatDuration(TutoringSessionLogicActivity.pendingSession.getDurationHrs()) +
                " hours long, you must purchase at least " +
                TutoringManager.formatDuration(minRequiredCheckoutHours) + " hours to continue scheduling the session.";
        new PopUpController(getLifecycle(), mContext, R.drawable.popup_caution,
                R.string.tutoring_alert, message, R.string.dismiss);
    }

    /*
     * findPackageIndex method: helper function for returning the index of the package, return 0 if packages is null.
     * parameter: option: the PackageOption which choose by user.
     * return: i: the index of the expected package. 0 if no package matches.
     */
    private int findPackageIndex(PackageOption option) {
        if (packages == null) {
            return 0;
        }
        // The first package with a matching option wins.
        for (int i = 0; i < packages.size(); i++) {
            if (packages.get(i).getPackageOption() == option) {
                return i;
            }
        }
        return 0;
    }

}
