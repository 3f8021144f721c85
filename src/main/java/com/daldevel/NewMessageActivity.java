/*
 * Lets the user compose and post a message-board message. The caller builds the launch intent with
 * getActivity, which carries the item id, type and category id. onClickSubmit checks for a stored
 * username and a valid subject and message, then sends all of them in one MessageBoardPost
 * request. Once the request completes, the screen sets RESULT_OK or RESULT_CANCELED and closes.
 */
package com.daldevel;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;

import com.daldevel.testMaxAPI.API;
import com.daldevel.testMaxAPI.APIRequest;
import com.daldevel.testMaxAPI.APIResult;
import com.daldevel.testMaxAPI.Parameter;
import com.daldevel.testMaxAPI.ProcessAPIResponse;
import com.daldevel.util.SharedPreferenceUtility;
import com.daldevel.view.popup.PopUpController;
import com.daldevel.view.popup.views.PopUpButton;
import com.daldevel.view.popup.views.PopUpButtonGroup;
import com.daldevel.view.popup.views.PopUpHeader;

import java.util.ArrayList;

public class NewMessageActivity extends BaseActivity {

    private AppCompatEditText message, subject;
    private String type;
    private String catId;
    private String id;
    AppCompatTextView submit;

    /**
     * Builds the intent without starting it, leaving the caller to choose how to launch it.
     */
    public static Intent getActivity(Context context, String title, String id, String type, String catId) {
        Intent intent = new Intent(context, NewMessageActivity.class);
        intent.putExtra("id", id);
        intent.putExtra("title", title);
        intent.putExtra("type", type);
        intent.putExtra("cat_id", catId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_new_message);
        message = findViewById(R.id.message);
        subject = findViewById(R.id.subject);
        submit = findViewById(R.id.submit);
        submit.setOnClickListener(this::onClickSubmit);
        init();
    }

    /**
     * The values are read once here and sent unchanged as post parameters.
     */
    private void init() {
        if (getIntent() != null) {
            id = getIntent().getStringExtra("id");
            type = getIntent().getStringExtra("type");
            catId = getIntent().getStringExtra("cat_id");
        } else {
            finish();
        }
    }

    public void onClickBack(View v) {
        finish();
    }

    public void onClickSubmit(View v) {

        // Without a stored username the post is blocked, and the OK button leads to
        // UserProfileActivity.
        if (TextUtils.isEmpty(SharedPreferenceUtility.getUserName(this))) {
            PopUpHeader header = new PopUpHeader(this, R.drawable.popup_caution, R.string.username_required, R.string.cannot_retrieve_username);

            PopUpButton okayButton = new PopUpButton(this, PopUpButton.ButtonStyle.ColoredRoundedEnabled, R.string.okay,
                    (controller, view) -> {
                        controller.dismissPopUp();
                        startActivity(new Intent(this, UserProfileActivity.class));
                    });

            PopUpButtonGroup buttonGroup = new PopUpButtonGroup(this, okayButton);

            new PopUpController(this, header, null, buttonGroup, null).createPopUp(true);
            return;
        }

        String msg = message.getText().toString();
        // The length check uses the untrimmed text: "hello" (5 characters) is rejected and
        // "hello!" passes, while whitespace-only text fails the trim check.
        if (TextUtils.isEmpty(msg.trim()) || msg.length() <= 5 || TextUtils.isEmpty(subject.getText())) {
            // When the subject is empty the popup describes the subject problem, even if the
            // message is also invalid.
            int descriptionId = TextUtils.isEmpty(subject.getText()) ? R.string.invalid_subject_desc : R.string.invalid_message_desc;
            PopUpHeader header = new PopUpHeader(this, R.drawable.popup_caution, R.string.invalid_message, descriptionId);
            PopUpButton dismissButton = new PopUpButton(this, PopUpButton.ButtonStyle.ColoredRoundedEnabled, R.string.dismiss,
                    PopUpButton.DISMISS_BUTTON_ACTION);
            PopUpButtonGroup buttonGroup = new PopUpButtonGroup(this, dismissButton);
            new PopUpController(this, header, null, buttonGroup, null).createPopUp(true);
            return;
        }

        // Disabled to block duplicate posts while the request is in flight; both callbacks
        // re-enable it.
        submit.setEnabled(false);
        ArrayList<Parameter> params = new ArrayList<>();
        params.add(new Parameter(Parameter.ID.mb_type, type));
        params.add(new Parameter(Parameter.ID.mb_message, msg));
        params.add(new Parameter(Parameter.ID.mb_subject, subject.getText().toString()));
        params.add(new Parameter(Parameter.ID.mb_cat_id, catId));
        params.add(new Parameter(Parameter.ID.mb_item_id, id));
        APIRequest userRequest = new APIRequest(this.getApplicationContext(), API.Action.MessageBoardPost, params);
        API.getManager().process(getApplicationContext(), userRequest, new ProcessAPIResponse() {
            @Override
            public void onSuccess(APIResult apiResult) {
                try {
                    // The decoded Double is discarded. Decoding only confirms that the response
                    // parsed, and failures go to onError.
                    apiResult.decodeResult(Double.class);
                    submit.setEnabled(true);
                    setResult(RESULT_OK);
                    finish();
                } catch (API.TestMaxException error) {
                    onError(error.getErrorType());
                } catch (Exception ex) {
                    onError(API.ErrorType.genericError);
                }
            }

            @Override
            public void onError(API.ErrorType errorType) {
                // On any error the screen still closes, reporting RESULT_CANCELED to the caller.
                submit.setEnabled(true);
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }
}
