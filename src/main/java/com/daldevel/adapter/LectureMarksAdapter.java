/*
 * Lists a lecture's notes and highlights in one mixed list, and each item's getType chooses
 * between two row layouts and holders. Items are appended, removed by position, or cleared, and
 * each change refreshes the whole list. Tapping a row passes that note's or highlight's location
 * to the listener given at construction, if it is not null.
 */
package com.daldevel.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.daldevel.R;
import com.daldevel.model.Highlight;
import com.daldevel.model.LectureMarksBase;
import com.daldevel.model.Note;

import java.util.ArrayList;
import java.util.List;

/**
 * Uses the raw adapter type so one adapter can return two holder classes; onBindViewHolder casts
 * each holder back by view type.
 */
public class LectureMarksAdapter extends androidx.recyclerview.widget.RecyclerView.Adapter {

    private final List<LectureMarksBase> list = new ArrayList<>();
    private final OnLectureMarksAdapterListener listener;

    public LectureMarksAdapter(OnLectureMarksAdapterListener listener) {
        this.listener = listener;
    }

    public void addItem(LectureMarksBase base) {
        list.add(base);
        notifyDataSetChanged();
    }

    /**
     * A position at or beyond the list size returns null and changes nothing; otherwise the
     * removed item is returned after the view is notified.
     */
    public LectureMarksBase removeItem(int pos) {
        if (pos >= list.size()) {
            return null;
        }
        LectureMarksBase i =  list.remove(pos);
        notifyItemRemoved(pos);
        notifyDataSetChanged();
        return i;
    }

    public void addAll(List<LectureMarksBase> base) {
        list.addAll(base);
        notifyDataSetChanged();
    }

    public void clear() {
        list.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // The item's own type doubles as the view type, so RecyclerView reuses note rows only for
        // notes and highlight rows only for highlights.
        return list.get(position).getType();
    }

    // Type 1 is a note, type 2 a highlight
    @NonNull
    @Override
    public androidx.recyclerview.widget.RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == LectureMarksBase.NOTE) {
            return new NoteViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_note, parent, false));
        } else if (viewType == LectureMarksBase.HIGHLIGHT) {
            return new HighlightViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_highlight, parent, false));
        }
        // Any type other than the two constants fails when the row is created.
        throw new IllegalStateException("unsupported item type");
    }

    @Override
    public void onBindViewHolder(@NonNull androidx.recyclerview.widget.RecyclerView.ViewHolder holder, int position) {
        // The casts hold because onCreateViewHolder built the holder from the same view type; a
        // Note must report NOTE and a Highlight HIGHLIGHT.
        switch (getItemViewType(position)) {
            case LectureMarksBase.NOTE:
                ((NoteViewHolder) holder).bind((Note) list.get(position));
                break;
            case LectureMarksBase.HIGHLIGHT:
                ((HighlightViewHolder) holder).bind((Highlight) list.get(position));
                break;
        }
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public class HighlightViewHolder extends androidx.recyclerview.widget.RecyclerView.ViewHolder {

        private final AppCompatTextView name;
        private final AppCompatTextView dateCreate;
        private final AppCompatTextView text;
        private final View main;

        public HighlightViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.name);
            dateCreate = itemView.findViewById(R.id.date_create);
            text = itemView.findViewById(R.id.text);
            main = itemView.findViewById(R.id.main);
        }

        private void bind(Highlight highlight) {
            // A null highlight leaves the views as they were, including any text from an item the
            // holder showed before.
            if (highlight != null) {
                // The label shows the id, so id 7 reads "Highlight 7"; the timestamp is shown as
                // stored, without date formatting.
                name.setText("Highlight " + highlight.getId());
                dateCreate.setText("On " + highlight.getTimestamp() + " ");
                text.setText(highlight.getHighlightedText());

                main.setOnClickListener(view -> {
                    if (listener != null) {
                        listener.onClickItem((highlight.getLocation()));
                    }
                });
            }
        }
    }

    public class NoteViewHolder extends androidx.recyclerview.widget.RecyclerView.ViewHolder {

        private final AppCompatTextView name;
        private final AppCompatTextView dateCreate;
        private final AppCompatTextView text;
        private final AppCompatTextView note;
        private final View main;

        public NoteViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.name);
            dateCreate = itemView.findViewById(R.id.date_create);
            text = itemView.findViewById(R.id.text);
            note = itemView.findViewById(R.id.note);
            main = itemView.findViewById(R.id.main);
        }

        private void bind(Note mNote) {
            if (mNote != null) {
                name.setText("Note " + mNote.getId());
                dateCreate.setText("On " + mNote.getTimestamp() + " ");
                // The marked lecture text is wrapped in double quotes, so abc shows as "abc",
                // while the user's own note is shown as is.
                text.setText("\"" + mNote.getText() + "\"");
                note.setText(mNote.getNote());

                main.setOnClickListener(view -> {
                    if (listener != null) {
                        // The listener gets only the note's location, not the note itself.
                        listener.onClickItem((mNote.getLocation()));
                    }
                });
            }
        }
    }

    public interface OnLectureMarksAdapterListener {
        /**
         * Receives the stored location of the tapped note or highlight.
         */
        void onClickItem(int location);
    }
}
