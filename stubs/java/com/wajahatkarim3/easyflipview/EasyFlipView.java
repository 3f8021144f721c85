// Stand-in for EasyFlipView (com.wajahatkarim3.easyflipview): served only by JitPack, which this
// build does not use. Only the members this app calls. It holds two children, the back side
// first and the front side second; it starts on the front, and flipTheView() turns the card
// round (a rotation about the vertical axis) to show the other side.
package com.wajahatkarim3.easyflipview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class EasyFlipView extends FrameLayout {
    private static final long HALF_FLIP_MS = 200;
    private boolean frontShown = true;

    public EasyFlipView(Context context) {
        super(context);
    }

    public EasyFlipView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        showSide();
    }

    /** Shows the other side: the card turns edge-on, the sides swap, and it turns back. */
    public void flipTheView() {
        if (getChildCount() < 2) {
            throw new IllegalStateException("EasyFlipView needs a back and a front child view");
        }
        frontShown = !frontShown;
        // A flip still running is cut short; this one's end action shows the side now current.
        animate().cancel();
        animate().rotationY(90f).setDuration(HALF_FLIP_MS).withEndAction(() -> {
            showSide();
            setRotationY(-90f);
            animate().rotationY(0f).setDuration(HALF_FLIP_MS).start();
        }).start();
    }

    private void showSide() {
        if (getChildCount() < 2) {
            return;
        }
        getChildAt(0).setVisibility(frontShown ? View.GONE : View.VISIBLE);
        getChildAt(1).setVisibility(frontShown ? View.VISIBLE : View.GONE);
    }
}
