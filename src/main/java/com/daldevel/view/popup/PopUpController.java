/*
 * Holds an ordered list of popup views and drives one PopUpDialog through them. A constructor
 * stores the context and views, createPopUp builds the dialog on the first view, and the switch
 * methods move one position and ask the dialog to redraw. createPopUp must run before switching,
 * dismissing or asking for buttons, because those use the dialog and the current view it sets. The
 * lifecycle constructor builds a one-button message popup that shows on resume and is cancelled on
 * destroy, and a flag stops it from coming back once it has been dismissed.
 */
package com.daldevel.view.popup;

import android.content.Context;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.daldevel.view.popup.views.PopUpButton;
import com.daldevel.view.popup.views.PopUpButtonGroup;
import com.daldevel.view.popup.views.PopUpHeader;
import com.daldevel.view.popup.views.PopUpInput;
import com.daldevel.view.popup.views.PopUpView;

import java.util.ArrayList;

public class PopUpController {

    PopUpDialog mPopUpDialog;
    PopUpView mCurrentView;
    ArrayList<PopUpView> mPopUpViews;
    Context mContext;
    /**
     * Set when the popup is dismissed through dismissPopUp or cancelled on destroy. It stops the
     * resume observer from creating the dialog again.
     */
    private boolean mIsDismissed = false;

    /**
     * builds a popup with a single view
     */
    public PopUpController(Context context, PopUpHeader popUpHeader, PopUpInput popUpInput, PopUpButtonGroup popUpButtonGroup, PopUpDisplayAttributes popUpDisplayAttributes) {
        PopUpView popUpView = new PopUpView(popUpHeader, popUpInput, popUpButtonGroup, popUpDisplayAttributes);
        ArrayList<PopUpView> popUpViews = new ArrayList<>();
        popUpViews.add(popUpView);

        init(context, popUpViews);
    }

    /**
     * builds a popup with multiple views
     */
    public PopUpController(Context context, ArrayList<PopUpView> popUpViews) {
        init(context, popUpViews);
    }

    /**
     * use this to show the popup in lifecycle of some action
     */
    public PopUpController(Lifecycle lifecycle, Context context, Integer headerIcon, Object headerTitle, Object message, Integer buttonText) {
        PopUpHeader popUpHeader = new PopUpHeader(context, headerIcon, headerTitle, message);
        PopUpButton popUpButton = new PopUpButton(context, PopUpButton.ButtonStyle.ColoredRoundedEnabled, buttonText, PopUpButton.DISMISS_BUTTON_ACTION);
        PopUpButtonGroup popUpButtonGroup = new PopUpButtonGroup(context, popUpButton);
        // There is no input and no display attributes, so the dialog keeps its own defaults, and
        // the only button uses the dismiss action.
        PopUpView popUpView = new PopUpView(popUpHeader, null, popUpButtonGroup, null);
        ArrayList<PopUpView> popUpViews = new ArrayList<>();
        popUpViews.add(popUpView);

        init(context, popUpViews);
        lifecycle.addObserver(new LifecycleObserver() {
            @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
            public void showDialog() {
                // Resume can fire many times. The null check creates the dialog only on the first
                // resume, and the flag prevents it from ever being created after a dismissal.
                if (mPopUpDialog == null && !mIsDismissed)
                    createPopUp(true);
            }

            @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
            public void cancelDialog() {
                if (mPopUpDialog != null && mPopUpDialog.isShowing()) {
                    mPopUpDialog.cancel();
                    mIsDismissed = true;
                }
            }

        });
    }

    private void init(Context context, ArrayList<PopUpView> popUpViews) {
        mContext = context;
        mPopUpViews = popUpViews;
    }

    public void switchToPreviousView() {
        // indexOf matches by equals, so if the same view appears twice the first one wins. On the
        // first view the decremented index is -1 and nothing changes.
        int currentViewIndex = mPopUpViews.indexOf(mCurrentView);

        if (--currentViewIndex >= 0) {
            mCurrentView = mPopUpViews.get(currentViewIndex);
            mPopUpDialog.changeModel(mCurrentView);
        }
    }

    public void switchToNextView() {
        int currentViewIndex = mPopUpViews.indexOf(mCurrentView);

        // On the last of 3 views the index becomes 3, which is not below the size of 3, so the
        // current view stays where it is.
        if (++currentViewIndex < mPopUpViews.size()) {
            mCurrentView = mPopUpViews.get(currentViewIndex);
            mPopUpDialog.changeModel(mCurrentView);
        }
    }

    public PopUpDialog createPopUp(boolean makeVisible) {
        // Always restarts at the first view and replaces the stored dialog reference.
        mCurrentView = mPopUpViews.get(0);

        mPopUpDialog = new PopUpDialog(mContext, this, mCurrentView);
        mPopUpDialog.create();

        if (makeVisible) {
            mPopUpDialog.show();
        }

        return mPopUpDialog;
    }

    public void dismissPopUp() {
        mPopUpDialog.dismiss();
        mIsDismissed = true;
    }

    public PopUpButton getButtonAtPosition(int position) {
        // Positions are 1-based: position 1 maps to index 0 of the current view's buttons.
        return mCurrentView.getButtonAtIndex(position - 1);
    }

    public Context getContext() {
        return mContext;
    }

}
