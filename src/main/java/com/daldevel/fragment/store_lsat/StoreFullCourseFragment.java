/*
 * Store screen that shows full-course packages as horizontally scrolling cards, keeps one selected
 * and has a continue button that buys or downloads the selection. onViewCreated binds views, then
 * setupHeaderView shows either a renew-access banner for a pending expired package or an intro
 * pager. getData then loads prices and purchases, may append PRO, and calls initViews to build the
 * cards. displayPackages picks the first selection: a purchased package locks the other cards;
 * otherwise the expired package or the best-value card is chosen. onClickPackage holds
 * packageSelectedIndex, which the continue button reads.
 */
package com.daldevel.fragment.store_lsat;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.daldevel.R;
import com.daldevel.TestMaxStoreActivity;
import com.daldevel.adapter.TutoringIntroPagerAdapter;
import com.daldevel.model.ExpiredPackage;
import com.daldevel.util.database.PurchasesDBUtil;
import com.daldevel.util.database.StoreDBUtil;
import com.daldevel.util.database.StoreDBUtil.PackageInfo;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;

public class StoreFullCourseFragment extends Fragment {

    /**
     * Shared ending for the two premium descriptions built in getDesc.
     */
    private static final String PKG_DESC_PREM =
            "the full comprehensive prep course material that includes over eight thousand seven hundred " +
                    "questions. Over 80 hours of lectures as well as all the prep tests currently available.";
    /**
     * Used both as a position in mPackagesList and as a child index in packageContainer. The two
     * match only while no earlier package was skipped for missing price info.
     */
    private static final int BEST_VALUE_PACKAGE_INDEX = 0;
    private static final String DATE_DISPLAY_FORMAT = "MMM dd, yyyy";

    private CardView continueButton;
    private HorizontalScrollView scrollView;
    ImageView packageDescriptionImage;
    LinearLayout packageContainer;
    AppCompatTextView continueButtonTextView;

