/*
 * Shows message-board search results in a RecyclerView at one of two levels: exams, read from the
 * local prep-test menus, or the questions of one category. onCreate reads the level, category id
 * and section type from the arguments. onCreateView builds the adapter, and onViewCreated runs the
 * loader for the level. Tapping an exam pushes a new instance of this fragment at question level.
 * Tapping a question opens MessageBoardActivity. Question level reads local rows first and asks
 * the server only when there are none; both paths number questions and group them under passage or
 * game headers.
 */
package com.daldevel.fragment;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.daldevel.MessageBoardActivity;
import com.daldevel.R;
import com.daldevel.adapter.SearchMessageBoardAdapter;
import com.daldevel.model.SearchFragmentMessageBoardExamItem;
import com.daldevel.model.SearchFragmentMessageBoardQuestionItem;
import com.daldevel.testMaxAPI.API;
import com.daldevel.testMaxAPI.APIRequest;
import com.daldevel.testMaxAPI.APIResult;
import com.daldevel.testMaxAPI.Parameter;
import com.daldevel.testMaxAPI.ProcessAPIResponse;
import com.daldevel.util.database.CustomDatabaseHelper;

import java.util.ArrayList;

public class SearchMessageBoardFragment extends Fragment {
    /**
     * Argument keys. onClickSection writes these same keys and onCreate reads them back, so both
     * sides must change together.
     */
    public static String VIEW_TYPE = "view_type";
    public static String SECTION_TYPE = "section_type";
    public static String CAT_ID = "cat_id";

    private RecyclerView mRecyclerView;
    private SearchMessageBoardAdapter mAdapter;

    /**
     * Values for VIEW_TYPE. onViewCreated treats any value other than ITEM_VIEW_TYPE_EXAM as
     * question level.
     */
    public static final int ITEM_VIEW_TYPE_EXAM = 1;
    public static final int ITEM_VIEW_TYPE_QUESTION = 2;
    private int mViewType = SearchMessageBoardFragment.ITEM_VIEW_TYPE_EXAM;
    /**
     * Stays -1 when no argument is given. It is then put into the SQL, the server request and the
     * question launch unchanged.
     */
    private int mCatID = -1;
    private String mSectionType = "";

    /**
     * Set in onAttach, which runs before onCreateView, so the adapter, layout manager and database
     * helper can use it.
     */
    private Context mContext;
    private View mProgressBar;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments the field defaults stay, which gives the exam level with no category.
        if (getArguments() != null) {
            mViewType = getArguments().getInt(VIEW_TYPE, SearchMessageBoardFragment.ITEM_VIEW_TYPE_EXAM);
            mCatID = getArguments().getInt(CAT_ID, -1);
            mSectionType = getArguments().getString(SECTION_TYPE, "");
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_inbox_message_board, container, false);
        mRecyclerView = view.findViewById(R.id.recycler);
        mProgressBar = view.findViewById(R.id.progress_bar);

