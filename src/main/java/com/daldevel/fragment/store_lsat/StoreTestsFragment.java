/*
 * Builds the store's list of LSAT prep-test products. It asks StoreDBUtil for package info on a
 * fixed set of package IDs, turns each ID that came back into a PrepTestData row under one of two
 * header rows, and hands the rows to a StoreTestFragmentListAdapter on the RecyclerView. IDs
 * missing from the lookup result get no row, so the list shows only packages the lookup returned.
 * Tapping a row calls back into the hosting TestMaxStoreActivity, which either downloads the
 * package or starts a purchase, depending on the package info. All of this runs once, from
 * onViewCreated, after the view exists.
 */
package com.daldevel.fragment.store_lsat;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.daldevel.R;
import com.daldevel.TestMaxStoreActivity;
import com.daldevel.adapter.StoreTestFragmentListAdapter;
import com.daldevel.util.Constants;
import com.daldevel.util.database.StoreDBUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class StoreTestsFragment extends Fragment {

    /**
     * Set from getActivity() in onViewCreated and null before that; getData uses it for the
     * database lookup, for resource strings and for the adapter.
     */
    Context context;
    /**
     * The list is laid out vertically by a LinearLayoutManager in getData, whatever its layout id
     * suggests.
     */
    RecyclerView testsListView;

    /**
     * One row of the list. View type 0 is a header that sets only the text; view type 1 is a
     * product row that also carries a description, an image resource and the package info used
     * when the row is tapped. Header rows leave the package info null.
     */
    public static class PrepTestData {
        private String mDesc;
        private String mText;
        private StoreDBUtil.PackageInfo mPackageInfo;
        private int mImageID;
        private int mViewType;

        public void setDesc(String desc) {
            mDesc = desc;
        }

        public void setText(String text) {
            mText = text;
        }

        public void setImageID(int imageID) {
            mImageID = imageID;
        }

        public void setViewType(int type) {
            mViewType = type;
        }

        public void setPackageInfo(StoreDBUtil.PackageInfo packageInfo) { mPackageInfo = packageInfo;}

        public String getDesc() {
            return mDesc;
        }

        public String getText() {
            return mText;
        }

        public StoreDBUtil.PackageInfo getPackageInfo() {return mPackageInfo;}

        public int getImageID() {
            return mImageID;
        }

        public int getViewType() {
            return mViewType;
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_store_tests, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Both the list view and the context must be set before getData runs, because getData
        // dereferences each of them.
        testsListView = view.findViewById(R.id.tests_expandablelist_view);
        context = getActivity();

        getData();
    }

    /**
     * Makes one database lookup, builds the rows from its result, then attaches an adapter whose
     * click handler decides between download and purchase.
     */
    private void getData() {

        // This one comma-separated string drives the lookup. Every ID in the bundles and tests
        // arrays below appears here. A row is only built for an ID found in the lookup result, so
        // an ID added to those arrays but not to this string never shows up.
        String packageIDs = "5000, 6000, 7000, 7500, 8000, 9000, 10000, 11000, 12000, 13000, 14000, 15000, 16000, 17000, 18000, 19000, 20000, 21000, 22000, 23000, 24000, 25000, 26000, 27000, 28000, 29000, 30000, 31000, 32000, 33000, 34000, 35000, 36000, 37000, 38000, 39000, 40000, 41000, 42000, 43000, 44000, 45000, 46000, 47000, 48000, 49000, 50000, 51000, 52000, 53000, 54000, 55000, 56000, 57000, 58000, 59000, 60000, 61000, 62000, 63000, 64000, 65000, 66000, 67000, 68000, 69000, 70000, 71000, 72000, 73000, 74000, 75000, 76000, 77000, 78000, 79000, 80000, 81000, 82000, 83000, 84000, 85000, 86000, 87000, 88000, 89000, 90000, 91000, 92000, 93000, " +
                " 77100, 77101, 77102, 77103, 77104";
        // Maps package ID to its info and holds only the IDs the lookup found. The row builder
        // relies on containsKey to skip the rest.
        final HashMap<Integer, StoreDBUtil.PackageInfo> priceForPackages = StoreDBUtil.getPriceByIds(context, packageIDs);
        List<PrepTestData> prepTestDataList = getData(priceForPackages);

        StoreTestFragmentListAdapter mAdapter = new StoreTestFragmentListAdapter(context, prepTestDataList, item -> {
            // A downloadable package is passed whole to downloadPackage; any other package goes to
            // purchasePackage with just its ID and price. Both calls cast the host activity to
            // TestMaxStoreActivity.
            if (item.getPackageInfo().isDownloadable()) {
                ((TestMaxStoreActivity)getActivity()).downloadPackage(item.getPackageInfo());
            } else {
                ((TestMaxStoreActivity)getActivity()).purchasePackage(item.getPackageInfo().getID(), item.getPackageInfo().getPrice());
            }
        });

        // A RecyclerView lays out no rows until it has a layout manager, so this must be set
        // alongside the adapter.
        testsListView.setLayoutManager(new LinearLayoutManager(context));
        testsListView.setAdapter(mAdapter);
    }

    /**
     * Returns the rows in display order: the "Prep Test Bundles" header, the bundle rows, the
     * "Individual Prep Tests" header, then the individual tests, newest first. Both headers are
     * added unconditionally, so a header can appear with no rows under it when none of its IDs
     * were found.
     */
    private List<PrepTestData> getData(final HashMap<Integer, StoreDBUtil.PackageInfo> priceForPackages) {
        List<PrepTestData> dataList = new ArrayList<>();
        // The variable is reused, but each row gets a fresh instance. Because of that, the objects
        // already added to dataList are never overwritten.
        PrepTestData data = new PrepTestData();

        data.setText("Prep Test Bundles");
        data.setViewType(0);
        dataList.add(data);

        // Prep Test Bundles
        final int bundles[] = {
                77100,
                77101,
                77102,
                77103,
                77104
        };

        // This array and the two below run parallel to bundles by index: entry i of each describes
        // bundles[i]. Adding a bundle means adding to all four arrays and to the ID string.
        final int bundleLabels[] = {
                R.string.prep_tests_bundle_10,
                R.string.prep_tests_bundle_17,
                R.string.prep_tests_bundle_27,
                R.string.prep_tests_bundle_37,
                R.string.prep_tests_bundle_90
        };

        final int bundlesImages[] = {
                R.drawable.prep_test_bundle_10,
                R.drawable.prep_test_bundle_17,
                R.drawable.prep_test_bundle_27,
                R.drawable.prep_test_bundle_37,
                R.drawable.prep_test_bundle_90
        };

        final String bundleDesc[] = {"Save $10", "Save $20", "Save $45", "Save $70", "Save $420"};

        for (int i = 0; i < bundles.length; i++) {
            int bundleId = bundles[i];
            int label = bundleLabels[i];

            // For example, if 77102 is absent from the map, its label, image and description are
            // skipped, and the 77103 row follows the 77101 row directly.
            if (priceForPackages.containsKey(bundleId)) {
                data = new PrepTestData();
                data.setDesc(bundleDesc[i]);
                data.setText(context.getResources().getString(label));
                data.setViewType(1);
                data.setImageID(bundlesImages[i]);
                data.setPackageInfo(priceForPackages.get(bundleId));
                dataList.add(data);
            }
        }

        data = new PrepTestData();
        data.setText("Individual Prep Tests");
        data.setViewType(0);
        dataList.add(data);

        // Traditional Tests
        final int tests[] = {
                93000, 92000, 91000, 90000, 89000, 88000, 87000, 86000, 85000, 84000,
                83000, 82000, 81000, 80000, 79000, 78000, 77000, 76000, 75000, 74000,
                73000, 72000, 71000, 70000, 69000, 68000, 67000, 66000, 65000, 64000,
                63000, 62000, 61000, 60000, 59000, 58000, 57000, 56000, 55000, 54000,
                53000, 52000, 51000, 50000, 49000, 48000, 47000, 46000, 45000, 44000,
                43000, 42000, 41000, 40000, 39000, 38000, 37000, 36000, 35000, 34000,
                33000, 32000, 31000, 30000, 29000, 28000, 27000, 26000, 25000, 24000,
                23000, 22000, 20000, 19000, 18000, 17000, 16000, 15000, 14000, 13000,
                12000, 11000, 10000, 21000, 9000, 8000, 7500, 7000, 6000, 5000
        };

        // Runs parallel to tests by index: labels[i] names the exam whose package ID is tests[i].
        final int labels[] = {
                R.string.diag_exam_2020_may,

                R.string.diag_exam_2019_nov,
                R.string.diag_exam_2019_sep,
                R.string.diag_exam_2019_jun,

                R.string.diag_exam_2018_nov,
                R.string.diag_exam_2018_sep,
                R.string.diag_exam_2018_jun,

                R.string.diag_exam_2017_dec,
                R.string.diag_exam_2017_sep,
                R.string.diag_exam_2017_jun,

                R.string.diag_exam_2016_dec,
                R.string.diag_exam_2016_sep,
                R.string.diag_exam_2016_jun,

                R.string.diag_exam_2015_dec,
                R.string.diag_exam_2015_oct,
                R.string.diag_exam_2015_jun,

                R.string.diag_exam_2014_dec,
                R.string.diag_exam_2014_sep,
                R.string.diag_exam_2014_jun,

                R.string.diag_exam_2013_dec,
                R.string.diag_exam_2013_oct,
                R.string.diag_exam_2013_jun,

                R.string.diag_exam_2012_dec,
                R.string.diag_exam_2012_oct,
                R.string.diag_exam_2012_jun,

                R.string.diag_exam_2011_dec,
                R.string.diag_exam_2011_oct,
                R.string.diag_exam_2011_jun,

                R.string.diag_exam_2010_dec,
                R.string.diag_exam_2010_oct,
                R.string.diag_exam_2010_jun,

                R.string.diag_exam_2009_dec,
                R.string.diag_exam_2009_sep,
                R.string.diag_exam_2009_jun,

                R.string.diag_exam_2008_dec,
                R.string.diag_exam_2008_oct,
                R.string.diag_exam_2008_jun,

                R.string.diag_exam_2007_dec,
                R.string.diag_exam_2007_sep,

                R.string.diag_exam_2006_dec,
                R.string.diag_exam_2006_sep,
                R.string.diag_exam_2006_jun,

                R.string.diag_exam_2005_dec,
                R.string.diag_exam_2005_oct,
                R.string.diag_exam_2005_jun,

                R.string.diag_exam_2004_dec,
                R.string.diag_exam_2004_oct,
                R.string.diag_exam_2004_jun,

                R.string.diag_exam_2003_dec,
                R.string.diag_exam_2003_oct,
                R.string.diag_exam_2003_jun,

                R.string.diag_exam_2002_dec,
                R.string.diag_exam_2002_oct,
                R.string.diag_exam_2002_jun,

                R.string.diag_exam_2001_dec,
                R.string.diag_exam_2001_oct,
                R.string.diag_exam_2001_jun,

                R.string.diag_exam_2000_dec,
                R.string.diag_exam_2000_oct,
                R.string.diag_exam_2000_jun,

                R.string.diag_exam_1999_dec,
                R.string.diag_exam_1999_oct,
                R.string.diag_exam_1999_jun,

                R.string.diag_exam_1998_dec,
                R.string.diag_exam_1998_sep,
                R.string.diag_exam_1998_jun,

                R.string.diag_exam_1997_dec,
                R.string.diag_exam_1997_oct,
                R.string.diag_exam_1997_jun,

                R.string.diag_exam_1996_dec,
                R.string.diag_exam_1996_oct,
                R.string.diag_exam_1996_jun,

                R.string.diag_exam_1995_dec,
                R.string.diag_exam_1995_sep,
                R.string.diag_exam_1995_jun,
                R.string.diag_exam_1995_feb,

                R.string.diag_exam_1994_dec,
                R.string.diag_exam_1994_oct,
                R.string.diag_exam_1994_jun,
                R.string.diag_exam_1994_feb,

                R.string.diag_exam_1993_oct,
                R.string.diag_exam_1993_jun,
                R.string.diag_exam_1993_feb,

                R.string.diag_exam_1992_dec,
                R.string.diag_exam_1992_oct,
                R.string.diag_exam_1992_jun,
                R.string.diag_exam_1992_feb,

                R.string.diag_exam_1991_dec,
                R.string.diag_exam_1991_oct,
                R.string.diag_exam_1991_jun

        };

        // prep test number is 90 - index (newest first)
        for (int i = 0; i < tests.length; i++) {
            int testId = tests[i];
            int label = labels[i];

            // The row number depends only on the array position, not on how many rows were added.
            // If 93000 is missing, 92000 at index 1 still shows as "Prep Test 89".
            if (priceForPackages.containsKey(testId)) {

                data = new PrepTestData();
                // The label string does double duty: it is the row description, and, with " LSAT"
                // appended, the name Constants.getImage uses to look up the row's image.
                data.setDesc(context.getResources().getString(label));
                // For example, index 0 gives "Prep Test 90" and index 3 gives "Prep Test 87".
                data.setText("Prep Test " + (90 - i));
                data.setViewType(1);
                data.setImageID(Constants.getImage(context.getResources().getString(label) +
                        " LSAT", context));
                data.setPackageInfo(priceForPackages.get(testId));

                dataList.add(data);
            }
        }

        return dataList;
    }

}
