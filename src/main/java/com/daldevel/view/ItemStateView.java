/*
 * A list item that shows a state's image from the states assets folder together with its name, and
 * reports row taps to an OnItemClickListener. setState binds the data and installs the click
 * handler, and the handler reads the listener field at tap time, so the two setters can be called
 * in either order.
 */
package com.daldevel.view;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

import com.bumptech.glide.Glide;
import com.daldevel.R;
import com.daldevel.model.StateDetails;

public class ItemStateView extends FrameLayout {

    private View main;
    private ImageView icon;
    private AppCompatTextView name;
    @Nullable
    private StateDetails state;
    private OnItemClickListener listener;

    public ItemStateView(Context context) {
        super(context);

        init();
    }

    public ItemStateView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public ItemStateView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init();
    }

    private void init() {
        addView(inflate(getContext(), R.layout.item_state, null));

        main = findViewById(R.id.main);

        icon = findViewById(R.id.icon);
        name = findViewById(R.id.name);
    }

    public void setListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public void setState(StateDetails state) {
        // A null state is ignored entirely, so the previous state, text, image and handler stay in
        // place.
        if (state != null) {
            this.state = state;

            // A null image or name leaves that view as it was, so a reused row can keep an earlier
            // value.
            if (this.state.getImage() != null) {
                Glide.with(getContext()).load(Uri.parse("file:///android_asset/states/" + this.state.getImage())).into(icon);
            }

            if (this.state.getName() != null) {
                name.setText(this.state.getName());
            }

            // Installed only after a non-null state is stored, so onClick always receives a
            // non-null value, as its annotation requires.
            main.setOnClickListener(view -> {
                if (listener != null) {
                    listener.onClick(this.state);
                }
            });
        }
    }

    public interface OnItemClickListener {
        void onClick(@NonNull StateDetails stateDetails);
    }
}
