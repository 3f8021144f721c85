/*
 * Gathers optional display settings through chained setters and applies them to a PopUpDialog in
 * applyExtras. A null field leaves the dialog's current setting alone. Radius, elevation and
 * background color act on the card view with id popupCardView, while dimming and animation act on
 * the window. It also wraps the dismiss listener so that any running auto-dismiss timer is
 * cancelled, and it starts that timer on each show when a positive delay is set.
 */
package com.daldevel.view.popup;

import android.content.Context;
import android.content.DialogInterface;
import android.view.Window;
import android.view.WindowManager;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.daldevel.R;
import com.daldevel.util.Utility;

import java.util.Timer;
import java.util.TimerTask;

public class PopUpDisplayAttributes {

    private Boolean mPopUpDismissible;
    private Boolean mPopUpCancelable;

    private Integer mPopUpRadius = null;
    private Integer mPopUpElevation = null;
    private Boolean mPopUpDimBackground = null;
    private Integer mPopUpBackgroundColor = null;

    private DialogInterface.OnDismissListener mPopUpDismissListener = null;
    private DialogInterface.OnCancelListener mPopUpCancelListener = null;

    private boolean mShowAnimation;

    /**
     * Zero means no auto-dismiss; a positive value is the delay in milliseconds counted from each
     * show.
     */
    private Integer mDismissTimerInMillis = 0;

    /**
     * Shared by the show and dismiss listeners, so a second show or a dismiss stops a pending
     * timer before it fires.
     */
    private Timer mDismissTimer = null;

    private void cancelDismissTimer() {
        if (mDismissTimer != null) {
            mDismissTimer.cancel();
            mDismissTimer = null;
        }
    }

    public PopUpDisplayAttributes(boolean isDismissible, boolean isCancelable, boolean showAnimation) {
        this.mPopUpDismissible = isDismissible;
        this.mPopUpCancelable = isCancelable;
        this.mShowAnimation = showAnimation;
    }

    public PopUpDisplayAttributes setRadius(int radius) {
        this.mPopUpRadius = radius;

        return this;
    }

    public PopUpDisplayAttributes setElevation(int elevation) {
        this.mPopUpElevation = elevation;

        return this;
    }

    public PopUpDisplayAttributes setDimBackground(boolean isDimmed) {
        this.mPopUpDimBackground = isDimmed;

        return this;
    }

    /**
     * Takes a color resource id, not a color value, because applyExtras resolves it with
     * ContextCompat.getColor.
     */
    public PopUpDisplayAttributes setBackgroundColor(int color) {
        this.mPopUpBackgroundColor = color;

        return this;
    }

    public PopUpDisplayAttributes setDismissListener(DialogInterface.OnDismissListener dismissListener) {
        this.mPopUpDismissListener = dismissListener;

        return this;
    }

    public PopUpDisplayAttributes setCancelListener(DialogInterface.OnCancelListener cancelListener) {
        this.mPopUpCancelListener = cancelListener;

        return this;
    }

    public PopUpDisplayAttributes setDismissTimer(int timeInMillis) {
        this.mDismissTimerInMillis = timeInMillis;

        return this;
    }

    void applyExtras(final PopUpDialog popUpDialog) {
        // dialog window attributes
        if (popUpDialog.getWindow() != null) {
            final Window window = popUpDialog.getWindow();

            // dim background
            if (mPopUpDimBackground != null) {
                if (mPopUpDimBackground) {
                    window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                } else {
                    window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                }
            }

            // apply look
            CardView cardView = window.findViewById(R.id.popupCardView);
            if (cardView != null) {
                Context context = popUpDialog.getContext();

                if (mPopUpBackgroundColor != null) {
                    cardView.setCardBackgroundColor(ContextCompat.getColor(context, mPopUpBackgroundColor));
                }

                if (mPopUpElevation != null) {
                    cardView.setCardElevation(Utility.pxFromDp(context, mPopUpElevation));
                }

                if (mPopUpRadius != null) {
                    cardView.setRadius(Utility.pxFromDp(context, mPopUpRadius));
                    // Padding uses the raw radius number as pixels. With radius 8, the corner
                    // radius is 8 dp converted by pxFromDp, while each side gets 8 px of padding.
                    cardView.setContentPadding(mPopUpRadius, mPopUpRadius, mPopUpRadius, mPopUpRadius);
                }
            }

            if (mShowAnimation) {
                // Written straight into the window's attributes on every apply, so a view without
                // animation resets it to 0, meaning none.
                window.getAttributes().windowAnimations = R.style.PopUp_Animation;
            } else {
                window.getAttributes().windowAnimations = 0;
            }
        }

        // cancelable and cancel listener
        if (mPopUpCancelable != null) {
            popUpDialog.setCancelable(mPopUpCancelable);
        }
        // Set even when the listener is null, which clears any cancel listener set on an earlier
        // apply.
        popUpDialog.setOnCancelListener(mPopUpCancelListener);

        // dismissible
        if (mPopUpDismissible != null) {
            popUpDialog.setCanceledOnTouchOutside(mPopUpDismissible);
        }
        // Copied into a local so the lambda keeps the listener that was set at apply time, even if
        // setDismissListener is called again later.
        final DialogInterface.OnDismissListener dismissListener = mPopUpDismissListener;
        popUpDialog.setOnDismissListener(dialogInterface -> {
            cancelDismissTimer();
            if (dismissListener != null) {
                dismissListener.onDismiss(dialogInterface);
            }
        });

        // dismiss timer
        if (mDismissTimerInMillis != null) {
            // The field starts at 0 and its setter takes an int, so this show listener is
            // installed on every apply and replaces any earlier one.
            popUpDialog.setOnShowListener(dialogInterface -> {
                cancelDismissTimer();
                // Read when the dialog is shown, not when applyExtras ran, so a later
                // setDismissTimer still takes effect on the next show.
                if (mDismissTimerInMillis > 0) {
                    // Each show makes a new Timer, whose task runs on that timer's own thread
                    // after the delay; any previous timer was cancelled just above.
                    Timer timer = new Timer();
                    mDismissTimer = timer;
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            popUpDialog.dismiss();
                        }
                    }, mDismissTimerInMillis);
                }
            });
        }

    }

}