    /**
     * This order is the card order, and image selection in onClickPackage assumes it: PREM_180 at
     * 0, PREM_60 at 1, and PRO at 2 when getData appends it.
     */
    private ArrayList<PackageType> mPackagesList = new ArrayList<>(Arrays.asList(PackageType.PREM_180, PackageType.PREM_60));
    /**
     * Price info keyed by package id, loaded once in getData.
     */
    HashMap<Integer, PackageInfo> mPackageInfoMap;
    /**
     * Non-null only when a pending expired package was found and its id matches a PackageType.
     */
    private PackageType mExpiredPackage;
    /**
     * Position of the first card whose package is downloadable. It stays -1 when nothing shown is
     * owned.
     */
    private int indexHighestPackagePurchased = -1;
    /**
     * Current selection, set only by onClickPackage. The continue button uses it to look up the
     * package.
     */
    private int packageSelectedIndex = 0;
    /**
     * True when the purchases contain FULL's id. The continue button then always downloads.
     */
    private boolean mIsFullPackageTypePurchased = false;
    Activity mContext;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_store_full_course, container, false);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mContext = getActivity();

        scrollView = view.findViewById(R.id.package_scrollView);
        packageContainer = view.findViewById(R.id.package_options_ll);
        packageDescriptionImage = view.findViewById(R.id.packageDescriptionImage);
        continueButtonTextView = view.findViewById(R.id.continueButtonText);
        continueButton = view.findViewById(R.id.continueButton);

        View backButton = view.findViewById(com.lsatmax.R.id.backButton);
        backButton.setOnClickListener(v -> {
            if (getActivity() != null) {
                getActivity().onBackPressed();
            }
        });

        // Must run before getData, because displayPackages reads mExpiredPackage, which is set
        // here.
        setupHeaderView(view);
        getData();
    }

    private void setupHeaderView(View view) {
        ViewPager viewPager = view.findViewById(R.id.paywall_pager);
        TabLayout tabDots = view.findViewById(R.id.paywall_tabDots);
        View expiredView = view.findViewById(R.id.renewAccessLayout);
        // The expired package is shown only once: it is cleared right away, so a later visit shows
        // the pager.
        ExpiredPackage expiredPackage = StoreDBUtil.getDisplayExpiredPackage(getContext());
        if (expiredPackage != null) {
            StoreDBUtil.setDisplayExpiredPackage(getContext(), null);
            viewPager.setVisibility(View.GONE);
            tabDots.setVisibility(View.GONE);

            expiredView.setVisibility(View.VISIBLE);

            String dateStr = expiredPackage.getExpTs();

            // Layout of the expiry timestamp as stored. If parsing fails, the description keeps
            // the layout's own text.
            SimpleDateFormat inputDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            SimpleDateFormat outputDateFormat = new SimpleDateFormat("MMM dd, yyyy", Locale.getDefault());
            try {
                Date date = inputDateFormat.parse(dateStr);
                String displayDate = outputDateFormat.format(date);
                String description = String.format(Locale.getDefault(), getString(R.string.renew_access_desc), displayDate);
                ((AppCompatTextView) expiredView.findViewById(R.id.renewAccessDesc)).setText(description);

            } catch (ParseException e) {
            }

            // Map the expired package ID to its PackageType
            mExpiredPackage = PackageType.getPackageTypeByID(expiredPackage.getPkgID());

        } else {
            //setup ViewPager
            PagerAdapter pagerAdapter = new TutoringIntroPagerAdapter(getChildFragmentManager(), 1);
            viewPager.setAdapter(pagerAdapter);

            tabDots.setPadding(1,0,1,0);
            // Passing true keeps the dots in step with later changes to the pager's adapter.
            tabDots.setupWithViewPager(viewPager, true);
            tabDots.setSelectedTabIndicatorColor(Color.WHITE);
        }
    }

    private void getData() {
        // Asks for the listed packages plus PRO every time, so PRO's price is already loaded if
        // PRO is appended below.
        ArrayList<Integer> packageIDs = new ArrayList<>();
        for(PackageType packageType : mPackagesList) {
            packageIDs.add(packageType.getID());
        }
        packageIDs.add(PackageType.PRO.getID());

        // Ids go as one comma-joined string, for example "12,11,20".
        mPackageInfoMap = StoreDBUtil.getPriceByIds(mContext, TextUtils.join(",", packageIDs));
        HashSet<Integer> packageIds = PurchasesDBUtil.getPurchasedPackages(mContext);

        mIsFullPackageTypePurchased = packageIds.contains(PackageType.FULL.mID);
        // The PRO card is added only for owners of PRO who own none of FULL, PREM_180 or PREM_60.
        boolean shouldAddLsatmaxPro = !mIsFullPackageTypePurchased
                && !packageIds.contains(PackageType.PREM_180.mID)
                && !packageIds.contains(PackageType.PREM_60.mID)
                && packageIds.contains(PackageType.PRO.mID);
        if (shouldAddLsatmaxPro) {
            mPackagesList.add(PackageType.PRO);
        }

        initViews();
    }

    private void initViews() {
        displayPackages();
        if (mIsFullPackageTypePurchased) {
            continueButtonTextView.setText("Download Content");
        }

        continueButton.setOnClickListener(view -> {
            // Download is chosen when FULL is owned or the selected package is downloadable.
            // Otherwise the package's id and price go to purchase.
            PackageInfo packageInfo = mPackageInfoMap.get(mPackagesList.get(packageSelectedIndex).getID());
            if(mIsFullPackageTypePurchased || packageInfo.isDownloadable()) {
                ((TestMaxStoreActivity) getActivity()).downloadPackage(packageInfo);
            } else {
                ((TestMaxStoreActivity) getActivity()).purchasePackage(packageInfo.getID(), packageInfo.getPrice());
            }
        });
    }

    private void displayPackages() {
        for (int i = 0; i < mPackagesList.size(); i++) {
            PackageType packageType = mPackagesList.get(i);
            PackageInfo packageInfo = mPackageInfoMap.get(packageType.getID());
            if (packageInfo != null) {
                // Inflated without a parent. Sizing is set on the inner card rather than on the
                // root view.
                View packageView = getLayoutInflater().inflate(R.layout.item_package, null);

                CardView outerEdge = packageView.findViewById(R.id.pkg_outer_edge);
                // Zero width with weight 1 lets the card's width come from the weight inside its
                // parent.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
                params.weight = 1.0f;
                params.setMargins(17,0,17,0);
                outerEdge.setLayoutParams(params);

                AppCompatTextView packageTitle = packageView.findViewById(R.id.package_title);
                // Only the third card keeps the title's all-caps setting.
                if (i != 2) {
                    packageTitle.setAllCaps(false);
                }
                packageTitle.setText(packageType.getName());
                if (i != BEST_VALUE_PACKAGE_INDEX) {
                    packageView.findViewById(R.id.best_value_shape).setVisibility(View.INVISIBLE);
                }

                // Copied into a local so the lambda gets the position of this card.
                int index = i;
                packageView.setOnClickListener(v -> onClickPackage(index));

                // Converts 18dp to pixels with rounding. At density 2.0, 18 * 2 + 0.5 = 36.5,
                // which truncates to 36.
                packageTitle.setPadding(0, (int) (18 * getResources().getDisplayMetrics().density + 0.5f), 0, 0);

                AppCompatTextView priceView = packageView.findViewById(R.id.package_price);

                String title = "";
                // Only the first downloadable package in list order is marked purchased. Later
                // downloadable ones still show their price.
                if (packageInfo.isDownloadable() && indexHighestPackagePurchased == -1) {
                    indexHighestPackagePurchased = i;
                    priceView.setText("PURCHASED");
                    priceView.setTextColor(getResources().getColor(R.color.tab_selected));
                    priceView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
                    title = String.format(Locale.getDefault(), "LSATMax %s has already been purchased.", packageType.getName());
                } else {
                    // The cast drops cents, so 299.99 shows as "$299".
                    int price = (int)packageInfo.getPrice();
                    priceView.setText("$"+price);
                    title = String.format(Locale.getDefault(), "Price of LSATMax %s is %s dollars.", packageType.getName(), price);
                }
                // Accessibility text is the price or purchased sentence followed directly by the
                // package description.
                packageView.setContentDescription(title + packageType.getDesc());

                packageContainer.addView(packageView);
            }
        }


        // When something is owned, every other card gets an overlay and loses its click listener.
        // callOnClick on the owned card selects it through onClickPackage.
        if (indexHighestPackagePurchased != -1) {
            //only the purchased package stays selectable
            for (int i = 0; i < packageContainer.getChildCount(); i++) {
                View view = packageContainer.getChildAt(i);
                if (i != indexHighestPackagePurchased) {
                    view.setOnClickListener(null);
                    view.findViewById(R.id.packageOverlay).setVisibility(View.VISIBLE);
                } else {
                    //select the purchased package
                    view.callOnClick();
                    continueButtonTextView.setText("Download Content");
                }
            }
        } else {
            // If the expired package is not among the cards, no card is highlighted and
            // packageSelectedIndex stays 0.
            if (mExpiredPackage != null) {
                // Select the expired package if it is listed
                int expiredPackageIndex = -1;
                for(int i = 0 ; i < mPackagesList.size() ; i++) {
                    if(mPackagesList.get(i).equals(mExpiredPackage)) {
                        expiredPackageIndex = i;
                        break;
                    }
                }
                if(expiredPackageIndex != -1) {
                    onClickPackage(expiredPackageIndex);
                }
            } else {
                // Select the best value package by default
                onClickPackage(BEST_VALUE_PACKAGE_INDEX);
            }
        }
    }

    /**
     * Highlights the chosen card and scrolls it into view. It also tints the best-value badge,
     * swaps the description image, and sets the continue button's text and accessibility
     * description.
     */
    private void onClickPackage(int index) {
        packageSelectedIndex = index;
        for (int i = 0; i < packageContainer.getChildCount(); i++) {
            View view = packageContainer.getChildAt(i);
            CardView cv = view.findViewById(R.id.pkg_outer_edge);
            if (i != index) {
                cv.setCardBackgroundColor(Color.WHITE);
            } else {
                cv.setCardBackgroundColor(getResources().getColor(R.color.tab_selected));

                Rect scrollBounds = new Rect();
                scrollView.getDrawingRect(scrollBounds);

                // The card's x position in the container is compared with the visible rectangle,
                // which includes the scroll offset. A card cut off on the right scrolls fully
                // right, and one cut off on the left scrolls fully left.
                float left = view.getX();
                float right = left + view.getWidth();

                if (scrollBounds.right < right) {
                    scrollView.fullScroll(View.FOCUS_RIGHT);
                } else if (scrollBounds.left > left) {
                    scrollView.fullScroll(View.FOCUS_LEFT);
                }
            }
        }

        // The badge always sits on the first card. It takes cross_color when another card is
        // selected and tab_selected when the first one is.
        AppCompatTextView bestValueShape = packageContainer.getChildAt(BEST_VALUE_PACKAGE_INDEX).findViewById(R.id.best_value_shape);

        ColorStateList color;
        if (packageSelectedIndex != BEST_VALUE_PACKAGE_INDEX) {
            color = getContext().getResources().getColorStateList(R.color.cross_color);
        } else {
            color = getContext().getResources().getColorStateList(R.color.tab_selected);
        }
        bestValueShape.setBackgroundTintList(color);

        // Chooses the image by position, which assumes the card order set in mPackagesList.
        switch (packageSelectedIndex) {
            case 0:
                packageDescriptionImage.setImageResource(R.drawable.prem_180);
                break;
            case 1:
                packageDescriptionImage.setImageResource(R.drawable.prem_60);
                break;
            case 2:
                packageDescriptionImage.setImageResource(R.drawable.pro);
                break;
        }

        // Update continue button description
        String descriptionText;
        // A match with the expired package takes priority over the purchased state for the button
        // text.
        if (mPackagesList.get(packageSelectedIndex) == mExpiredPackage) {
            // Renew the expired package
            descriptionText = "Renew Access. Tap here to renew your access to the "
                    + mExpiredPackage.getName() + " package.";
            // getDaysAccess fills renew_access_button_title, for example "180" for PREM_180.
            String buttonTitle = String.format(Locale.getDefault(),
                    getString(R.string.renew_access_button_title), mExpiredPackage.getDaysAccess());
            continueButtonTextView.setText(buttonTitle);
        } else if (indexHighestPackagePurchased == -1) {
            descriptionText = "Continue. Tap here to purchase the "
                    + mPackagesList.get(packageSelectedIndex).getDesc() + " package.";
            continueButtonTextView.setText("Continue");
        } else {
            descriptionText = "Download content. Tap here to download the " + mPackagesList.get(packageSelectedIndex).getDesc()
                    + " package.";
            continueButtonTextView.setText("Download Content");
        }
        continueButton.setContentDescription(descriptionText);
    }


    /**
     * Package kinds, each with the id used for price lookups and purchase checks. FULL is never
     * shown as a card; it only marks a full purchase.
     */
    private enum PackageType {
        PREM_180(12),
        PREM_60(11),
        PRO(20),
        FULL(1);

        /**
         * Boxed, which is why getPackageTypeByID compares it through intValue.
         */
        Integer mID;

        PackageType(Integer id) {
            this.mID = id;
        }

        public int getID() {
            return this.mID;
        }

        /**
         * FULL has no display name, since it never appears as a card.
         */
        public String getName() {
            switch (this) {
                case PRO:
                    return "Pro";
                case PREM_60:
                    return "LSATMax 60";
                case PREM_180:
                    return "LSATMax 180";
                case FULL:
                default:
                    return "";
            }
        }

        /**
         * Only the two premium packages have a day count; the others give an empty string.
         */
        public String getDaysAccess() {
            switch (this) {
                case PREM_60:
                    return "60";
                case PREM_180:
                    return "180";
                default:
                    return "";
            }
        }

        public String getDesc() {
            switch (this) {
                case PRO:
                    return "LSATMax pro is the full comprehensive prep course that includes over six thousand two " +
                            "hundred questions. Over 80 hours of lectures as well as twenty carefully " +
                            "chosen prep tests to practice from.";
                case PREM_60:
                    return String.format("LSATMax 60 gives you 60 days access to %s", PKG_DESC_PREM);
                case PREM_180:
                    return String.format("LSATMax 180 gives you 180 days access to %s", PKG_DESC_PREM);
                case FULL:
                default:
                    return "";
            }
        }

        /**
         * Scans every constant in turn and returns null when none has the id, which leaves
         * mExpiredPackage null.
         */
        public static PackageType getPackageTypeByID(int id) {
            // Loop through the enum values
            for (PackageType packageType : PackageType.values()) {
                if (packageType.mID.intValue() == id) {
                    return packageType;
                }
            }
            // Return null if no match
            return null;
        }
    }
}
