/*
 * Shows the current PopUpView inside a fixed dialog layout. After onCreate finds the elements
 * root, initLayout has the view build its elements there, wires the close icon, raises the
 * keyboard for the view's chosen input and applies display attributes. changeModel repeats these
 * steps for another view, which is how the controller switches views.
 */
package com.daldevel.view.popup;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.daldevel.R;
import com.daldevel.view.popup.helper.PopUpHelper;
import com.daldevel.view.popup.views.PopUpView;

public class PopUpDialog extends Dialog {

    private PopUpController mPopUpController;
    private LinearLayout mPopUpElementsRoot;
    private PopUpDisplayAttributes mPopUpDisplayAttributes;

    private PopUpView mPopUpView;

    PopUpDialog(Context context, PopUpController controller, PopUpView popUpView) {
        super(context, R.style.PopUp_Dialog_Default);
        mPopUpController = controller;
        mPopUpView = popUpView;
    }

    /**
     * Call this only after onCreate, because initLayout passes mPopUpElementsRoot, which is set
     * only in onCreate.
     */
    void changeModel(PopUpView popUpView) {
        mPopUpView = popUpView;
        initLayout();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.popup_dialog);

        mPopUpElementsRoot = findViewById(R.id.popup_elements_root);

        initLayout();
    }

    private void initLayout() {
        mPopUpView.generatePopUpElements(mPopUpController, this, mPopUpElementsRoot);
        setUpCloseButton();
        focusKeyboardIfRequired();
        setPopUpDisplayAttributes();
    }

    void setPopUpDisplayAttributes() {
        // A view's attributes replace the stored ones. A view with no attributes keeps those of
        // the earlier view, so switching to it applies the previous settings again.
        PopUpDisplayAttributes popUpDisplayAttributesFromMode = mPopUpView.getPopUpDisplayAttributes();

        if (popUpDisplayAttributesFromMode != null) {
            mPopUpDisplayAttributes = popUpDisplayAttributesFromMode;
        }

        if (mPopUpDisplayAttributes != null) {
            mPopUpDisplayAttributes.applyExtras(this);
        }
    }

    private void focusKeyboardIfRequired() {
        PopUpHelper.showKeyboard(getContext(), getWindow(), mPopUpView.getInputToShowKeyboardOn());
    }

    private void setUpCloseButton() {
        ImageView popupClose = findViewById(R.id.popup_close);
        if (popupClose != null) {
            // Calls plain dismiss, not cancel, so only the dismiss listener fires.
            popupClose.setOnClickListener(v -> dismiss());
        }
    }

    public void updateInitVal(Object newInit) {
        mPopUpView.updateInitVal(newInit);
    }

}
