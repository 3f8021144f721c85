/*
 * Bottom-sheet dialog that lists each notification type with an on/off switch, grouped by
 * category. When the dialog is attached to its window, it resizes itself, loads the stored
 * disabled type IDs and builds the rows. Switch changes update both the disabled set and a map of
 * net changes, and onStop passes both to NotificationsManager. initUI reads mDisabledNotifIDs, so
 * the loading step in onAttachedToWindow must come before it.
 */
package com.daldevel.notifications.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.lifecycle.Lifecycle;

import com.daldevel.R;
import com.daldevel.notifications.NotificationsManager;
import com.daldevel.notifications.model.NotifCategory;
import com.daldevel.notifications.model.NotifType;

import java.util.HashMap;
import java.util.HashSet;

public class NotifSettingsDialog extends Dialog {
    private final Activity mActivity;
    private final Lifecycle mLifecycle;
    /**
     * Type IDs whose switch is off. The set starts from stored settings and is edited live by the
     * switch listeners.
     */
    private HashSet<Integer> mDisabledNotifIDs;
    /**
     * Net changes since the dialog was attached, keyed by type ID with the new checked state.
     * Switching a setting back to its starting state removes its entry.
     */
    private HashMap<Integer, Boolean> mChangedSettings;

    /**
     * Radii in GradientDrawable order, two values per corner: top-left, top-right, bottom-right,
     * bottom-left. This array rounds only the top corners, so together the rows of a category look
     * like one card.
     */
    private final float[] mTopRadii = new float[]{30, 30, 30, 30, 0, 0, 0, 0};
    private final float[] mDefRadii = new float[]{0, 0, 0, 0, 0, 0, 0, 0};
    private final float[] mBottomRadii = new float[]{0, 0, 0, 0, 30, 30, 30, 30};
    private final float[] mSingleItemRadii = new float[]{30, 30, 30, 30, 30, 30, 30, 30};

    public NotifSettingsDialog(Lifecycle parentLifecycle, @NonNull Activity context) {
        super(context, R.style.BottomSheetDialog_Dim);
        mActivity = context;
        mLifecycle = parentLifecycle;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_notif_settings);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Without a window there are no layout params to change, so sizing, loading and row
        // building are all skipped.
        if (getWindow() == null) {
            return;
        }
        View decor = getWindow().getDecorView();
        WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) decor.getLayoutParams();
        //anchor at the bottom, full width and most of the screen height
        layoutParams.gravity = Gravity.BOTTOM;
        // 93% of the full display height, truncated by the cast; a 2000 px display gives 1860 px.
        layoutParams.height = (int) (Resources.getSystem().getDisplayMetrics().heightPixels * 0.93);
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        // Applies the new params to the decor view, which is already attached at this point.
        mActivity.getWindowManager().updateViewLayout(decor, layoutParams);

        // Must run before initUI, whose switches read and edit this set. Each attach also starts a
        // fresh change map.
        mDisabledNotifIDs = NotificationsManager.getDisabledNotifIDs(mActivity);
        mChangedSettings = new HashMap<>();
        initUI();
    }

    private void initUI() {
        // Every category title and setting row is appended to this container in turn.
        LinearLayout settingsLayout = findViewById(R.id.settings_ll_container);
        LayoutInflater inflater = getLayoutInflater();

        for (NotifCategory notifCategory : NotificationsManager.sNotifCategoryList) {
            //Inflate category title
            View layout = inflater.inflate(R.layout.notif_category_title_item, settingsLayout, false);
            ((AppCompatTextView) layout.findViewById(R.id.notif_category_title))
                    .setText(notifCategory.getTitle());
            settingsLayout.addView(layout);

            float[] radii;
            for (int pos = 0; pos < notifCategory.getNotifTypes().size(); pos++) {
                // Determine the border radii based on position in the linear list
                if (notifCategory.getNotifTypes().size() == 1) {
                    radii = mSingleItemRadii;
                } else if (pos == 0) {
                    radii = mTopRadii;
                } else if (pos == notifCategory.getNotifTypes().size() - 1) {
                    radii = mBottomRadii;
                }  else {
                    radii = mDefRadii;
                }
                // A new drawable for each row, because rows can need different corners.
                final GradientDrawable shape = new GradientDrawable();
                shape.setColor(Color.WHITE);
                shape.setCornerRadii(radii);

                //Inflate notif type setting item
                NotifType notifType = notifCategory.getNotifTypes().get(pos);
                int notifTypeID = notifType.getID();
                layout = inflater.inflate(R.layout.notif_setting_item, settingsLayout, false);
                ((TextView) layout.findViewById(R.id.notif_type_title)).setText(notifType.getTitle());
                SwitchCompat settingSwitch = layout.findViewById(R.id.notif_setting_switch);
                // Checked means enabled, that is, the ID is not in the disabled set.
                settingSwitch.setChecked(!mDisabledNotifIDs.contains(notifTypeID));
                settingSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    // The map entry flips on each toggle. The first change records the new state,
                    // and a toggle back removes it, so only settings that differ from the start
                    // remain. For example, on→off stores (id, false), and off→on then removes it.
                    if (mChangedSettings.containsKey(notifTypeID)) {
                        mChangedSettings.remove(notifTypeID);
                    } else {
                        mChangedSettings.put(notifTypeID, isChecked);
                    }
                    // The disabled set always follows the switch, whatever happens in the map.
                    if (!isChecked) {
                        mDisabledNotifIDs.add(notifTypeID);
                    } else {
                        mDisabledNotifIDs.remove(notifTypeID);
                    }
                });
                // The rounded white shape goes on the item's inner layout, not on the inflated
                // root.
                layout.findViewById(R.id.notif_setting_item_layout).setBackground(shape);
                settingsLayout.addView(layout);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Runs each time the dialog stops, handing the lifecycle, application context, activity,
        // net changes and full disabled set to the manager.
        NotificationsManager.updateNotifSettings(mLifecycle, mActivity.getApplicationContext(), mActivity, mChangedSettings, mDisabledNotifIDs);
    }
}
