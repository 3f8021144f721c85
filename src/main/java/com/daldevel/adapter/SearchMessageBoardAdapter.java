/*
 * Feeds a RecyclerView with a mixed list of exam rows and question rows from the message board
 * search, picking each layout from the item's getItemType. An exam row expands into one sub-row
 * per section of that exam, queried from the categories table whenever an expanded row is bound. A
 * question row shows a passage-prefixed title and the question text. Taps go to the
 * OnAdapterListener: a section row reports the exam name, section id and type, and a question row
 * reports the question id as a string.
 */
package com.daldevel.adapter;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.daldevel.R;
import com.daldevel.fragment.SearchMessageBoardFragment;
import com.daldevel.model.SearchFragmentMessageBoardBaseItem;
import com.daldevel.model.SearchFragmentMessageBoardExamItem;
import com.daldevel.model.SearchFragmentMessageBoardQuestionItem;
import com.daldevel.util.Constants;
import com.daldevel.util.database.CustomDatabaseHelper;

import java.util.ArrayList;
import java.util.List;

public class SearchMessageBoardAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    private List<SearchFragmentMessageBoardBaseItem> list;
    /**
     * Receives section and question taps. It is called without a null check, so it must be
     * non-null.
     */
    private SearchMessageBoardAdapter.OnAdapterListener listener;

    public SearchMessageBoardAdapter(SearchMessageBoardAdapter.OnAdapterListener listener, Context context) {
        this.list = new ArrayList<>();
        this.listener = listener;
        this.context = context;
    }

    /**
     * Every mutator calls notifyDataSetChanged, so the whole list is rebound, including fresh
     * section queries for expanded exams.
     */
    public void addAll(List<SearchFragmentMessageBoardBaseItem> list) {
        this.list.addAll(list);
        notifyDataSetChanged();
    }

    public void addItem(SearchFragmentMessageBoardBaseItem item) {
        this.list.add(item);
        notifyDataSetChanged();
    }

    public void clear() {
        this.list.clear();
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;
        // 1 = exam item, 2 = question item
        switch (viewType) {
            case SearchMessageBoardFragment.ITEM_VIEW_TYPE_EXAM:
                viewHolder = new ExamViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_search_message_board_exam_view, parent, false));
                break;
            case SearchMessageBoardFragment.ITEM_VIEW_TYPE_QUESTION:
                viewHolder = new QuestionViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_search_message_board_question_view, parent, false));
                break;
            // Any other view type gets the question layout, and onBindViewHolder leaves such rows
            // unbound.
            default:
                viewHolder = new QuestionViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_search_message_board_question_view, parent, false));

        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The casts below require an item reporting the exam type to be a
        // SearchFragmentMessageBoardExamItem, and a question-type item to be a
        // SearchFragmentMessageBoardQuestionItem.
        int itemType = getItemViewType(position);
        switch (itemType) {
            case SearchMessageBoardFragment.ITEM_VIEW_TYPE_EXAM:
                SearchFragmentMessageBoardExamItem item = (SearchFragmentMessageBoardExamItem) list.get(position);
                ExamViewHolder viewHolder = (ExamViewHolder) holder;
                viewHolder.image.setImageResource(Constants.getImage(item.getExamName(), context));
                // Only the displayed name has a fixed substring removed; getImage and the section
                // query still use the full exam name.
                viewHolder.exameName.setText(item.getExamName().replace("LSAT", ""));
                // On tap, the holder first applies the old expanded state, then the flag is
                // flipped and stored back. notifyDataSetChanged rebinds the row, and the call at
                // the end of this case applies the new state.
                viewHolder.main.setOnClickListener(v -> {
                    viewHolder.toggleIndividualSectionsOfExam(item);
                    item.setViewExpanded(!item.isViewExpanded());
                    list.set(position, item);
                    SearchMessageBoardAdapter.this.notifyDataSetChanged();
                });
                viewHolder.toggleIndividualSectionsOfExam(item);
                break;
            case SearchMessageBoardFragment.ITEM_VIEW_TYPE_QUESTION:
                SearchFragmentMessageBoardQuestionItem item2 = (SearchFragmentMessageBoardQuestionItem) list.get(position);
                QuestionViewHolder viewHolder2 = (QuestionViewHolder) holder;
                String pos = "";
                // For example, passage description "Passage 2" and position 4 give "Passage 2 -
                // Question 4", while an empty description gives "Question 4".
                // getPassageDescription must not return null.
                if (!item2.getPassageDescription().isEmpty()) {
                    pos += item2.getPassageDescription();
                    pos += " - ";
                }
                pos += "Question ";
                pos += item2.getQuestionPosition();
                viewHolder2.title.setText(pos);
                viewHolder2.question.setText(item2.getQuestionText());
                viewHolder2.main.setOnClickListener(v -> {
                    listener.onClickQuestion(item2.getQuestionID() + "");
                });
                break;
            default:
                break;
        }
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    @Override
    public int getItemViewType(int position) {
        return list.get(position).getItemType();
    }

    class ExamViewHolder extends RecyclerView.ViewHolder {

        ImageView image;
        AppCompatTextView exameName;
        ImageView arrow;
        View main;
        LinearLayout linearLayoutSections;

        ExamViewHolder(View itemView) {
            super(itemView);
            this.image = itemView.findViewById(R.id.image);
            this.exameName = itemView.findViewById(R.id.examName);
            this.arrow = itemView.findViewById(R.id.arrow);
            this.main = itemView.findViewById(R.id.main);
            this.linearLayoutSections = itemView.findViewById(R.id.listViewSections);
        }

        /**
         * Rebuilds the section rows from scratch on each call; removeAllViews stops repeated binds
         * from stacking duplicate rows. Section numbers count only rows that pass the empty-type
         * filter, so types A, empty, B are labeled Section 1 - A and Section 2 - B.
         */
        public void showIndividualSectionsOfExam(final String searchFragmentItem) {
            this.arrow.setRotation(90);
            this.linearLayoutSections.removeAllViews();
            List<Pair<Integer, String>> sectionNameIdList = getIndividualSectionsExam(searchFragmentItem);
            for (int i = 0; i < sectionNameIdList.size(); i++) {
                View v = LayoutInflater.from(SearchMessageBoardAdapter.this.context).inflate(R.layout.item_search_message_board_exam_sub_view, null, false);
                String type = sectionNameIdList.get(i).second;
                final String sectionName = "Section " + (i + 1) + " - " + type;
                final int sId = sectionNameIdList.get(i).first;
                AppCompatTextView sectionTextView = v.findViewById(R.id.sectionName);
                sectionTextView.setText(sectionName);
                // The click hands back the categories row id, not the displayed section number.
                v.setOnClickListener(v1 -> {
                    SearchMessageBoardAdapter.this.listener.onClickSection(searchFragmentItem, sId, type);
                });
                this.linearLayoutSections.addView(v);
            }

            this.linearLayoutSections.setVisibility(View.VISIBLE);
        }

        /**
         * Runs a synchronous query on the thread that binds the view. It returns (id,
         * section_type) pairs for categories rows whose name equals the exam name, in ascending
         * section_num order, and skips rows whose section_type is null or empty. The cursor is
         * closed after the loop.
         */
        private List<Pair<Integer, String>> getIndividualSectionsExam(String subject) {
            List<Pair<Integer, String>> sectionsList = new ArrayList<>();
            CustomDatabaseHelper customDatabaseHelper;
            customDatabaseHelper = CustomDatabaseHelper.getCustomDatabaseHelper(context);
            SQLiteDatabase db = customDatabaseHelper.getReadableDatabase();
            String sql = "SELECT * FROM categories WHERE name = ? ORDER BY section_num ASC;\n";
            Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(subject)});
            while (cursor.moveToNext()) {
                int id = cursor.getInt(cursor.getColumnIndex("id"));
                String type = cursor.getString(cursor.getColumnIndex("section_type"));
                if (TextUtils.isEmpty(type)) {
                    continue;
                }
                sectionsList.add(new Pair<>(id, type));
            }
            cursor.close();
            return sectionsList;
        }

        /**
         * Collapsing resets the arrow and hides the section rows with GONE so they take no space.
         * The child views stay until the next expand clears them.
         */
        public void toggleIndividualSectionsOfExam(SearchFragmentMessageBoardExamItem searchFragmentItem) {
            if (searchFragmentItem.isViewExpanded()) {
                showIndividualSectionsOfExam(searchFragmentItem.getExamName());
            } else {
                this.arrow.setRotation(0);
                this.linearLayoutSections.setVisibility(View.GONE);
            }
        }

    }

    class QuestionViewHolder extends RecyclerView.ViewHolder {

        AppCompatTextView title;
        AppCompatTextView question;

        View main;

        QuestionViewHolder(View itemView) {
            super(itemView);
            this.title = itemView.findViewById(R.id.title);
            this.question = itemView.findViewById(com.lsatmax.R.id.questionText);
            this.main = itemView.findViewById(R.id.main);
        }

    }

    /**
     * Implemented by the host to handle taps. onClickQuestion receives the id already converted to
     * a string.
     */
    public interface OnAdapterListener {
        void onClickSection(String subject, int sid, String sectionType);

        void onClickQuestion(String q);
    }

}
