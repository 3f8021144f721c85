/*
 * Shows a completion pop-up once navigation reaches the position equal to the navigation adapter's
 * count, unless the model is in review mode. The title, message and main button come from the
 * model: a "Daily Drills" title, a full exam's last section, another full-exam section, or a plain
 * section. One button only dismisses the pop-up. The other dismisses it and calls the activity's
 * switchSections().
 */
package com.daldevel.section_mcq_lsac.activities

import android.view.View
import com.daldevel.R
import com.daldevel.view.popup.PopUpController
import com.daldevel.view.popup.helper.PopUpButtonListener
import com.daldevel.view.popup.views.PopUpButton
import com.daldevel.view.popup.views.PopUpButtonGroup
import com.daldevel.view.popup.views.PopUpHeader

internal class McqLsacAfterModelInitialized(
        private val activity: McqLsacActivity
): (Int) -> Unit {
    override fun invoke(index: Int) {
        with(activity) {
            // Positions run from zero, so with a count of 10 this matches index 10, just past the
            // last page.
            if (index == navigationAdapter.count) {
                if (!model.isReviewMode) {
                    // The title check runs first, so a "Daily Drills" title wins even in a full
                    // exam.
                    val answerNotificationTitle = if(model.title!!.contains("Daily Drills")) {
                        "Daily Drills"
                    }
                    else if(model.mIsFullExam) {
                        "Section ${model.currentSectionIndex + 1} Complete!"
                    }
                    else {
                        "Section Complete!"
                    }
                    
                    // Each branch below must assign all three of these vals exactly once.
                    val buttonStringRes: Int
                    val buttonOrientation: PopUpButtonGroup.ButtonOrientation
                    val answeredAllQuestionsMessageStringRes: Int
                    
                    if(!model.mIsFullExam) {
                        buttonStringRes = R.string.exit
                        buttonOrientation = PopUpButtonGroup.ButtonOrientation.Horizontal
                        answeredAllQuestionsMessageStringRes = R.string.message_answered_all_questions
                    }
                    else {
                        // With three sections the last is index 2, which gets the vertical
                        // complete-exam layout.
                        if (model.currentSectionIndex == model.sectionIDs.size - 1) {
                           buttonStringRes = R.string.complete_exam
                            buttonOrientation = PopUpButtonGroup.ButtonOrientation.Vertical
                            answeredAllQuestionsMessageStringRes = R.string.message_answered_all_questions_last_section
                        } else {
                            buttonStringRes = R.string.next_section
                            buttonOrientation = PopUpButtonGroup.ButtonOrientation.Horizontal
                            answeredAllQuestionsMessageStringRes = R.string.message_answered_all_questions
                        }
                    }
                    
                    val popUpHeader = PopUpHeader(activity, R.drawable.popup_success, answerNotificationTitle, answeredAllQuestionsMessageStringRes)
                    val button1 = PopUpButton(activity, PopUpButton.ButtonStyle.TransparentRoundedEnabled, R.string.dialog_button_pos, PopUpButton.DISMISS_BUTTON_ACTION)
                    val button2 = PopUpButton(activity, PopUpButton.ButtonStyle.ColoredRoundedEnabled, buttonStringRes, object: PopUpButtonListener{
                        override fun onClick(controller: PopUpController, view: View) {
                            controller.dismissPopUp()
                            // The pop-up is closed before the sections switch.
                            switchSections()
                        }
                    })
                    val popUpButtonGroup = PopUpButtonGroup(activity, buttonOrientation, button1, button2)

                    // Any earlier pop-up is closed before the new one replaces the reference, so
                    // only one stays open.
                    mPopUp?.dismiss()
                    mPopUp = PopUpController(activity, popUpHeader, null, popUpButtonGroup, null).createPopUp(true)
                }
            }
        }
    }
}
