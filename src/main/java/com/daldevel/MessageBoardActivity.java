/*
 * Hosts a two-tab message board. The intent's id, type and category id are handed to an inbox
 * fragment shown on launch, and the type decides whether the tabs read Inbox/Search or
 * Recent/Active. Tab clicks swap the tab colors and either switch to SearchMessageBoardFragment
 * (inbox type only) or reload the inbox fragment in mode 1 or 2. While resumed, the activity times
 * the visit and reports a last-active event on pause. It also fetches the board username when none
 * is stored.
 */
package com.daldevel;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.daldevel.events.NewMessageEvent;
import com.daldevel.fragment.InboxMessageBoardFragment;
import com.daldevel.fragment.SearchMessageBoardFragment;
import com.daldevel.testMaxAPI.API;
import com.daldevel.testMaxAPI.APIRequest;
import com.daldevel.testMaxAPI.APIResult;
import com.daldevel.testMaxAPI.Parameter;
import com.daldevel.testMaxAPI.ProcessAPIResponse;
import com.daldevel.testMaxAPI.helper.MBUsernameAction;
import com.daldevel.util.APILogManager;
import com.daldevel.util.SharedPreferenceUtility;
import com.daldevel.util.TimeManager;

import java.util.Date;

import org.greenrobot.eventbus.EventBus;

public class MessageBoardActivity extends BaseActivity {

    /**
     * Board type codes compared against the "type" extra. TYPE_INBOX selects the Inbox/Search
     * layout; any other value gives Recent/Active.
     */
    public static final String TYPE_QUESTIONS = "10";
    public static final String TYPE_VIDEO = "11";
    public static final String TYPE_INBOX = "12";
    public static final String TIMESTAMP = "timestamp";

    /**
     * Tracks which tab is highlighted so that clicking the already selected tab does nothing.
     */
    private boolean mIsInboxTabSelected = true;
    private AppCompatTextView mSearchView;
    private AppCompatTextView mInboxView;
    private CardView mCardInbox, mCardSearch;
    private AppCompatTextView mTitleView;
    private View mNavView, mNewMessage;
    private String mType = "";
    /**
     * Kept as a string and parsed to an int only when logging.
     */
    private String mCatID;
    private Date mTimeStart;

    /**
     * Both fragments are created once and reused, so switching tabs replaces the content with the
     * same instances.
     */
    private final InboxMessageBoardFragment mFragmentInbox = new InboxMessageBoardFragment();
    private final SearchMessageBoardFragment mFragmentSearch = new SearchMessageBoardFragment();

    public static void startActivity(Context context, String id, String mbType, String catID) {
        Intent intent = new Intent(context, MessageBoardActivity.class);
        intent.putExtra("id", id);
        intent.putExtra("type", mbType);
        intent.putExtra("cat_id", catID);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_message_board_question_1);

        mInboxView = findViewById(R.id.inbox);
        mSearchView = findViewById(R.id.search);
        mTitleView = findViewById(R.id.title);
        mCardInbox = findViewById(R.id.cardViewInbox);
        mCardSearch = findViewById(R.id.cardViewSearch);
        mNavView = findViewById(R.id.navigate_view);
        mNewMessage = findViewById(R.id.new_message);
        mInboxView.setOnClickListener(this::onClickInbox);
        mSearchView.setOnClickListener(this::onClickSearch);

        // The type extra is needed: init and both tab handlers call equals on mType.
        if (getIntent() != null) {
            mType = getIntent().getStringExtra("type");
            mCatID = getIntent().getStringExtra("cat_id");

            // The whole extras bundle, including id, type and cat_id, becomes the inbox fragment's
            // arguments.
            Bundle args = getIntent().getExtras();
            mFragmentInbox.setArguments(args);
            setFragment(mFragmentInbox, false);
        }
        init();

        // The username is requested only when none is stored yet.
        if (TextUtils.isEmpty(SharedPreferenceUtility.getUserName(this))) {
            pingForUsername();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reset on each resume, so the pause log measures only the latest visible stretch.
        mTimeStart = new Date();
    }

    @Override
    protected void onPause() {
        super.onPause();
        logLastActiveEvent();
    }

    private void logLastActiveEvent() {
        long timeSpent = TimeManager.getTimeDiff(mTimeStart);
        // Visits shorter than 60, as returned by TimeManager.getTimeDiff, are not logged.
        if (timeSpent < 60L) {
            return;
        }

        APILogManager.LastActiveEventObj obj = new APILogManager.LastActiveEventObj(APILogManager.LastActiveEvent.MSG_BOARD);
        // An empty, non-numeric or zero cat id leaves the action id unset. Parse errors are
        // swallowed so logging never interrupts the pause.
        if (!TextUtils.isEmpty(mCatID)) {
            try {
                int catID = Integer.parseInt(mCatID);
                if (catID != 0) {
                    obj.setActionID(catID);
                }
            } catch (Exception ignored) {
            }
        }
        // For example, type "10" is logged as menu id 10; a non-numeric type is skipped.
        if (!TextUtils.isEmpty(mType)) {
            try {
                obj.setMenuID(Integer.parseInt(mType));
            } catch (Exception ignored) {
            }
        }
        APILogManager.getManager().log(this, APILogManager.Action.lastActiveEvent, obj);
    }

