/*
 * Shows a list of video lecture rows, each pairing a subtitle with a length taken from two
 * parallel arrays at the same index. The row count comes from the subtitle array handed to
 * ArrayAdapter.
 */
package com.daldevel.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import androidx.appcompat.widget.AppCompatTextView;

import com.daldevel.R;

public class VideoLectureListAdapter extends ArrayAdapter<String> {

    private Activity context;
    private final String[] subTitle;
    private final String[] length;

    public VideoLectureListAdapter(Activity context, String[] subTitle, String[] length){
        // Row count comes from subTitle, so length needs an entry for every subtitle index.
        super(context, R.layout.activity_video_player_list_item,subTitle);
        this.context = context;
        this.subTitle = subTitle;
        this.length = length;
    }

    @Override
    public View getView(int pos,View view,ViewGroup parent){
        LayoutInflater inflater = context.getLayoutInflater();
        // A new row is inflated on every call; the view argument is not used.
        View rowView = inflater.inflate(R.layout.activity_video_player_list_item,null,true);

        AppCompatTextView subTitleView = rowView.findViewById(R.id.subtitle);
        AppCompatTextView lengthView = rowView.findViewById(R.id.subLength);

        // Both arrays are read at pos, so subTitle[2] is shown beside length[2].
        subTitleView.setText(subTitle[pos]);
        lengthView.setText(length[pos]);

        return rowView;
    }
}
