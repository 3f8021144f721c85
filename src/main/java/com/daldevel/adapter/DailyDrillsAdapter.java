/*
 * Shows a list of daily drills, each row giving the drill title, its score as right answers over
 * total, and a completion date when one is set. Callers fill the list with addAll or addItem,
 * which append, and empty it with clear; each of these refreshes the whole list. A tap on a row
 * hands that row's drill to the listener given at construction, if it is not null.
 */
package com.daldevel.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.daldevel.R;
import com.daldevel.model.DailyDrills;
import com.daldevel.util.CommonUtils;

import java.util.ArrayList;
import java.util.List;

public class DailyDrillsAdapter extends RecyclerView.Adapter<DailyDrillsAdapter.ItemViewHolder> {

    private List<DailyDrills> list = new ArrayList<>();
    private OnAdapterListener listener;

    public DailyDrillsAdapter(OnAdapterListener listener) {
        this.listener = listener;
    }

    /**
     * Appends rather than replaces; call clear first to show a fresh set.
     */
    public void addAll(List<DailyDrills> list) {
        this.list.addAll(list);
        notifyDataSetChanged();
    }

    public void addItem(DailyDrills drills) {
        list.add(drills);
        notifyDataSetChanged();
    }

    public void clear() {
        list.clear();
        notifyDataSetChanged();
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ItemViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_daily_drills, parent, false));
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        DailyDrills dailyDrills = list.get(position);
        holder.name.setText(dailyDrills.getTitle());
        // A drill with 3 right out of 10 reads "3 / 10", and screen readers hear ". 3 out of 10
        // questions are correct.".
        holder.count.setText(dailyDrills.getCountRight() + " / " + dailyDrills.getCount());
        holder.count.setContentDescription(". "+dailyDrills.getCountRight()+" out of "+ dailyDrills.getCount() +" questions are correct.");
        // The completion line is shown only when the drill has a non-empty date.
        if (!TextUtils.isEmpty(dailyDrills.getDate())) {
            holder.date.setText("completed on " + CommonUtils.getDateToFormatInDailyDrills(dailyDrills.getDate()));
        } else {
            // Cleared explicitly so a recycled holder does not keep the date of the row it showed
            // before.
            holder.date.setText("");
        }

        // Set anew on every bind, so the click always reports the drill currently shown in the
        // holder.
        holder.main.setOnClickListener(view -> {
            if (listener != null) {
                listener.OnClick(dailyDrills);
            }
        });
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    class ItemViewHolder extends RecyclerView.ViewHolder {

        private View main;
        private AppCompatTextView name, date, count;

        public ItemViewHolder(View itemView) {
            super(itemView);

            name = itemView.findViewById(R.id.name);
            date = itemView.findViewById(R.id.date);
            count = itemView.findViewById(R.id.count);
            main = itemView.findViewById(R.id.main);
        }
    }

    public interface OnAdapterListener {
        void OnClick(DailyDrills message);
    }

}