    private void pingForUsername() {
        // A single retrieve action parameter is sent, and the response decodes to a plain String
        // username.
        Parameter usernameActionParameter = new Parameter(Parameter.ID.action, MBUsernameAction.retrieve.getCode());
        APIRequest usernameRequest = new APIRequest(this.getApplicationContext(), API.Action.MessageBoardUsername, usernameActionParameter);
        API.getManager().process(getApplicationContext(), usernameRequest, new ProcessAPIResponse() {
            @Override
            public void onSuccess(APIResult apiResult) {
                try {
                    // Decode failures are routed to onError.
                    String username = apiResult.decodeResult(String.class);
                    SharedPreferenceUtility.setUserName(getApplicationContext(), username);
                } catch (API.TestMaxException error) {
                    onError(error.getErrorType());
                } catch (Exception ex) {
                    onError(API.ErrorType.genericError);
                }
            }

            @Override
            public void onError(API.ErrorType errorType) {
                //Will ping again on opening the activity.
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Fragment back stack entries are popped first; the activity itself closes only when that
        // stack is empty.
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            super.onBackPressed();
        } else {
            getSupportFragmentManager().popBackStack();
        }
    }

    public void onClickBack(View view) {
        onBackPressed();
    }

    public void onClickInbox(View view) {
        if (!mIsInboxTabSelected) {
            mInboxView.setTextColor(Color.WHITE);
            mCardInbox.setCardBackgroundColor(getResources().getColor(R.color.app_theme_color));

            mSearchView.setTextColor(Color.BLACK);
            mCardSearch.setCardBackgroundColor(getResources().getColor(R.color.white));
            setFragment(mFragmentInbox, false);
            // For non-inbox boards this tab is labelled "Recent" and reloads the same fragment
            // with mode 1.
            if (!mType.equals(TYPE_INBOX)) {
                mFragmentInbox.loadMessageBoard(1);
            }
            mIsInboxTabSelected = !mIsInboxTabSelected;
        }
    }

    public void onClickSearch(View view) {
        if (mIsInboxTabSelected) {
            mInboxView.setTextColor(Color.BLACK);
            mCardInbox.setCardBackgroundColor(getResources().getColor(R.color.white));

            mSearchView.setTextColor(Color.WHITE);
            mCardSearch.setCardBackgroundColor(getResources().getColor(R.color.app_theme_color));

            // Inbox boards show the separate search fragment. Other boards keep the inbox fragment
            // and reload it with mode 2 for the "Active" tab.
            if (mType.equals(TYPE_INBOX)) {
                setFragment(mFragmentSearch, false);
            } else {
                setFragment(mFragmentInbox, false);
                mFragmentInbox.loadMessageBoard(2);
            }
            mIsInboxTabSelected = !mIsInboxTabSelected;
        }
    }

    /**
     * Without back-stack use, every back stack entry is popped first via POP_BACK_STACK_INCLUSIVE,
     * so the new fragment becomes the root. Every call shown passes false.
     */
    public void setFragment(Fragment selectedFragment, boolean isAddToStack) {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.content, selectedFragment);
        if (isAddToStack) {
            fragmentTransaction.addToBackStack(selectedFragment.getClass().getName());
        } else {
            getSupportFragmentManager().popBackStackImmediate(null, FragmentManager
                    .POP_BACK_STACK_INCLUSIVE);
        }
        fragmentTransaction.commit();
    }

    public void init() {
        if (mType.equals(TYPE_INBOX)) {
            mNewMessage.setVisibility(View.GONE);
            mInboxView.setText("Inbox");
            mSearchView.setText("Search");
        } else {
            mNewMessage.setVisibility(View.VISIBLE);
            mInboxView.setText("Recent");
            mSearchView.setText("Active");
        }
    }

    /**
     * Overload taking a String. Empty titles, and calls made before mTitleView is bound, are
     * ignored.
     */
    public void setTitle(String title) {
        if (!TextUtils.isEmpty(title) && mTitleView != null) {
            mTitleView.setText(title);
        }
    }

    /**
     * Shows or hides the new-message control; init sets its starting state from the type.
     */
    public void setEnableNewMessage(boolean value) {
        if (value) {
            mNewMessage.setVisibility(View.VISIBLE);
        } else {
            mNewMessage.setVisibility(View.GONE);
        }
    }

    public void setEnableNavigateMenu(boolean value) {
        if (value) {
            mNavView.setVisibility(View.VISIBLE);
        } else {
            mNavView.setVisibility(View.GONE);
        }
    }

    /**
     * Posts a NewMessageEvent on the default EventBus for any registered subscriber; the activity
     * opens nothing itself.
     */
    public void onClickNewMessage(View view) {
        EventBus.getDefault().post(new NewMessageEvent());
    }
}
