/*
 * Fills a RecyclerView with two kinds of rows, group headings and store entries, and each item's
 * getViewType() picks which one it gets: 0 gives a heading and 1 gives an entry.
 * onCreateViewHolder inflates the layout for the type, and onBindViewHolder fills it from the item
 * at the same position. An entry's price label shows one of three states. Purchased or free
 * packages show their download state, read from shared preferences by package id. Priced packages
 * show a dollar amount. Tapping the label always hands the item to the ClickListener, which
 * decides what happens next.
 */
package com.daldevel.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.daldevel.R;
import com.daldevel.fragment.store_lsat.StoreTestsFragment;
import com.daldevel.util.SharedPreferenceUtility;

import java.util.List;

public class StoreTestFragmentListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Kept as passed in. Row positions index it directly, and its size is the row count.
     */
    private List<StoreTestsFragment.PrepTestData> mData;
    private LayoutInflater mInflater;
    /**
     * Called with the tapped row's item whatever the label shows, so purchase, download or nothing
     * is up to the caller.
     */
    private ClickListener mClickListener;
    /**
     * Needed only to look up whether a package is already marked downloaded in shared preferences.
     */
    private Context mContext;

    public interface ClickListener {
        void onPurchaseButtonClicked(StoreTestsFragment.PrepTestData prepTestData);
    }


    // data is passed into the constructor
    public StoreTestFragmentListAdapter(Context context, List<StoreTestsFragment.PrepTestData> data, ClickListener clickListener) {
        this.mInflater = LayoutInflater.from(context);
        this.mContext = context;
        this.mData = data;
        this.mClickListener=clickListener;
    }

    @Override
    public int getItemViewType(int position) {
        // Must return 0 or 1, because those are the only types onCreateViewHolder and
        // onBindViewHolder handle.
        return mData.get(position).getViewType();
    }

    // total number of cells
    @Override
    public int getItemCount() {
        return mData.size();
    }

    static class PrepTestHeadingView extends RecyclerView.ViewHolder {

        AppCompatTextView heading;

        public PrepTestHeadingView(View itemView) {
            super(itemView);
            heading = itemView.findViewById(R.id.store_tests_header);

        }
    }

    static class PrepTestElementView extends RecyclerView.ViewHolder {

        ImageView prepTestImageView;
        AppCompatTextView prepTestView;
        AppCompatTextView dateView;
        AppCompatTextView priceView;

        public PrepTestElementView(View itemView) {
            super(itemView);
            prepTestImageView = itemView.findViewById(R.id.image);
            prepTestView = itemView.findViewById(R.id.text);
            dateView = itemView.findViewById(R.id.text_desc);
            priceView = itemView.findViewById(R.id.priceView);
        }
    }

    // inflates the cell layout from xml when needed
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        RecyclerView.ViewHolder viewHolder = null;
        switch (viewType) {
            case 0:
                // attachToRoot is false because RecyclerView attaches the row itself and needs the
                // parent only for layout params.
                View heading = mInflater.inflate(R.layout.store_tests_group_header, parent, false);
                viewHolder = new PrepTestHeadingView(heading);
                break;
            case 1:
                View view = mInflater.inflate(R.layout.custom_store_listview_item, parent, false);
                viewHolder = new PrepTestElementView(view);
                break;
        }

        return viewHolder;
    }

    // binds the data to the AppCompatTextView in each cell
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {

        final StoreTestsFragment.PrepTestData ib = mData.get(position);
        String download = "Download";
        String downloaded = "downloaded";

        // Switching on the holder's own type keeps each cast in line with the holder class that
        // onCreateViewHolder built for that type.
        switch (holder.getItemViewType()) {
            case 0:
                PrepTestHeadingView headingView = (PrepTestHeadingView) holder;
                headingView.heading.setText(ib.getText());
                break;
            case 1:
                PrepTestElementView elementView = (PrepTestElementView) holder;
                String date = ib.getDesc();
                String tests = ib.getText();
                int imageID = ib.getImageID();
                elementView.dateView.setText(date);
                elementView.prepTestImageView.setImageResource(imageID);
                elementView.prepTestView.setText(tests);

                // An owned package no longer shows a price, only whether its content is already on
                // the device.
                if(ib.getPackageInfo().isPurchased()){
                    int packageId=ib.getPackageInfo().getID();
                    // Download state is stored under the package id as a string, so package 42 is
                    // looked up as "42".
                    boolean downloadded = SharedPreferenceUtility.getPackageIdDownloaded(mContext,Integer.toString(packageId));

                    if(downloadded){
                        elementView.priceView.setText(downloaded);
                    }else{
                        elementView.priceView.setText(download);
                    }
                    // The content description gives accessibility readers a spoken action in place
                    // of the short label.
                    String title = "Download. Tap here to download " + tests + " .";
                    elementView.priceView.setContentDescription(title);

                }else{
                    // A price of zero is treated exactly like a purchase: the row shows download
                    // state rather than "$0.00".
                    if (ib.getPackageInfo().getPrice() == 0){
                        int packageId=ib.getPackageInfo().getID();
                        boolean downloadded = SharedPreferenceUtility.getPackageIdDownloaded(mContext,Integer.toString(packageId));

                        if(downloadded){
                            elementView.priceView.setText(downloaded);
                        }else{
                            elementView.priceView.setText(download);
                        }
                        String title = "Download. Tap here to download " + tests + " .";
                        elementView.priceView.setContentDescription(title);
                    }else{
                        String price = String.valueOf(ib.getPackageInfo().getPrice());
                        // Pads a dotless price: 12 becomes "12" then "12.00" and shows as
                        // "$12.00". A value such as "12.5" already has a dot and is left as
                        // "12.5".
                        if(!price.contains(".")){
                            price = price+".00";
                        }
                        elementView.priceView.setText(String.format("$%s",price));
                        String title = String.format("Purchase. Tap here to purchase %s for %s dollars.", tests, price);
                        elementView.priceView.setContentDescription(title);
                    }
                }

                // Set on every bind so a recycled row forwards the item it now shows, not the one
                // it showed before.
                elementView.priceView.setOnClickListener(v -> mClickListener.onPurchaseButtonClicked(ib));
                break;
        }
    }
}
