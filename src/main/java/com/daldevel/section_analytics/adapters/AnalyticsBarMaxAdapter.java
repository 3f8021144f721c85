/*
 * Lists one section's analytics as header and body rows, mixing two view holder kinds in one
 * RecyclerView. Each entry reports its kind through getType: 1 for header, 2 for body.
 * getItemViewType returns that value, onCreateViewHolder inflates the matching layout, and
 * onBindViewHolder casts the entry to the matching model class before binding. Both row kinds show
 * a rounded percent of correct over answered, or a not-started state when nothing is answered, and
 * both set a spoken description for accessibility. Only body rows are clickable, and they pass
 * their item to the listener.
 */
package com.daldevel.section_analytics.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.daldevel.R;
import com.daldevel.components.CircularProgressView;
import com.daldevel.section_analytics.model.AnalyticsBarMaxBase;
import com.daldevel.section_analytics.model.AnalyticsBarMaxBody;
import com.daldevel.section_analytics.model.AnalyticsBarMaxHeader;
import com.daldevel.util.Utility;

import java.util.ArrayList;
import java.util.List;

public class AnalyticsBarMaxAdapter extends RecyclerView.Adapter {

    /**
     * Entries are shown in insertion order, and getItemViewType reads each one's type.
     */
    private final List<AnalyticsBarMaxBase> mList = new ArrayList<>();
    private final OnAdapterListener mListener;

    public AnalyticsBarMaxAdapter(OnAdapterListener listener) {
        this.mListener = listener;
    }

