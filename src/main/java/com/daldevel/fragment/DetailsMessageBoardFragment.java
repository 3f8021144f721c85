/*
 * Shows a single message board thread with its comments in a list and lets the user post a reply.
 * The arguments id, type, topic_id and cat_id are read in onCreate, and onCreateView binds the
 * views and builds the adapter. onViewCreated then calls loadData, which either shows a built-in
 * thread for the "Default" topic or fetches the thread list from the API and picks the one whose
 * topic id matches. Posting goes through onClickSubmit, which checks purchase state and length,
 * sends the message and reloads the thread on success. The hosting activity must be a
 * MessageBoardActivity, since title and menu changes are made by casting to it.
 */
package com.daldevel.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.daldevel.MessageBoardActivity;
import com.daldevel.R;
import com.daldevel.TestMaxStoreActivity;
import com.daldevel.adapter.DetailsMessageBoardAdapter;
import com.daldevel.api.models.FetchMessagesComment;
import com.daldevel.api.models.FetchMessagesThreads;
import com.daldevel.testMaxAPI.API;
import com.daldevel.testMaxAPI.APIRequest;
import com.daldevel.testMaxAPI.APIResult;
import com.daldevel.testMaxAPI.Parameter;
import com.daldevel.testMaxAPI.ProcessAPIResponse;
import com.daldevel.util.APILogManager;
import com.daldevel.util.CommonUtils;
import com.daldevel.util.Utility;
import com.daldevel.util.database.PurchasesDBUtil;
import com.daldevel.view.popup.PopUpController;
import com.daldevel.view.popup.views.PopUpButton;
import com.daldevel.view.popup.views.PopUpButtonGroup;
import com.daldevel.view.popup.views.PopUpHeader;

import java.util.ArrayList;
import java.util.List;

public class DetailsMessageBoardFragment extends Fragment {

    /**
     * Filled from the fragment arguments in onCreate; without arguments all four stay null.
     * topicId selects the thread, type and id shape the fetch request, and catId is sent only when
     * posting.
     */
    private String id;
    private String type;
    private String topicId;
    private String catId;

    /**
     * Stored in onAttach so the layout manager and the read log can use it.
     */
    private Context context;

    private RecyclerView recycler;
    private AppCompatEditText message;
    private View inputContainer;
    private View progressBar;
    private CardView sumbit;