        // The adapter must exist before onViewCreated, because both loaders start with
        // mAdapter.clear().
        initRecycler();
        return view;
    }

    private void initRecycler() {
        // The section callback ignores its text argument. It forwards only the category id and
        // section type.
        mAdapter = new SearchMessageBoardAdapter(new SearchMessageBoardAdapter.OnAdapterListener() {
            @Override
            public void onClickSection(String str, int cat_id, String section_type) {

                Bundle bundle = new Bundle();
                bundle.putInt(CAT_ID, cat_id);
                bundle.putInt(VIEW_TYPE,SearchMessageBoardFragment.ITEM_VIEW_TYPE_QUESTION);
                bundle.putString(SECTION_TYPE, section_type);

                // Opens a new instance at question level for the tapped category instead of
                // reloading this one.
                Fragment fragment = new SearchMessageBoardFragment();
                fragment.setArguments(bundle);
                ((MessageBoardActivity)getActivity()).setFragment(fragment, true);
            }

            @Override
            public void onClickQuestion(String questionId) {
                // Sends this fragment's category id as a string, so it is "-1" when the fragment
                // was opened without arguments.
                MessageBoardActivity.startActivity(mContext,questionId,"10"+"",""+ mCatID);
            }
        }, mContext);

        LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setAdapter(mAdapter);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Decides which of the two loaders fills the adapter.
        if(mViewType == SearchMessageBoardFragment.ITEM_VIEW_TYPE_EXAM) {
            loadExamView();

        } else {
            loadQuestionView();
        }
    }

    /**
     * Runs the query synchronously on the calling thread, so the progress bar is shown and hidden
     * within one call. Rows are prep tests with prep_test above zero, highest first.
     */
    public void loadExamView() {
        mAdapter.clear();
        mProgressBar.setVisibility(View.VISIBLE);

        CustomDatabaseHelper mainDB = CustomDatabaseHelper.getCustomDatabaseHelper(mContext);
        SQLiteDatabase mainReadableDB = mainDB.getReadableDatabase();
        Cursor cursor = mainReadableDB.rawQuery("SELECT * FROM menu_prep_test AS P JOIN menus AS M ON M.id = P.menu_id " +
                "WHERE prep_test > 0 ORDER BY prep_test desc;", null);

        // The fixed item is added before the query loop, so it comes first whatever the database
        // holds.
        SearchFragmentMessageBoardExamItem item_1 = new SearchFragmentMessageBoardExamItem(500, "June 2007 LSAT", false);
        mAdapter.addItem(item_1);

        while(cursor.moveToNext()) {
            // Reads menu_id from the prep-test table. The join makes it equal to the menu's own
            // id.
            int id = cursor.getInt(cursor.getColumnIndex("menu_id"));
            String str = cursor.getString(cursor.getColumnIndex("menutext"));
            SearchFragmentMessageBoardExamItem item = new SearchFragmentMessageBoardExamItem(id, str, false);
            mAdapter.addItem(item);
        }
        cursor.close();
        mProgressBar.setVisibility(View.GONE);
    }

    public void loadQuestionView() {
        mAdapter.clear();
        mProgressBar.setVisibility(View.VISIBLE);

        CustomDatabaseHelper mainDB = CustomDatabaseHelper.getCustomDatabaseHelper(mContext);
        SQLiteDatabase mainReadableDB = mainDB.getReadableDatabase();
        // Ordering by reading_id and then qnum keeps questions of one passage together, which the
        // header counter in fetchQuestionsFromDatabase relies on.
        Cursor cursor = mainReadableDB.rawQuery("SELECT * FROM question_type AS T JOIN questions AS Q ON Q.id = T.q_id " +
                "WHERE cat_id = " + mCatID + " ORDER BY Q.reading_id ASC, T.qnum ASC;", null);

        // With no local rows the request goes to the network. The progress bar stays visible until
        // the callback hides it.
        if(cursor.getCount() == 0) {
            fetchQuestionsFromServer();

        } else {
            fetchQuestionsFromDatabase(cursor);
            mProgressBar.setVisibility(View.GONE);
        }

        // Closed in both branches. fetchQuestionsFromDatabase has already read it in one branch,
        // and the server path never uses it.
        cursor.close();
    }

    /**
     * Sends the category id and fills the adapter in the callback. Each array element must have
     * id, question and reading_id, otherwise parsing throws and the error snackbar shows.
     */
    public void fetchQuestionsFromServer() {
        ArrayList<Parameter> params = new ArrayList<>();
        params.add(new Parameter(Parameter.ID.mb_cat_id, mCatID));
        APIRequest apiRequest = new APIRequest(getActivity(), API.Action.MessageBoardQuestionFetch, params);

        API.getManager().process(getActivity(), apiRequest, new ProcessAPIResponse() {
            @Override
            public void onSuccess(APIResult apiResult) {
                mProgressBar.setVisibility(View.GONE);
                try {
                    Object object = apiResult.decodeResult(Object.class);
                    // Turns the decoded object back into a Gson tree so fields can be read by
                    // name. A result that is not an array throws here and is reported as
                    // genericError.
                    JsonArray jsonArray = new Gson().toJsonTree(object).getAsJsonArray();
                    int questionCounter = 1;
                    int nReadingID_ = -1;
                    int passageNum_ = 0;

                    for(JsonElement historyItemDetail : jsonArray) {
                        JsonObject historyItemDetailObj = historyItemDetail.getAsJsonObject();
                        int qId = historyItemDetailObj.get("id").getAsInt();
                        String question = historyItemDetailObj.get("question").getAsString();
                        int nReadingID = historyItemDetailObj.get("reading_id").getAsInt();
                        SearchFragmentMessageBoardQuestionItem item;

                        // On this path a reading_id of -1 means no header. The database path uses
                        // SQL NULL for the same case.
                        if(nReadingID == -1) {
                            item = new SearchFragmentMessageBoardQuestionItem(qId, question, questionCounter, "");

                        } else {
                            // The passage number rises only when reading_id differs from the last
                            // non-negative one. For reading ids 7, 7, 9, -1, 9 the headers are
                            // Passage 1, 1, 2, none, 2. questionCounter still counts every item, 1
                            // to 5.
                            if(nReadingID != nReadingID_) {
                                nReadingID_ = nReadingID;
                                passageNum_++;
                            }

                            // A section type of exactly "Logic Games" labels groups "Game n". Any
                            // other value, including the empty default, gives "Passage n".
                            String headerTitle = mSectionType.equals("Logic Games") ? "Game " + passageNum_ : "Passage " + passageNum_;
                            item = new SearchFragmentMessageBoardQuestionItem(qId, question, questionCounter, headerTitle);
                        }
                        mAdapter.addItem(item);
                        questionCounter++;
                    }
                } catch (API.TestMaxException e) {
                    onError(e.getErrorType());

                } catch (Exception e) {
                    onError(API.ErrorType.genericError);
                }
            }

            @Override
            public void onError(API.ErrorType errorType) {
                mProgressBar.setVisibility(View.GONE);
                Snackbar.make( mRecyclerView, "There was a problem fetching messages. Please contact customer service for assistance.", Snackbar.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Expects a cursor positioned before its first row, as rawQuery returns it, and reads it to
     * the end without closing it. Numbering follows the same rules as the server path, with NULL
     * reading_id marking a question without a header.
     */
    public void fetchQuestionsFromDatabase(Cursor cursor) {
        int questionCounter = 1;
        int nReadingID_ = -1;
        int passageNum_ = 0;

        while (cursor.moveToNext()) {
            // The question id comes from question_type's q_id, which the join matches to the
            // questions row.
            int id = cursor.getInt(cursor.getColumnIndex("q_id"));
            String str = cursor.getString(cursor.getColumnIndex("question"));

            SearchFragmentMessageBoardQuestionItem item;

            // The column index is looked up again for each row. A NULL value gives the question no
            // header and leaves the passage counter unchanged.
            if (cursor.isNull(cursor.getColumnIndex("reading_id"))) {
                item = new SearchFragmentMessageBoardQuestionItem(id, str, questionCounter, "");

            } else {
                int nReadingID = cursor.getInt(cursor.getColumnIndex("reading_id"));

                if(nReadingID != nReadingID_) {
                    nReadingID_ = nReadingID;
                    passageNum_++;
                }

                String headerTitle = mSectionType.equals("Logic Games") ? "Game " + passageNum_ : "Passage " + passageNum_;
                item = new SearchFragmentMessageBoardQuestionItem(id, str, questionCounter, headerTitle);
            }
            mAdapter.addItem(item);
            questionCounter++;
        }
    }
}
