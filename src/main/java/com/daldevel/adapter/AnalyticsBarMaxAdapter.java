/*
 * RecyclerView adapter for a mixed list of header and body rows built from AnalyticsBarMaxBase
 * items. getItemViewType returns each item's own type, onCreateViewHolder inflates the matching
 * layout, and onBindViewHolder casts both the holder and the item to that type. Headers show a
 * section name, a percentage ring and a correct-out-of-answered line. Bodies show a name, a count
 * and a percentage, and report taps to the listener. Both kinds also build a spoken description.
 */
package com.daldevel.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.daldevel.R;
import com.daldevel.components.CircularProgressView;
import com.daldevel.model.AnalyticsBarMaxBase;
import com.daldevel.model.AnalyticsBarMaxBody;
import com.daldevel.model.AnalyticsBarMaxHeader;
import com.daldevel.util.Utility;

import java.util.ArrayList;
import java.util.List;

public class AnalyticsBarMaxAdapter extends RecyclerView.Adapter {

    private OnAdapterListener listener;
    private List<AnalyticsBarMaxBase> list = new ArrayList<>();


    public interface OnAdapterListener {
        void onClickItem(AnalyticsBarMaxBody analyticsBody);
    }

    public AnalyticsBarMaxAdapter(OnAdapterListener listener) {
        this.listener = listener;
    }


    public void addItem(AnalyticsBarMaxBase item) {
        list.add(item);
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // View types: 1 = header, 2 = body
        switch (viewType) {
            case AnalyticsBarMaxBase.HEADER:
                return new HeaderViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_analytics_barmax_header, parent, false));

            case AnalyticsBarMaxBase.BODY:
                return new BodyViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_analytics_barmax_body, parent, false));

            // Any other type throws, so every item added must report HEADER or BODY.
            default:
                throw new IllegalStateException("unsupported item type");
        }

    }

    @Override
    public int getItemViewType(int position) {
        // Because the type comes from the item, the casts in onBindViewHolder hold only if HEADER
        // items are AnalyticsBarMaxHeader and BODY items are AnalyticsBarMaxBody.
        return list.get(position).getType();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int type = getItemViewType(position);
        switch (type) {
            case AnalyticsBarMaxBase.HEADER: {
                HeaderViewHolder mHolder = (HeaderViewHolder) holder;
                AnalyticsBarMaxHeader item = (AnalyticsBarMaxHeader) list.get(position);
                mHolder.bind(item);
                break;
            }

            case AnalyticsBarMaxBase.BODY: {
                BodyViewHolder mHolder = (BodyViewHolder) holder;
                AnalyticsBarMaxBody item = (AnalyticsBarMaxBody) list.get(position);
                mHolder.bind(item);
                break;
            }
        }

    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public void clear() {
        list.clear();
        notifyDataSetChanged();
    }

    public class HeaderViewHolder extends RecyclerView.ViewHolder {

        private AppCompatTextView subTitle;
        private AppCompatTextView desc;
        private AppCompatTextView percentCorrectCirclText;
        private CircularProgressView percentCorrectCircle;

        HeaderViewHolder(View itemView) {
            super(itemView);
            subTitle = itemView.findViewById(R.id.sub_title);
            desc = itemView.findViewById(R.id.desc);
            percentCorrectCirclText = itemView.findViewById(R.id.percent_correct_circle_text);
            percentCorrectCircle = itemView.findViewById(R.id.percent_correct_circle);
        }

        void bind(AnalyticsBarMaxHeader item) {
            if (item != null) {
                // With a null name, the sub-title keeps whatever text the recycled view already
                // had, and the description has no name prefix.
                if (item.getName() != null) {
                    subTitle.setText(item.getName());
                }

                String hRes = "";
                int correct = item.getCorrectSet().size();
                int answered = item.getAnsweredSet().size();

                // With 3 correct of 4, the ring shows 75% in the score colour, the line reads "3 /
                // 4 Correct" and the description ends "3 out of 4 correct. 75 percent complete.";
                // with 0 answered the row reads "Not Started" and uses the neutral separator
                // colour.
                if (answered > 0) {
                    double percent = Math.round((correct * 100d) / answered);
                    percentCorrectCircle.setProgress((int) percent);
                    percentCorrectCircle.setBarColor(percentCorrectCircle.getContext().getResources().getColor(Utility.getColorbyScore((int) percent)));
                    desc.setText(correct + " / " + answered + " Correct");
                    percentCorrectCirclText.setText((int) percent + "%");
                    hRes = item.getName() != null ? item.getName()+". " : "";
                    hRes += correct+" out of "+answered+" correct. "+(int) percent+" percent complete.";
                } else {
                    desc.setText("Not Started");
                    percentCorrectCirclText.setText("0%");
                    percentCorrectCircle.setProgress(0);
                    percentCorrectCircle.setBarColor(percentCorrectCirclText.getContext().getResources().getColor(R.color.analytics_separator));
                    hRes = item.getName() != null ? item.getName()+". " : "";
                    hRes += "Not Started. 0 percent complete.";
                }
                // The description is attached to the sub-title view rather than to the whole row.
                subTitle.setContentDescription(hRes);
            }

        }
    }

    public class BodyViewHolder extends RecyclerView.ViewHolder {

        private View main;
        private AppCompatTextView name;
        private AppCompatTextView statusOne;
        private AppCompatTextView statusTwo;

        BodyViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.name);
            statusOne = itemView.findViewById(R.id.status_one);
            statusTwo = itemView.findViewById(R.id.status_two);

            main = itemView.findViewById(R.id.main);
        }

        void bind(AnalyticsBarMaxBody item) {
            if (item != null) {
                String bRes = "";
                if (item.getName() != null) {
                    name.setText(item.getName());
                    bRes = item.getName()+". ";
                }

                int correct = item.getCorrectSet().size();
                int answered = item.getAnsweredSet().size();

                // When nothing is answered, a "-   " placeholder is shown in the heading colour,
                // the count is left blank and the row is described as not started.
                if (answered > 0) {
                    double percent = Math.round((correct * 100d) / answered);
                    statusTwo.setText((int) percent + "%");
                    statusTwo.setTextColor(statusTwo.getContext().getResources().getColor(R.color.analytics_header));
                    statusOne.setText(correct + "/" + answered);
                    bRes += correct+" out of "+answered+" correct. "+(int) percent+" percent complete. Tap here to review this section";
                } else {
                    statusTwo.setText("-   ");
                    statusTwo.setTextColor(statusTwo.getContext().getResources().getColor(R.color.analytics_body_heading));
                    statusOne.setText("");
                    bRes += " Not started. Tap to start.";
                }

                name.setContentDescription(bRes);

                // The click listener is set again on every bind and captures this row's item, so a
                // recycled view reports the row it now shows.
                main.setOnClickListener(v -> {
                    if (listener != null) {
                        listener.onClickItem(item);
                    }
                });
            }
        }


    }
}
