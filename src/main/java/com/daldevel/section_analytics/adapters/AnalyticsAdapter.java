/*
 * Shows one card per category Analytics in a RecyclerView list. Each card holds the category
 * title, correct over answered counts, a circular percent-correct gauge, and answered over total
 * questions. Callers fill the list through addItem, addAll or clear, and each of these rebinds
 * every row. Binding uses only the sizes of the item's correct, answered and total question sets.
 * A tap on the row's main view hands the item to the listener given at construction.
 */
package com.daldevel.section_analytics.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.daldevel.R;
import com.daldevel.components.CircularProgressView;
import com.daldevel.section_analytics.model.Analytics;
import com.daldevel.util.Utility;

import java.util.ArrayList;
import java.util.List;

public class AnalyticsAdapter extends RecyclerView.Adapter<AnalyticsAdapter.ItemViewHolder> {

    /**
     * Private backing list, so every change goes through the methods below, each followed by a
     * notify call.
     */
    private final List<Analytics> mList = new ArrayList<>();
    /**
     * May be null, in which case taps are ignored.
     */
    private final OnAdapterListener mListener;

    public AnalyticsAdapter(OnAdapterListener listener) {
        this.mListener = listener;
    }

    /**
     * notifyDataSetChanged rebinds all rows, not just the new one.
     */
    public void addItem(Analytics analytics) {
        mList.add(analytics);
        notifyDataSetChanged();
    }

    public void addAll(List<Analytics> analyticsList) {
        mList.addAll(analyticsList);
        notifyDataSetChanged();
    }

    public void clear() {
        mList.clear();
        notifyDataSetChanged();
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_analytics, parent, false));
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {

        final Analytics item = mList.get(position);
        if (item != null) {

            holder.mName.setText(item.getTitle());

            // count and count correct
            final int correctSize = item.getCorrectSet().size();
            // Shown as correct over answered, e.g. 3/4, while the content description gives the
            // same numbers in words for accessibility.
            final int answeredSize = item.getAnsweredSet().size();

            holder.mCountAndCountRight.setText(correctSize + "/" + answeredSize);
            holder.mCountAndCountRight.setContentDescription(correctSize + " out of " + answeredSize + " correct");


            // percent correct
            double percent = 0;
            // Guards the division, so with nothing answered the gauge stays at 0. For 2 correct of
            // 3 answered, 200.0 / 3 = 66.67, which rounds to 67.
            if (answeredSize > 0) {
                percent = Math.round((correctSize * 100.0) / answeredSize);
            }

            holder.mPercentCorrectCircle.setProgress((int) percent);
            // Utility.getColorbyScore chooses the bar colour resource from the rounded score.
            holder.mPercentCorrectCircle.setBarColor(holder.mPercentCorrectCircle.getResources().getColor(Utility.getColorbyScore((int) percent)));
            holder.mPercentCorrectCircleText.setText((int) percent + "%");
            holder.mPercentCorrectCircleText.setContentDescription((int) percent + " percent complete. Tap here to review your answers.");

            // The lambda captures this position's item, so a recycled holder gets a new listener
            // on each bind.
            holder.mMain.setOnClickListener(v -> {
                if (mListener != null) {
                    mListener.onClick(item);
                }
            });

            holder.mTotalAnswered.setText("Total Answered: " + answeredSize + "/" + item.getTotalQuestionSet().size());

        }
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    public interface OnAdapterListener {
        void onClick(Analytics item);
    }

    static class ItemViewHolder extends RecyclerView.ViewHolder {

        private final View mMain;
        private final AppCompatTextView mName;
        private final AppCompatTextView mTotalAnswered;
        private final AppCompatTextView mCountAndCountRight;
        private final AppCompatTextView mPercentCorrectCircleText;
        private final CircularProgressView mPercentCorrectCircle;

        ItemViewHolder(View itemView) {
            super(itemView);
            mMain = itemView.findViewById(R.id.main);
            mName = itemView.findViewById(R.id.name);
            mTotalAnswered = itemView.findViewById(R.id.totalAnswered);
            mCountAndCountRight = itemView.findViewById(R.id.count_and_count_right);
            mPercentCorrectCircleText = itemView.findViewById(R.id.percent_correct_circle_text);
            mPercentCorrectCircle = itemView.findViewById(R.id.percent_correct_circle);
        }

    }

}