    /**
     * Created in initRecycler during onCreateView, which runs before onViewCreated, so it exists
     * by the time loadData fills it.
     */
    private DetailsMessageBoardAdapter adapter;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            id = getArguments().getString("id");
            type = getArguments().getString("type");
            topicId = getArguments().getString("topic_id");
            catId = getArguments().getString("cat_id");
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_details_message_board, container, false);

        recycler = view.findViewById(R.id.recycler);

        message = view.findViewById(R.id.message);
        inputContainer = view.findViewById(R.id.input_container);
        progressBar = view.findViewById(R.id.progress_bar);
        sumbit = view.findViewById(R.id.submit);
        // The activity's new-message action is switched off right after, while this detail screen
        // is shown.
        sumbit.setOnClickListener(view1 -> onClickSubmit());
        ((MessageBoardActivity) getActivity()).setEnableNewMessage(false);
        initRecycler();

        // The watcher keeps the submit button enabled only while the box holds text.
        setupTextWatcherOnMessageEditText();

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((MessageBoardActivity) getActivity()).setEnableNavigateMenu(false);
        loadData();
        // Logging happens only for numeric topic ids, so the built-in "Default" topic is never
        // logged, while "42" is logged as 42.
        if(TextUtils.isDigitsOnly(topicId))
            APILogManager.getManager().log(context, APILogManager.Action.mbThreadRead, Integer.valueOf(topicId));
    }

    /**
     * The comparison with "Default" ignores case. The built-in thread is shown read-only by hiding
     * the input area, and Utility.isLsatMax() decides which built-in thread is used.
     */
    private void loadData() {
        progressBar.setVisibility(View.VISIBLE);
        if (topicId.equalsIgnoreCase("Default")) {
            ((MessageBoardActivity) getActivity()).setTitle(getString(R.string.question));
            inputContainer.setVisibility(View.GONE);
            FetchMessagesThreads messageThreads;

            if(Utility.isLsatMax()){
                messageThreads = CommonUtils.getDefaultMessageBoard();
            }
            else{
                messageThreads = CommonUtils.getDefaultMessageBoardBarMax();
            }

            loadMessageThreadIntoAdapter(messageThreads, "Question");
            progressBar.setVisibility(View.GONE);
        } else {
            // Request parameters: board type and username always, plus the item id for every type
            // except "12".
            ArrayList<Parameter> parameters = new ArrayList<>();
            parameters.add(new Parameter(Parameter.ID.mb_type, type));
            parameters.add(new Parameter(Parameter.ID.username));
            if (!type.equals("12"))
                parameters.add(new Parameter(Parameter.ID.mb_item_id, id));
            APIRequest request = new APIRequest(getActivity(), API.Action.MessageBoardFetch, parameters);
            API.getManager().process(getActivity(), request, new ProcessAPIResponse() {
                @Override
                public void onSuccess(APIResult result) {
                    try {
                        // The response is a list of threads, and only the first one with an equal
                        // topic id is shown, titled "ID #" plus its question id, e.g. "ID #7". If
                        // none match, the list keeps its previous rows and only the progress bar
                        // is hidden by the line after the loop.
                        List<FetchMessagesThreads> messageThreads = (List<FetchMessagesThreads>) result.decodeResult(APIResult.getFetchMBThreadType());
                        for (FetchMessagesThreads threads : messageThreads) {
                            if (threads.getTopicId().equals(topicId)) {
                                loadMessageThreadIntoAdapter(threads, "ID #" + threads.getQuestionId());
                                break;
                            }
                        }
                        progressBar.setVisibility(View.GONE);
                    } catch (API.TestMaxException testMaxException) {
                        onError(testMaxException.getErrorType());
                    } catch (Exception e) {
                        onError(API.ErrorType.genericError);
                    }
                }

                @Override
                public void onError(API.ErrorType errorType) {
                    progressBar.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Rebuilds the list from scratch: the thread itself is row 0 and its comments follow in the
     * order received. With three comments the count is 4 and the list scrolls to position 3, the
     * last comment.
     */
    private void loadMessageThreadIntoAdapter(FetchMessagesThreads messageThreads, String title) {
        adapter.clear();
        adapter.addItem(messageThreads);
        for (FetchMessagesComment comment : messageThreads.getComments())
            adapter.addItem(comment);
        ((MessageBoardActivity) getActivity()).setTitle(title);
        recycler.scrollToPosition(adapter.getItemCount() - 1);
        progressBar.setVisibility(View.GONE);
    }

    private void initRecycler() {
        adapter = new DetailsMessageBoardAdapter(getActivity().getApplicationContext());

        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        recycler.setLayoutManager(layoutManager);
        recycler.setAdapter(adapter);
    }

    private void onClickSubmit() {
        // Only full-course students may post. Others get a read-only pop-up whose unlock button
        // closes it and opens the store.
        if (PurchasesDBUtil.isFullCourseStudent(getActivity(), false)) {
            /* If the comment is empty or too short, show a pop up and return */
            String comment = message.getText().toString();
            // The trim check rejects blank input, but the length test counts untrimmed characters.
            // "hello" (5) is rejected and "hello!" (6) passes, and so do two letters padded with
            // spaces to six characters.
            if (TextUtils.isEmpty(comment.trim()) || comment.length() <= 5) {
                PopUpHeader header = new PopUpHeader(getContext(), R.drawable.popup_caution, R.string.invalid_comment, R.string.invalid_comment_desc);
                PopUpButton button = new PopUpButton(getContext(), PopUpButton.ButtonStyle.ColoredRoundedEnabled, R.string.dismiss, PopUpButton.DISMISS_BUTTON_ACTION);
                PopUpButtonGroup group = new PopUpButtonGroup(getContext(), button);
                PopUpController controller = new PopUpController(getContext(), header, null, group, null);
                controller.createPopUp(true);
                return;
            }

            // Disabled until the request finishes so the same comment can't be sent twice; both
            // success and error re-enable it.
            enableSubmitButton(false);
            ArrayList<Parameter> parameters = new ArrayList<>();
            parameters.add(new Parameter(Parameter.ID.mb_type, type));
            parameters.add(new Parameter(Parameter.ID.mb_message, comment));
            parameters.add(new Parameter(Parameter.ID.mb_topic_id, topicId));
            parameters.add(new Parameter(Parameter.ID.mb_cat_id, catId));
            APIRequest request = new APIRequest(getActivity(), API.Action.MessageBoardPost, parameters);
            API.getManager().process(getActivity(), request, new ProcessAPIResponse() {
                @Override
                public void onSuccess(APIResult result) {
                    try {
                        // The post only counts as successful if the response decodes as a number;
                        // otherwise the catch blocks pass it to onError.
                        result.decodeResult(Double.class);
                        // Clearing the text fires the watcher, which disables the button. The
                        // enableSubmitButton(true) call after the reload turns it back on even
                        // though the box is empty.
                        message.getText().clear();
                        loadData();
                        enableSubmitButton(true);
                    } catch (API.TestMaxException testMaxException) {
                        onError(testMaxException.getErrorType());
                    } catch (Exception ignored) {
                        onError(API.ErrorType.genericError);
                    }
                }

                @Override
                public void onError(API.ErrorType errorType) {
                    enableSubmitButton(true);
                }
            });
        } else {
            PopUpHeader header = new PopUpHeader(getContext(), R.drawable.popup_caution, R.string.message_board_read_only, R.string.message_board_upgrade_msg);
            PopUpButton buttonDismiss = new PopUpButton(getContext(), PopUpButton.ButtonStyle.TransparentRoundedEnabled, R.string.dismiss, PopUpButton.DISMISS_BUTTON_ACTION);
            PopUpButton buttonUnlock = new PopUpButton(getContext(), PopUpButton.ButtonStyle.ColoredRoundedEnabled, R.string.unlock, (controller, view) -> {
                controller.dismissPopUp();
                startActivity(new Intent(getActivity(), TestMaxStoreActivity.class));
            });
            PopUpButtonGroup group = new PopUpButtonGroup(getContext(), PopUpButtonGroup.ButtonOrientation.Horizontal, buttonDismiss, buttonUnlock);
            PopUpController controller = new PopUpController(getContext(), header, null, group, null);
            controller.createPopUp(true);
        }
    }

    /**
     * Keeps the enabled state and the card colour in step: the theme colour when enabled, grey
     * when disabled.
     */
    public void enableSubmitButton(boolean enable) {
        sumbit.setEnabled(enable);
        if (enable)
            sumbit.setCardBackgroundColor(getResources().getColor(R.color.app_theme_color));
        else
            sumbit.setCardBackgroundColor(getResources().getColor(R.color.grey_disabled_background));
    }

    private void setupTextWatcherOnMessageEditText() {
        message.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any non-empty text enables the button; the minimum length is enforced only on
                // submit.
                enableSubmitButton(s.length() > 0);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }
}
