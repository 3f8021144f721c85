/*
 * RecyclerView adapter that shows one card per Analytics item, with a correct-out-of-answered
 * count, a coloured percentage ring, a total-answered line and spoken descriptions. Taps on a card
 * go to the listener. addItem, addAll and clear change the backing list and then redraw everything
 * with notifyDataSetChanged.
 */
package com.daldevel.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.daldevel.R;
import com.daldevel.components.CircularProgressView;
import com.daldevel.model.Analytics;
import com.daldevel.util.Utility;

import java.util.ArrayList;
import java.util.List;

public class AnalyticsAdapter extends RecyclerView.Adapter<AnalyticsAdapter.ItemViewHolder> {

    private OnAdapterListener listener;
    /**
     * Owned by the adapter; items are appended in the order they are added.
     */
    private List<Analytics> list = new ArrayList<>();


    public interface OnAdapterListener {
        void onClick(Analytics analytics);
    }

    public AnalyticsAdapter(OnAdapterListener listener) {
        this.listener = listener;
    }


    public void addItem(Analytics item) {
        list.add(item);
        notifyDataSetChanged();
    }

    public void addAll(List<Analytics> items) {
        list.addAll(items);
        notifyDataSetChanged();
    }

    public void clear() {
        list.clear();
        notifyDataSetChanged();
    }


    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ItemViewHolder(
                LayoutInflater.from(parent.getContext()).inflate(R.layout.item_analytics, parent, false)
        );
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        Analytics analytics = list.get(position);
        if (analytics != null) {
            // Drops the "Adaptive " prefix from the title before it is shown.
            holder.name.setText(analytics.getTitle().replace("Adaptive ", ""));
            int correct = analytics.getCorrectSet().size();
            int answered = analytics.getAnsweredSet().size();
            holder.countAndCountRight.setText(correct + "/" + answered);
            holder.countAndCountRight.setContentDescription(correct + " out of " + answered + " correct");
            // Rounded to a whole percent, and 0 when nothing was answered so there is no division
            // by zero; 7 correct of 9 gives 77.78, which rounds to 78.
            double percent = answered > 0 ? Math.round((correct * 100d) / answered) : 0d;
            holder.percentCorrectCircle.setProgress((int) percent);
            // The ring colour comes from Utility.getColorbyScore applied to the rounded
            // percentage.
            holder.percentCorrectCircle.setBarColor(holder.percentCorrectCircle.getResources().getColor(Utility.getColorbyScore((int) percent)));
            holder.percentCorrectCircleText.setText((int) percent + "%");
            holder.percentCorrectCircleText.setContentDescription((int) percent + " percent complete. Tap here to review your answers.");

            // The listener is checked at click time; with a null listener, taps do nothing.
            holder.main.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onClick(analytics);
                }
            });
            // Compares the answered count with the size of the full question set, not with the
            // correct count.
            holder.totalAnswered.setText("Total Answered: " + answered + "/" + analytics.getTotalQuestionSet().size());
        }
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * Looks up the row's views once when the row is inflated, so binding does not search the view
     * tree again.
     */
    class ItemViewHolder extends RecyclerView.ViewHolder {

        private View main;
        private AppCompatTextView name;
        private AppCompatTextView totalAnswered;
        private AppCompatTextView countAndCountRight;
        private AppCompatTextView percentCorrectCircleText;
        private CircularProgressView percentCorrectCircle;

        ItemViewHolder(View itemView) {
            super(itemView);
            main = itemView.findViewById(R.id.main);

            name = itemView.findViewById(R.id.name);
            totalAnswered = itemView.findViewById(R.id.totalAnswered);
            countAndCountRight = itemView.findViewById(R.id.count_and_count_right);
            percentCorrectCircleText = itemView.findViewById(R.id.percent_correct_circle_text);
            percentCorrectCircle = itemView.findViewById(R.id.percent_correct_circle);
        }
    }
}
