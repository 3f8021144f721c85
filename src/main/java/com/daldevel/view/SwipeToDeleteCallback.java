/*
 * ItemTouchHelper calls onSwiped once a row is swiped past its threshold and onChildDraw on each
 * frame of the gesture; the callback itself only passes the position on and changes no list data.
 */
package com.daldevel.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.daldevel.R;

/**
 * Lets a list row be swiped away to the left to delete it; the space uncovered behind the row is
 * painted red. The listener gets the adapter position of the swiped row.
 */
public class SwipeToDeleteCallback extends ItemTouchHelper.SimpleCallback {

    private final OnSwipeListener mListener;
    private final Paint mBackgroundPaint = new Paint();

    public SwipeToDeleteCallback(Context context, OnSwipeListener listener) {
        // Drag flags 0 turns off dragging; LEFT is the only swipe direction.
        super(0, ItemTouchHelper.LEFT);
        mListener = listener;
        mBackgroundPaint.setColor(ContextCompat.getColor(context, R.color.answer_incorrect));
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder,
                          @NonNull RecyclerView.ViewHolder target) {
        // With dragging off this is not reached for reordering; returning false means no row
        // moves.
        return false;
    }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
        // A holder whose row was already removed gives NO_POSITION, and that swipe is dropped
        // rather than passing -1 on.
        int position = viewHolder.getAdapterPosition();
        if (position != RecyclerView.NO_POSITION) {
            mListener.onSwiped(position);
        }
    }

    @Override
    public void onChildDraw(@NonNull Canvas c, @NonNull RecyclerView recyclerView,
                            @NonNull RecyclerView.ViewHolder viewHolder, float dX, float dY,
                            int actionState, boolean isCurrentlyActive) {
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE && dX < 0) {
            View itemView = viewHolder.itemView;
            // The rectangle runs from the row's right edge back by the swipe distance: right 1080
            // and dX -300 paint 780 to 1080.
            c.drawRect(itemView.getRight() + dX, itemView.getTop(), itemView.getRight(),
                    itemView.getBottom(), mBackgroundPaint);
        }
        // Super shifts the row by dX; without it the row would stay put.
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
    }

    public interface OnSwipeListener {
        void onSwiped(int position);
    }
}
