/*
 * Fills a list with rows of a text label and an icon, taken by position from two parallel arrays,
 * and greys the background of the one row whose index equals selectedPos.
 */
package com.daldevel.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatTextView;

import com.daldevel.R;

public class FlashCardListAdapter extends ArrayAdapter<String> {
    private final Activity context;
    private final String[] link;
    private final Integer[] imageId;
    private final int selectedPos;

    /**
     * imageId must have at least as many entries as link, because getView indexes both arrays with
     * the same position.
     */
    public FlashCardListAdapter(Activity context, String[] link, Integer[] imageId,int selectedPos) {
        super(context, R.layout.activity_flash_list, link);
        this.context = context;
        this.link = link;
        this.imageId = imageId;
        this.selectedPos=selectedPos;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        LayoutInflater inflater = context.getLayoutInflater();
        // A new row is inflated on every call and the passed-in view is not reused, so unselected
        // rows need no background reset.
        View rowView = inflater.inflate(R.layout.activity_flash_list, null, true);
        if(selectedPos==position)
        {
            rowView.setBackgroundColor(rowView.getResources().getColor(R.color.app_theme_color_grey));
        }
        AppCompatTextView txtTitle = (AppCompatTextView) rowView.findViewById(R.id.txt);
        ImageView imageView =  rowView.findViewById(R.id.img);
        txtTitle.setText(link[position]);
        imageView.setImageResource(imageId[position]);
        return rowView;
    }
}
