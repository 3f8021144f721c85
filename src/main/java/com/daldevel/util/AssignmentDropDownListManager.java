/*
 * Inflates one row for the assignment drop-down. The name becomes its title, and the row position
 * picks an icon and a left-bar colour.
 */
package com.daldevel.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatTextView;

import com.daldevel.R;

public class AssignmentDropDownListManager {

    public static View getView(Context context, int position, String name) {
        // Inflated with no parent, so layout parameters from a list parent are not applied at
        // inflation time.
        View view = LayoutInflater.from(context).inflate(R.layout.custom_assignment_dropdown_listview_item, null);
        AppCompatTextView titleView = view.findViewById(R.id.dd_text);
        View leftBarView = view.findViewById(R.id.dd_left_bar);
        ImageView imageView = view.findViewById(R.id.dd_image);
        titleView.setText(name);
        // Only positions 0 to 5 are styled; any other position keeps the layout's default image
        // and bar background.
        switch (position) {
            case 0:
                imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.menu1));
                leftBarView.setBackgroundColor(context.getResources().getColor(R.color.app_theme_color));
                break;
            case 1:
                imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.menu2));
                leftBarView.setBackgroundColor(context.getResources().getColor(R.color.lr_blue));
                break;
            case 2:
                imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.menu3));
                leftBarView.setBackgroundColor(context.getResources().getColor(R.color.lg_blue));
                break;
            case 3:
                imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.menu4));
                leftBarView.setBackgroundColor(context.getResources().getColor(R.color.rc_green));
                break;
            case 4:
                imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.menu5));
                leftBarView.setBackgroundColor(context.getResources().getColor(R.color.de_theme_color));
                break;
            case 5:
                imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.menu6));
                leftBarView.setBackgroundColor(context.getResources().getColor(R.color.sec_test_color));
                break;
        }

        return view;
    }
}
