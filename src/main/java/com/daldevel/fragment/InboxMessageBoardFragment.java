/*
 * Shows a list of message threads, either an inbox when the fragment's type argument is "12" or a
 * board of threads for the given item id, loaded through the TestMax API into an
 * InboxMessageBoardAdapter. onCreateView builds the adapter and onViewCreated then picks the load
 * path, so the view must exist before any load runs. Board results are sorted either by latest
 * activity or by comment count, and the chosen tab is kept in a static field that later reloads
 * reuse. A new-message request, from the start button or the event bus, opens the composer for
 * full-course students and an upgrade popup for everyone else; a successful compose result reloads
 * the board. The host activity is cast to MessageBoardActivity throughout.
 */
package com.daldevel.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.daldevel.MessageBoardActivity;
import com.daldevel.NewMessageActivity;
import com.daldevel.R;
import com.daldevel.TestMaxStoreActivity;
import com.daldevel.adapter.InboxMessageBoardAdapter;
import com.daldevel.api.models.FetchMessagesThreads;
import com.daldevel.events.NewMessageEvent;
import com.daldevel.testMaxAPI.API;
import com.daldevel.testMaxAPI.APIRequest;
import com.daldevel.testMaxAPI.APIResult;
import com.daldevel.testMaxAPI.Parameter;
import com.daldevel.testMaxAPI.ProcessAPIResponse;
import com.daldevel.util.CommonUtils;
import com.daldevel.util.Utility;
import com.daldevel.util.database.PurchasesDBUtil;
import com.daldevel.view.popup.PopUpController;
import com.daldevel.view.popup.views.PopUpButton;
import com.daldevel.view.popup.views.PopUpButtonGroup;
import com.daldevel.view.popup.views.PopUpHeader;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class InboxMessageBoardFragment extends Fragment {

    /**
     * Bundle keys read in onCreate and written again in initRecycler, so the details fragment
     * receives the same type, id and category plus the tapped topic.
     */
    public static final String TITLE = "title";
    public static final String ID_2 = "id";
    public static final String TYPE = "type";
    public static final String CAT_ID = "cat_id";
    public static final String TOPIC_ID = "topic_id";
    /**
     * Tab types passed to loadMessageBoard: RECENT sorts by latest timestamp and ACTIVE sorts by
     * comment count.
     */
    public static final int TAB_TYPE_RECENT = 1;
    public static final int TAB_TYPE_ACTIVE = 2;
    /**
     * Request code that onActivityResult matches to recognise the composer's result.
     */
    public static final int REQUEST_NEW_MESSAGE = 1066;
    /**
     * Static, so the last tab chosen survives a new fragment instance; loadMessageBoard writes it
     * and both onViewCreated and onActivityResult reuse it.
     */
    private static int sSelectedTabType = TAB_TYPE_RECENT;
    private String mTitle;
    private String mID;
    private String mType;
    private String mCatID;
    private Context mContext;
    private RecyclerView mRecyclerView;
    private InboxMessageBoardAdapter mAdapter;
    private View mProgressBar;
    private View mQuestionEmpty;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept for the LinearLayoutManager built in initRecycler.
        this.mContext = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, all four fields stay null.
        if (getArguments() != null) {
            mTitle = getArguments().getString(TITLE);
            mID = getArguments().getString(ID_2);
            mType = getArguments().getString(TYPE);
            mCatID = getArguments().getString(CAT_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_inbox_message_board, container, false);
        mRecyclerView = v.findViewById(R.id.recycler);
        mProgressBar = v.findViewById(R.id.progress_bar);
        mQuestionEmpty = v.findViewById(R.id.question_empty);

        // The button goes through the same handler that EventBus calls, so both paths share the
        // purchase check.
        v.findViewById(R.id.start_discussion).setOnClickListener(view ->
                onEvent(new NewMessageEvent()));

        MessageBoardActivity activity = (MessageBoardActivity) getActivity();
        activity.setTitle(getResources().getString(R.string.message_board_lower));

        // The adapter must exist before onViewCreated starts loading, because both load methods
        // call mAdapter.clear first.
        initRecycler();
        return v;
    }

    private void initRecycler() {
        // A tap opens a details fragment that gets this fragment's type, id and category, plus the
        // tapped thread's topic id.
        mAdapter = new InboxMessageBoardAdapter(messageBoard -> {
            DetailsMessageBoardFragment messageBoardFragment = new DetailsMessageBoardFragment();
            Bundle bundle = new Bundle();
            bundle.putString(TYPE, mType);
            bundle.putString(ID_2, mID);
            bundle.putString(CAT_ID, mCatID);
            bundle.putString(TOPIC_ID, messageBoard.getTopicId());
            messageBoardFragment.setArguments(bundle);

            MessageBoardActivity activity = (MessageBoardActivity) getActivity();
            activity.setFragment(messageBoardFragment, true);
        });

        LinearLayoutManager layoutManager
                = new LinearLayoutManager(mContext);
        layoutManager.setOrientation(RecyclerView.VERTICAL);

        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setAdapter(mAdapter);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((MessageBoardActivity) getActivity()).setEnableNavigateMenu(!Utility.isBarMax() || !mType.equals("12"));
        // Type "12" takes the inbox path and turns off the new-message action; every other type
        // loads the board with the stored tab.
        if (mType.equals("12")) {
            ((MessageBoardActivity) getActivity()).setEnableNewMessage(false);
            loadInbox();
        } else {
            ((MessageBoardActivity) getActivity()).setEnableNewMessage(true);
            loadMessageBoard(sSelectedTabType);
        }
    }

    /**
     * Fetches with mb_type fixed at 12 and a username parameter, and no item id. Non-empty results
     * are added unsorted. An empty list, a decode failure or an API error each fall back to a
     * single default thread, so the inbox never shows the empty view.
     */
    public void loadInbox() {
        mAdapter.clear();
        mProgressBar.setVisibility(View.VISIBLE);

        ArrayList<Parameter> params = new ArrayList<>();
        params.add(new Parameter(Parameter.ID.mb_type, Integer.valueOf(12)));
        params.add(new Parameter(Parameter.ID.username));

        final APIRequest request = new APIRequest(getActivity(),
                API.Action.MessageBoardFetch, params);
        API.getManager().process(getActivity(), request, new ProcessAPIResponse() {
            @Override
            public void onSuccess(APIResult response) {
                try {
                    // The unchecked cast trusts decodeResult to return thread objects.
                    List<FetchMessagesThreads> threadList =
                            (List<FetchMessagesThreads>) response.decodeResult(APIResult.getFetchMBThreadType());

                    if (threadList.size() != 0) {
                        mAdapter.addAll(threadList);
                        mProgressBar.setVisibility(View.GONE);
                    } else
                        setDefaultInbox();
                } catch (API.TestMaxException e) {
                    onError(e.getErrorType());
                } catch (Exception e) {
                    onError(API.ErrorType.genericError);
                }
            }

            @Override
            public void onError(API.ErrorType errorType) {
                setDefaultInbox();
            }

            private void setDefaultInbox() {
                // isLsatMax chooses which of the two CommonUtils default threads is shown.
                FetchMessagesThreads defaultInbox = Utility.isLsatMax() ?
                        CommonUtils.getDefaultMessageBoard() : CommonUtils.getDefaultMessageBoardBarMax();
                mAdapter.addItem(defaultInbox);
                mProgressBar.setVisibility(View.GONE);
            }
        });
    }

    public void loadMessageBoard(int tabType) {
        // Stored before the request, so onActivityResult and the next onViewCreated reload the
        // same tab.
        sSelectedTabType = tabType;

        mAdapter.clear();
        mProgressBar.setVisibility(View.VISIBLE);

        ArrayList<Parameter> params = new ArrayList<>();
        // Unlike the inbox call, the type and item id are sent as the fragment's own strings.
        params.add(new Parameter(Parameter.ID.mb_type, mType));
        params.add(new Parameter(Parameter.ID.mb_item_id, mID));
        params.add(new Parameter(Parameter.ID.username));

        final APIRequest request = new APIRequest(getActivity(),
                API.Action.MessageBoardFetch, params);
        API.getManager().process(getActivity(), request, new ProcessAPIResponse() {
            @Override
            public void onSuccess(APIResult response) {
                try {
                    List<FetchMessagesThreads> threadList =
                            (List<FetchMessagesThreads>) response.decodeResult(APIResult.getFetchMBThreadType());

                    if (threadList.size() != 0) {
                        // Sorting happens in place before the list reaches the adapter, so the
                        // adapter shows the tab's order.
                        sortListOfThreads(threadList, tabType);
                        mAdapter.addAll(threadList);
                        mProgressBar.setVisibility(View.GONE);
                    } else
                        showMessageEmpty();
                } catch (API.TestMaxException e) {
                    onError(e.getErrorType());
                } catch (Exception e) {
                    onError(API.ErrorType.genericError);
                }
            }

            @Override
            public void onError(API.ErrorType errorType) {
                showMessageEmpty();
            }
        });
    }

    /**
     * Sorts in place by tabType; any value other than TAB_TYPE_RECENT gets the comment-count
     * order.
     */
    private void sortListOfThreads(List<FetchMessagesThreads> listOfThreads, int tabType) {
        if (tabType == TAB_TYPE_RECENT) {
            Collections.sort(listOfThreads, (threads1, threads2) -> {
                // Each thread's sort key is the timestamp of the last element in its comments
                // list, or the thread's own timestamp when it has no comments.
                final String date1 = threads1.getComments().size() > 0 ?
                        threads1.getComments().get(threads1.getComments().size() - 1).getTimestamp()
                        : threads1.getTimestamp();
                final String date2 = threads2.getComments().size() > 0 ?
                        threads2.getComments().get(threads2.getComments().size() - 1).getTimestamp()
                        : threads2.getTimestamp();
                // The pattern ends in a literal dot, and parse stops after it, so any fraction of
                // a second that follows is ignored.
                final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'.'", Locale.getDefault());
                try {
                    final Date dateObj1 = dateFormat.parse(date1);
                    final Date dateObj2 = dateFormat.parse(date2);
                    // The order is reversed so the newest comes first: if thread A's key parses
                    // earlier than B's, the result is positive and B is placed before A.
                    return dateObj2.compareTo(dateObj1);
                } catch (final ParseException e) {
                    e.printStackTrace();
                }
                // When either key fails to parse, the comparator reports the two threads as equal.
                return 0;
            });
        } else {
            // Newest activity is not used here. With 5 and 2 comments, 2 - 5 = -3, so the thread
            // with 5 comments comes first. Sizes are never negative, so the subtraction cannot
            // overflow.
            Collections.sort(listOfThreads, (threads1, threads2) ->
                    threads2.getComments().size() - threads1.getComments().size());
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration is paired with unregister in onStop, so bus events arrive only while the
        // fragment is started.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * isFullCourseStudent decides between opening NewMessageActivity for a result, with this
     * fragment's title, id, type and category, and showing a read-only popup.
     */
    @Subscribe
    public void onEvent(NewMessageEvent newMessageEvent) {
        if (PurchasesDBUtil.isFullCourseStudent(getActivity(), false)) {
            startActivityForResult(NewMessageActivity.getActivity(getActivity(), mTitle, mID, mType, mCatID), REQUEST_NEW_MESSAGE);
        } else {
            final PopUpHeader header = new PopUpHeader(getContext(),
                    R.drawable.popup_caution,
                    R.string.message_board_read_only,
                    R.string.message_board_upgrade_msg);

            final PopUpButton cancelButton = new PopUpButton(getContext(),
                    PopUpButton.ButtonStyle.TransparentRoundedEnabled,
                    R.string.dismiss,
                    PopUpButton.DISMISS_BUTTON_ACTION);

            final PopUpButton enableEditButton = new PopUpButton(getContext(),
                    PopUpButton.ButtonStyle.ColoredRoundedEnabled,
                    R.string.unlock,
                    (controller, view) -> {
                        controller.dismissPopUp();
                        startActivity(new Intent(getActivity(), TestMaxStoreActivity.class));
                    });

            final PopUpButtonGroup buttons = new PopUpButtonGroup(getContext(), PopUpButtonGroup.ButtonOrientation.Horizontal,
                    cancelButton, enableEditButton);

            // Only the header and the button group are supplied; the other two slots are null.
            final PopUpController popUpController = new PopUpController(getContext(), header, null, buttons, null);
            popUpController.createPopUp(true);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a RESULT_OK from the composer reloads. hideMessageEmpty brings the list back in
        // case an earlier empty result had hidden it.
        if (requestCode == REQUEST_NEW_MESSAGE && resultCode == Activity.RESULT_OK) {
            mAdapter.clear();
            hideMessageEmpty();
            loadMessageBoard(sSelectedTabType);
        }
    }

    public void showMessageEmpty() {
        mRecyclerView.setVisibility(View.GONE);
        mQuestionEmpty.setVisibility(View.VISIBLE);
        mProgressBar.setVisibility(View.GONE);
        // This is called from async API callbacks that may arrive after detach, so the activity is
        // checked for null before the cast.
        if (getActivity() != null)
            ((MessageBoardActivity) getActivity()).setEnableNavigateMenu(false);
    }

    /**
     * This does not re-enable the navigate menu that showMessageEmpty turned off.
     */
    public void hideMessageEmpty() {
        mRecyclerView.setVisibility(View.VISIBLE);
        mQuestionEmpty.setVisibility(View.GONE);
        mProgressBar.setVisibility(View.GONE);
    }
}
