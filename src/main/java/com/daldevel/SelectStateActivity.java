/*
 * Builds a state picker. The raw resource is parsed by BarMaxUtils.getStates, and one
 * ItemStateView is added for each state whose details are marked as shown. A tap stores that
 * state's name in shared preferences and closes the screen.
 */
package com.daldevel;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.daldevel.model.State;
import com.daldevel.model.StateDetails;
import com.daldevel.util.BarMaxUtils;
import com.daldevel.util.SharedPreferenceUtility;
import com.daldevel.view.ItemStateView;

import java.util.Map;

/**
 * Lists the states offered in res/raw/states_details; tapping one saves it as the user's state.
 */
public class SelectStateActivity extends BaseActivity {

    public static void startActivity(Activity activity) {
        activity.startActivity(new Intent(activity, SelectStateActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_state);

        LinearLayout container = findViewById(R.id.state_list);
        // When parsing yields null the screen stays up with an empty list.
        State states = BarMaxUtils.getStates(getResources().openRawResource(R.raw.states_details));
        if (states == null) {
            return;
        }
        // Views are added in the map's iteration order, so the order on screen follows the Map
        // that getStates returns.
        for (Map.Entry<String, StateDetails> entry : states.getStates().entrySet()) {
            if (entry.getValue().isShow()) {
                ItemStateView itemView = new ItemStateView(this);
                // The listener receives the tapped StateDetails, and its name is the value stored.
                itemView.setListener(stateDetails -> {
                    SharedPreferenceUtility.setState(this, stateDetails.getName());
                    finish();
                });
                itemView.setState(entry.getValue());
                container.addView(itemView);
            }
        }
    }

    public void onBackClicked(View v) {
        onBackPressed();
    }
}