    public void addItem(AnalyticsBarMaxBase item) {
        mList.add(item);
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // 1 = header, 2 = body
        if (viewType == 1) {
            // viewType comes from getItemViewType, so it mirrors the entry's getType value.
            return new HeaderViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_analytics_barmax_header, parent, false));
        } else if (viewType == 2) {
            return new BodyViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_analytics_barmax_body, parent, false));
        } else {
            // Any type other than 1 or 2 ends here, so every entry added must use one of those two
            // values.
            throw new IllegalStateException("unsupported item type");
        }

    }

    @Override
    public int getItemViewType(int position) {
        return mList.get(position).getType();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        final int type = getItemViewType(position);

        // The casts hold because the holder was created for the same type. A type-1 entry must be
        // an AnalyticsBarMaxHeader and a type-2 entry an AnalyticsBarMaxBody.
        if (type == 1) {
            ((HeaderViewHolder) holder).bind((AnalyticsBarMaxHeader) mList.get(position));
        } else if (type == 2) {
            ((BodyViewHolder) holder).bind((AnalyticsBarMaxBody) mList.get(position));
        }

    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    public void clear() {
        mList.clear();
        notifyDataSetChanged();
    }

    public interface OnAdapterListener {
        void onClickItem(AnalyticsBarMaxBody item);
    }

    /**
     * Static, so it cannot reach the adapter's listener, and header rows take no clicks.
     */
    public static class HeaderViewHolder extends RecyclerView.ViewHolder {

        private final AppCompatTextView mSubTitle;
        private final AppCompatTextView mDesc;
        private final CircularProgressView mPercentCorrectCircle;
        private final AppCompatTextView mPercentCorrectCircleText;

        HeaderViewHolder(View itemView) {
            super(itemView);
            mSubTitle = itemView.findViewById(R.id.sub_title);
            mDesc = itemView.findViewById(R.id.desc);
            mPercentCorrectCircleText = itemView.findViewById(R.id.percent_correct_circle_text);
            mPercentCorrectCircle = itemView.findViewById(R.id.percent_correct_circle);
        }

        void bind(AnalyticsBarMaxHeader item) {
            if (item != null) {

                if (item.getName() != null)
                    mSubTitle.setText(item.getName());

                // Same rounding as the body rows: 7 correct of 9 answered gives 700.0 / 9 = 77.78,
                // shown as 78%.
                final int correctSize = item.getCorrectSet().size();
                final int answeredSize = item.getAnsweredSet().size();

                String contentDescription = "";
                if (answeredSize > 0) {
                    double percent = Math.round((correctSize * 100.0) / answeredSize);
                    mPercentCorrectCircle.setProgress((int) percent);
                    mPercentCorrectCircle.setBarColor(mPercentCorrectCircle.getContext().getResources().getColor(Utility.getColorbyScore((int) percent)));
                    mDesc.setText(correctSize + " / " + answeredSize + " Correct");
                    mPercentCorrectCircleText.setText((int) percent + "%");
                    // The name prefix is added only when a name exists, e.g. "Logic Games. 7 out
                    // of 9 correct. 78 percent complete."
                    contentDescription = (item.getName() != null ? item.getName() + ". " : "") + correctSize + " out of " + answeredSize + " correct. " + (int) percent + " percent complete.";
                } else {
                    // With nothing answered, the gauge shows zero and is drawn in the separator
                    // colour instead of a score-based one.
                    mDesc.setText("Not Started");
                    mPercentCorrectCircleText.setText("0%");
                    mPercentCorrectCircle.setProgress(0);
                    mPercentCorrectCircle.setBarColor(mPercentCorrectCircleText.getContext().getResources().getColor(R.color.analytics_separator));
                    contentDescription = (item.getName() != null ? item.getName() + ". " : "") + "Not Started. 0 percent complete.";
                }

                // The whole header summary is spoken from the subtitle view.
                mSubTitle.setContentDescription(contentDescription);
            }
        }
    }

    /**
     * An inner, non-static class, so bind can reach the enclosing adapter's mListener.
     */
    public class BodyViewHolder extends RecyclerView.ViewHolder {

        private final View mMain;
        private final AppCompatTextView mName;
        private final AppCompatTextView mStatusOne;
        private final AppCompatTextView mStatusTwo;

        BodyViewHolder(View itemView) {
            super(itemView);
            mName = itemView.findViewById(R.id.name);
            mStatusOne = itemView.findViewById(R.id.status_one);
            mStatusTwo = itemView.findViewById(R.id.status_two);
            mMain = itemView.findViewById(R.id.main);
        }

        void bind(AnalyticsBarMaxBody item) {
            if (item != null) {

                // Built up in pieces: the name when present, then either the score or the
                // not-started prompt.
                String contentDescription = "";

                if (item.getName() != null) {
                    mName.setText(item.getName());
                    contentDescription += item.getName() + ". ";
                }

                final int correctSize = item.getCorrectSet().size();
                final int answeredSize = item.getAnsweredSet().size();
                if (answeredSize > 0) {
                    double percent = Math.round((correctSize * 100.0) / answeredSize);
                    // The percent text is coloured with analytics_header here and with
                    // analytics_body_heading in the not-started case, so both branches set the
                    // colour on a recycled row.
                    mStatusTwo.setText((int) percent + "%");
                    mStatusTwo.setTextColor(mStatusTwo.getContext().getResources().getColor(R.color.analytics_header));
                    mStatusOne.setText(correctSize + "/" + answeredSize);
                    contentDescription += "" + correctSize + " out of " + answeredSize + " correct. " + (int) percent + " percent complete. Tap here to review this section";
                } else {
                    // Not-started rows show a dash and an empty count in place of the score.
                    mStatusTwo.setText("-   ");
                    mStatusTwo.setTextColor(mStatusTwo.getContext().getResources().getColor(R.color.analytics_body_heading));
                    mStatusOne.setText("");
                    contentDescription += " Not started. Tap to start.";
                }
                mName.setContentDescription(contentDescription);
                // Set on every bind, including not-started rows, so a tap on any body row with a
                // non-null item reaches the listener.
                mMain.setOnClickListener(v -> {
                    if (mListener != null) {
                        mListener.onClickItem(item);
                    }
                });
            }
        }
    }

}
