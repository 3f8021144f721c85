/*
 * Backs an autocomplete drop-down of state names, each with an optional image. getView shows the
 * name from the current list and loads the matching asset image with Glide. The inner filter takes
 * a snapshot of the full list the first time it runs and narrows it by a case-insensitive prefix.
 * publishResults then makes the result the list that getCount, getItem and getView read.
 */
package com.daldevel.section_intro.adapter;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

import com.bumptech.glide.Glide;
import com.daldevel.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Array adapter for select state widget
 */
public class StateArrayAdapter extends ArrayAdapter<String> {
    /**
     * The list currently shown. It starts as the constructor's list and is replaced by each filter
     * result.
     */
    private ArrayList<String> mTitleList;
    /**
     * Taken on the first filtering call, so every later search starts from all items and not from
     * the previous result.
     */
    private List<String> mDataListAllItems;
    private final ListFilter listFilter = new ListFilter();
    private final HashMap<String, String> mImageURLMap;

    public StateArrayAdapter(Context context, ArrayList<String> dataList, HashMap<String, String> imageURLMap) {
        super(context, R.layout.state_drop_down_item, dataList);
        mTitleList = dataList;
        mImageURLMap = imageURLMap;
    }

    @Override
    public int getCount() {
        return mTitleList.size();
    }

    @Nullable
    @Override
    public String getItem(int position) {
        return mTitleList.get(position);
    }

    @Override
    public Filter getFilter() {
        return listFilter;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        // A recycled row is reused when one is given, and a new row is inflated otherwise.
        if (convertView == null)
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.state_drop_down_item, parent, false);

        AppCompatTextView stateTV = convertView.findViewById(R.id.autoCompleteItem);
        String stateName = getItem(position);
        stateTV.setText(stateName);

        ImageView imageView = convertView.findViewById(R.id.stateImage);
        if (imageView != null) {
            // Names with no entry in the map start no image load.
            String imageURL = mImageURLMap.get(stateName);
            if (imageURL != null)
                Glide.with(getContext()).load(Uri.parse("file:///android_asset/states/" + imageURL)).into(imageView);
        }

        return convertView;
    }

    /**
     * Custom list filter to show suggestions when partial value entered in search box
     */
    private class ListFilter extends Filter {
        private final Object lock = new Object();

        @Override
        protected FilterResults performFiltering(CharSequence prefix) {
            FilterResults results = new FilterResults();

            if (mDataListAllItems == null) {
                synchronized (lock) {
                    mDataListAllItems = new ArrayList<>(mTitleList);
                }
            }
            // A null or empty prefix brings back the full snapshot.
            if (prefix == null || prefix.length() == 0) {
                synchronized (lock) {
                    results.values = mDataListAllItems;
                    results.count = mDataListAllItems.size();
                }
            } else {
                // Typing "new" matches "New York" but not "Delaware", because only the start of
                // each lowercased name is compared.
                String searchStrLowerCase = prefix.toString().toLowerCase();

                List<String> matchValues = new ArrayList<>();

                for (String dataItem : mDataListAllItems) {
                    // Match the start of the string
                    if (dataItem.toLowerCase().startsWith(searchStrLowerCase))
                        matchValues.add(dataItem);
                }

                results.values = matchValues;
                results.count = matchValues.size();
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // The filtered list replaces the shown list, which getCount and getView then read.
            if (results.values != null)
                mTitleList = (ArrayList<String>) results.values;
            else
                mTitleList = null;

            // Any match refreshes the rows, and zero matches invalidates the data set.
            if (results.count > 0)
                notifyDataSetChanged();
            else
                notifyDataSetInvalidated();
        }
    }
}
