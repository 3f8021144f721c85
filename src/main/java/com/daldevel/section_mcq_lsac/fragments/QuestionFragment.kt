/*
 * Shows one multiple-choice question from the shared McqLsacViewModel and lets the user flag it,
 * eliminate options A to E and select one, or shows the graded result with explanations. onCreate
 * reads two positions from the arguments: which passage and which question within it. onCreateView
 * uses them to find the QuestionContainer, fills the question text, and picks between the graded
 * layout (setAsReviewMode) and the answerable layout (setAsTest). It then restores eliminations,
 * wires highlight callbacks and applies the model's highlight, text size and line spacing
 * settings. User actions write directly into the shared QuestionContainer and AnswerContainer
 * objects (flagged, isEliminated, selectedLetter, submittedAnswerID, highlightJSON), and a
 * selection hands control to McqLsacActivity to reload navigation, switch sections or move to the
 * next page.
 */
package com.daldevel.section_mcq_lsac.fragments

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders

import com.like.LikeButton
import com.like.OnLikeListener
import com.daldevel.R
import com.daldevel.section_mcq_lsac.activities.McqLsacActivity
import com.daldevel.section_mcq_lsac.custom_views.SuperchargedTextView
import com.daldevel.section_mcq_lsac.helper.McqLsacViewModel
import com.daldevel.section_mcq_lsac.helper.McqLsacViewModel.AnswerContainer
import com.daldevel.section_mcq_lsac.helper.McqLsacViewModel.LineSpacingOptions
import com.daldevel.section_mcq_lsac.helper.McqLsacViewModel.PassageContainer
import com.daldevel.section_mcq_lsac.helper.McqLsacViewModel.QuestionContainer
import com.daldevel.section_mcq_lsac.helper.McqLsacViewModel.SettingsOptions
import com.daldevel.section_mcq_lsac.helper.McqLsacViewModel.StudyModes
import com.daldevel.section_mcq_lsac.helper.McqLsacViewModel.TextSizeOptions
import com.daldevel.view.popup.PopUpController
import com.daldevel.view.popup.helper.PopUpButtonListener
import com.daldevel.view.popup.views.PopUpButton
import com.daldevel.view.popup.views.PopUpButtonGroup
import com.daldevel.view.popup.views.PopUpHeader

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

/**
 * The host must be a McqLsacActivity: onCreate casts the activity to it, and several handlers cast
 * activity again, so any other host throws ClassCastException.
 */
class QuestionFragment : Fragment() {

    /**
     * Fetched through ViewModelProviders.of on the activity, so every QuestionFragment in the same
     * activity shares one McqLsacViewModel instance and sees the others' changes to the question
     * containers.
     */
    lateinit var model: McqLsacViewModel

    /**
     * Assigned only in onCreateView, after the passage and question lookup succeeds. Any method
     * that reads it must run after that point, because reading an unassigned lateinit property
     * throws.
     */
    lateinit var question: McqLsacViewModel.QuestionContainer
    private val TAG = javaClass.simpleName
    /**
     * Zero-based index of this question in its passage's questions list. It is shown to the user
     * as innerPosition + 1 and stays 0 when no arguments are supplied.
     */
    private var innerPosition: Int = 0
    /**
     * Zero-based index into model.currentSectionArray, selecting the passage. Paired with
     * innerPosition, it forms the key into model.twoToOneMap during the last-question check.
     */
    private var outerPosition: Int = 0

    /**
     * Holds the host activity so the popup code can reach its mPopUp slot, which both
     * processAnswerClick and setSelected dismiss before replacing.
     */
    lateinit var mActivity: McqLsacActivity

    override fun onCreate(savedInstanceState: Bundle?) {

        // A fragment that is not attached has a null activity, which is turned into a
        // NullPointerException here rather than continuing without a model.
        model = ViewModelProviders.of(this.activity ?: throw NullPointerException()).get(McqLsacViewModel::class.java)

        mActivity = activity as McqLsacActivity
        super.onCreate(savedInstanceState)
        // Bundle.getInt returns 0 for a missing key, so a bundle lacking either key silently
        // points at passage 0 or question 0.
        if (arguments != null) {
            innerPosition = arguments!!.getInt("innerPosition")
            outerPosition = arguments!!.getInt("outerPosition")
        } else {
            // Without arguments, both positions keep their default of 0 and only an error is
            // logged, so the first question of the first passage is shown.
            Log.e(TAG, "null")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        val view = inflater.inflate(R.layout.fragment_question, container, false)
        // Any failure here returns the bare inflated layout with no text, listeners or settings,
        // and leaves question unassigned. Failures include an index out of range or an item that
        // is not a PassageContainer or QuestionContainer.
        try {
            val questionContainer =
                (model.currentSectionArray[outerPosition] as PassageContainer).questions[innerPosition]
            question = questionContainer as QuestionContainer
        } catch (e: java.lang.Exception) {
            return view
        }
        val questionIndexView = view.findViewById<AppCompatTextView>(R.id.questionIndex)
        // The on-screen number is one-based; for example, innerPosition 2 shows "3.".
        questionIndexView.text = "${innerPosition + 1}."

        /* QUESTION */

        val questionView = view.findViewById<SuperchargedTextView>(R.id.questionText)

        // The text must be set before the contentDescription line below, because that description
        // is built from questionView.text.
        questionView.setInitialText(question.questionText)

        val questionIndex = innerPosition + 1
        // For accessibility, the third question reads as "Question 3. " followed by the question
        // text.
        questionView.contentDescription = "Question $questionIndex. " + questionView.text.toString()

        // Restores the highlights stored on the question; the callback installed by
        // setHighlightListeners later writes changes back to the same highlightJSON field.
        questionView.setInitialHighlights(question.highlightJSON)

        /* OPTION A */

        val optionAText = view.findViewById<SuperchargedTextView>(R.id.optionAText)
        val collapseAButton = view.findViewById<ImageView>(R.id.collapseAButton)
        // Each option's collapse ImageView is handed to its text view here. setAsReviewMode and
        // notifyToggleSettingChanged later pass the same pairs to changeToggleButtonState and
        // changeToggleViewVisibility.
        optionAText.setToggleController(collapseAButton)


        /* OPTION B*/


        val optionBText = view.findViewById<SuperchargedTextView>(R.id.optionBText)
        val collapseBButton = view.findViewById<ImageView>(R.id.collapseBButton)
        optionBText.setToggleController(collapseBButton)

        /* OPTION C */


        val optionCText = view.findViewById<SuperchargedTextView>(R.id.optionCText)
        val collapseCButton = view.findViewById<ImageView>(R.id.collapseCButton)
        optionCText.setToggleController(collapseCButton)


        /* OPTION D */


        val optionDText = view.findViewById<SuperchargedTextView>(R.id.optionDText)
        val collapseDButton = view.findViewById<ImageView>(R.id.collapseDButton)
        optionDText.setToggleController(collapseDButton)


        /* OPTION E */


        val optionEText = view.findViewById<SuperchargedTextView>(R.id.optionEText)
        val collapseEButton = view.findViewById<ImageView>(R.id.collapseEButton)
        optionEText.setToggleController(collapseEButton)


        val flagButton = view.findViewById<LikeButton>(R.id.flagButton)
        // The flag state is restored from the question in every mode, but only the test branch
        // below installs a listener that can change it.
        flagButton.isLiked = question.flagged

        // There are three cases. If the model is in review mode, the graded view is shown. If it
        // is in study mode and selectedLetter is non-empty, the graded view is also shown, because
        // a confirmed study-mode answer is graded at once. Otherwise the answerable layout is
        // shown. In both graded cases the flag button is disabled.
        if (model.isReviewMode) {
            setAsReviewMode(view)
            flagButton.isEnabled = false
        } else if (model.mStudyMode == StudyModes.studyMode && question.selectedLetter != "") {
            setAsReviewMode(view)
            flagButton.isEnabled = false
        } else {
            setAsTest(view)
            // The listener changes question.flagged on the shared container directly, so the flag
            // is kept without any save call in this class.
            flagButton.setOnLikeListener(object : OnLikeListener {
                override fun liked(likeButton: LikeButton) {
                    question.flagged = true

                }

                override fun unLiked(likeButton: LikeButton) {
                    question.flagged = false
                }
            })
        }

        // Restores eliminations saved on the answers. Passing restore = true forces the eliminated
        // look instead of toggling it, and it does not clear selectedLetter. These calls run after
        // setAsTest or setAsReviewMode, so an eliminated option's colors and icon replace the ones
        // just set. For example, if answers["C"].isEliminated is true, C's text turns
        // veryLightPink and its index icon becomes mc_c_eliminated.
        if (question.answers.containsKey("A")) {
            val entry = question.answers["A"] as AnswerContainer
            if (entry.isEliminated) {
                setEliminated("A", view, true)
            }
        }

        if (question.answers.containsKey("B")) {
            val entry = question.answers["B"] as AnswerContainer
            if (entry.isEliminated) {
                setEliminated("B", view, true)
            }
        }
        if (question.answers.containsKey("C")) {
            val entry = question.answers["C"] as AnswerContainer
            if (entry.isEliminated) {
                setEliminated("C", view, true)
            }
        }
        if (question.answers.containsKey("D")) {
            val entry = question.answers["D"] as AnswerContainer
            if (entry.isEliminated) {
                setEliminated("D", view, true)
            }
        }

        if (question.answers.containsKey("E")) {
            val entry = question.answers["E"] as AnswerContainer
            if (entry.isEliminated) {
                setEliminated("E", view, true)
            }
        }

        // Installs one callback on each of the six text views so that highlight changes are
        // written into the question or the matching answer.
        setHighlightListeners(view, question)

        // The view is passed explicitly because Fragment.getView returns null until onCreateView
        // has returned, so notifyToggleSettingChanged could not find it on its own yet.
        notifyToggleSettingChanged(McqLsacViewModel.SettingsOptions.highlight, _view = view)
        notifyToggleSettingChanged(McqLsacViewModel.SettingsOptions.textSize, _view = view)
        notifyToggleSettingChanged(McqLsacViewModel.SettingsOptions.lineSpacing, _view = view)

        return view
    }

    /**
     * Fills options A to E with answerTextCombined, passing getExplanation through.
     * setAsReviewMode calls it with true and setAsTest calls it with false, so explanations appear
     * only in the graded layout.
     */
    private fun loadAnswerText(view: View, getExplanation: Boolean) {
        val optionAText = view.findViewById<SuperchargedTextView>(R.id.optionAText)

        // The nullable cast yields null when the letter is not a key in answers, so an absent
        // option passes null to setInitialText and setInitialHighlights.
        val optionA = question.answers["A"] as AnswerContainer?
        optionAText.setInitialText(optionA?.answerTextCombined(getExplanation = getExplanation))
        optionAText.contentDescription = "Answer A. " + optionAText.text.toString()

        /* OPTION B*/

        val optionBText = view.findViewById<SuperchargedTextView>(R.id.optionBText)

        val optionB = question.answers["B"] as AnswerContainer?
        optionBText.setInitialText(optionB?.answerTextCombined(getExplanation = getExplanation))
        optionBText.contentDescription = "Answer B. " + optionBText.text.toString()

        /* OPTION C */

        val optionCText = view.findViewById<SuperchargedTextView>(R.id.optionCText)
        val optionC = question.answers["C"] as AnswerContainer?
        optionCText.setInitialText(optionC?.answerTextCombined(getExplanation = getExplanation))
        optionCText.contentDescription = "Answer C. " + optionCText.text.toString()

        /* OPTION D */

        val optionDText = view.findViewById<SuperchargedTextView>(R.id.optionDText)

        val optionD = question.answers["D"] as AnswerContainer?
        optionDText.setInitialText(optionD?.answerTextCombined(getExplanation = getExplanation))
        optionDText.contentDescription = "Answer D. " + optionDText.text.toString()

        /* OPTION E */
        val optionEText = view.findViewById<SuperchargedTextView>(R.id.optionEText)

        val optionE = question.answers["E"] as AnswerContainer?
        if (question.answers.containsKey("E")) {
            optionEText.setInitialText(optionE?.answerTextCombined(getExplanation = getExplanation))
            optionEText.contentDescription = "Answer E. " + optionEText.text.toString()
        } else {
            val optionEContainer = view.findViewById<LinearLayout>(R.id.optionEContainer)
            optionEContainer.visibility = View.GONE
            val optionESeparator = view.findViewById<View>(R.id.optionESeparator)
            optionESeparator.visibility = View.GONE
        }

        // Highlights are applied after all texts are loaded; an absent option receives null.
        optionAText.setInitialHighlights(optionA?.highlightJSON)
        optionBText.setInitialHighlights(optionB?.highlightJSON)
        optionCText.setInitialHighlights(optionC?.highlightJSON)
        optionDText.setInitialHighlights(optionD?.highlightJSON)
        optionEText.setInitialHighlights(optionE?.highlightJSON)

    }

    /**
     * Builds the graded layout for this question. It loads texts with explanations, expands every
     * option, hides the toggle containers and removes every click listener that setAsTest
     * installs. It then colors the selected and correct options.
     */
    private fun setAsReviewMode(view: View) {

        loadAnswerText(view, getExplanation = true)

        val optionAText = view.findViewById<SuperchargedTextView>(R.id.optionAText)
        // Every option is expanded so its full text and explanation are visible; each collapse
        // icon is then passed to changeToggleButtonState once the expansion has been done.
        optionAText.expand()
        val optionBText = view.findViewById<SuperchargedTextView>(R.id.optionBText)
        optionBText.expand()
        val optionCText = view.findViewById<SuperchargedTextView>(R.id.optionCText)
        optionCText.expand()
        val optionDText = view.findViewById<SuperchargedTextView>(R.id.optionDText)
        optionDText.expand()
        val optionEText = view.findViewById<SuperchargedTextView>(R.id.optionEText)
        optionEText.expand()

        val collapseAButton = view.findViewById<ImageView>(R.id.collapseAButton)
        optionAText.changeToggleButtonState(collapseAButton)
        val collapseBButton = view.findViewById<ImageView>(R.id.collapseBButton)
        optionBText.changeToggleButtonState(collapseBButton)
        val collapseCButton = view.findViewById<ImageView>(R.id.collapseCButton)
        optionCText.changeToggleButtonState(collapseCButton)
        val collapseDButton = view.findViewById<ImageView>(R.id.collapseDButton)
        optionDText.changeToggleButtonState(collapseDButton)
        val collapseEButton = view.findViewById<ImageView>(R.id.collapseEButton)
        optionEText.changeToggleButtonState(collapseEButton)


        // All five toggle containers are set to GONE in the graded layout; setAsTest sets them
        // back to VISIBLE.
        view.findViewById<LinearLayout>(R.id.toggleContainerA).visibility = View.GONE
        view.findViewById<LinearLayout>(R.id.toggleContainerB).visibility = View.GONE
        view.findViewById<LinearLayout>(R.id.toggleContainerC).visibility = View.GONE
        view.findViewById<LinearLayout>(R.id.toggleContainerD).visibility = View.GONE
        view.findViewById<LinearLayout>(R.id.toggleContainerE).visibility = View.GONE

        // Clearing the listeners on the containers, eliminate buttons and text views undoes
        // everything setAsTest attached. A later switch to the graded view, for example through
        // modeChange or a confirmed study-mode answer, therefore leaves no option clickable.
        view.findViewById<LinearLayout>(R.id.optionAContainer).setOnClickListener(null)
        view.findViewById<LinearLayout>(R.id.optionBContainer).setOnClickListener(null)
        view.findViewById<LinearLayout>(R.id.optionCContainer).setOnClickListener(null)
        view.findViewById<LinearLayout>(R.id.optionDContainer).setOnClickListener(null)
        view.findViewById<LinearLayout>(R.id.optionEContainer).setOnClickListener(null)


        view.findViewById<ImageView>(R.id.eliminateAButton).setOnClickListener(null)
        view.findViewById<ImageView>(R.id.eliminateBButton).setOnClickListener(null)
        view.findViewById<ImageView>(R.id.eliminateCButton).setOnClickListener(null)
        view.findViewById<ImageView>(R.id.eliminateDButton).setOnClickListener(null)
        view.findViewById<ImageView>(R.id.eliminateEButton).setOnClickListener(null)

        optionAText.setOnClickListener(null)
        optionBText.setOnClickListener(null)
        optionCText.setOnClickListener(null)
        optionDText.setOnClickListener(null)
        optionEText.setOnClickListener(null)


        // The correct answer is looked up by letter, but the user's answer is matched by answerID
        // against submittedAnswerID rather than by selectedLetter. If two containers share an ID,
        // the one iterated last is used.
        val correctAnswer = question.answers[question.correctAnswerLetter]

        var selectedAnswer: AnswerContainer? = null

        for ((_, answerContainer) in question.answers) {
            val ac = answerContainer as AnswerContainer
            if (ac.answerID == question.submittedAnswerID) {
                selectedAnswer = ac
            }
        }
        // If correctAnswerLetter is not a key in answers, nothing is colored. If the user's answer
        // is correct, that row turns green with mc_correct. If it is wrong, that row turns brick
        // red with mc_incorrect, and the correct row gets mc_correct_green on white. With no
        // submitted answer, only the correct row is marked. For example, with correct letter "B"
        // and the submitted ID belonging to "D", D turns brick red and B shows the green icon.
        if (correctAnswer != null) {
            if (selectedAnswer != null) {
                if (selectedAnswer.answerID == correctAnswer.answerID) {
                    Log.e(TAG, "here")
                    setAnswerStateViewState(
                        view,
                        selectedAnswer.answerLetter,
                        view.resources.getColor(R.color.correctAnswerGreenBG),
                        view.resources.getColor(android.R.color.white),
                        drawable = view.resources.getDrawable(R.drawable.mc_correct),
                        answerDescription = ". You selected this answer option and it is correct."
                    )
                } else {
                    Log.e(TAG, "here 2")
                    setAnswerStateViewState(
                        view,
                        selectedAnswer.answerLetter,
                        view.resources.getColor(R.color.incorrectAnswerBrickBG),
                        view.resources.getColor(android.R.color.white),
                        drawable = view.resources.getDrawable(R.drawable.mc_incorrect),
                        answerDescription = ". You selected this answer option but it is not correct."
                    )
                    // The correct option is also marked, so a wrong pick shows both the chosen row
                    // and the right one, each with its own spoken description.
                    setAnswerStateViewState(
                        view,
                        correctAnswer.answerLetter,
                        view.resources.getColor(android.R.color.white),
                        view.resources.getColor(android.R.color.black),
                        drawable = view.resources.getDrawable(R.drawable.mc_correct_green),
                        answerDescription = ". You did not select this answer option but it is correct."
                    )
                }
            } else {
                // No submitted ID matched any answer, so only the correct option is marked as the
                // one not selected.
                setAnswerStateViewState(
                    view,
                    correctAnswer.answerLetter,
                    view.resources.getColor(android.R.color.white),
                    view.resources.getColor(android.R.color.black),
                    drawable = view.resources.getDrawable(R.drawable.mc_correct_green),
                    answerDescription = ". You did not select this answer option but it is correct."
                )
            }
        }
    }

    /**
     * Applies one look to a single option row: the container background, the text color, the index
     * icon and a contentDescription. The description is "Answer X. " plus the option text plus
     * answerDescription. Each suffix passed in starts with ". ", so the result reads as separate
     * sentences. A letter outside A to E matches no branch and changes nothing.
     */
    private fun setAnswerStateViewState(
        view: View,
        answerLetter: String,
        bg: Int,
        txtColor: Int,
        drawable: Drawable,
        answerDescription: String
    ) {
        when (answerLetter) {
            "A" -> {
                view.findViewById<LinearLayout>(R.id.optionAContainer).setBackgroundColor(bg)
                val tv = view.findViewById<SuperchargedTextView>(R.id.optionAText)
                tv.setTextColor(txtColor)
                view.findViewById<ImageView>(R.id.optionAIndex).setImageDrawable(drawable)
                tv.contentDescription = "Answer A. " + tv.text.toString() + answerDescription
            }
            "B" -> {
                view.findViewById<LinearLayout>(R.id.optionBContainer).setBackgroundColor(bg)
                val tv = view.findViewById<SuperchargedTextView>(R.id.optionBText)
                tv.setTextColor(txtColor)
                view.findViewById<ImageView>(R.id.optionBIndex).setImageDrawable(drawable)
                tv.contentDescription = "Answer B. " + tv.text.toString() + answerDescription
            }
            "C" -> {
                view.findViewById<LinearLayout>(R.id.optionCContainer).setBackgroundColor(bg)
                val tv = view.findViewById<SuperchargedTextView>(R.id.optionCText)
                tv.setTextColor(txtColor)
                view.findViewById<ImageView>(R.id.optionCIndex).setImageDrawable(drawable)
                tv.contentDescription = "Answer C. " + tv.text.toString() + answerDescription
            }
            "D" -> {
                view.findViewById<LinearLayout>(R.id.optionDContainer).setBackgroundColor(bg)
                val tv = view.findViewById<SuperchargedTextView>(R.id.optionDText)
                tv.setTextColor(txtColor)
                view.findViewById<ImageView>(R.id.optionDIndex).setImageDrawable(drawable)
                tv.contentDescription = "Answer D. " + tv.text.toString() + answerDescription
            }
            "E" -> {
                view.findViewById<LinearLayout>(R.id.optionEContainer).setBackgroundColor(bg)
                val tv = view.findViewById<SuperchargedTextView>(R.id.optionEText)
                tv.setTextColor(txtColor)
                view.findViewById<ImageView>(R.id.optionEIndex).setImageDrawable(drawable)
                tv.contentDescription = "Answer E. " + tv.text.toString() + answerDescription
            }
        }
    }

    /**
     * Builds the answerable layout. It loads texts without explanations, shows the toggle
     * containers and attaches click listeners. It then resets all five rows to the plain look and
     * finally restores any earlier selection.
     */
    private fun setAsTest(view: View) {

        loadAnswerText(view, getExplanation = false)

        view.findViewById<LinearLayout>(R.id.toggleContainerA).visibility = View.VISIBLE
        view.findViewById<LinearLayout>(R.id.toggleContainerB).visibility = View.VISIBLE
        view.findViewById<LinearLayout>(R.id.toggleContainerC).visibility = View.VISIBLE
        view.findViewById<LinearLayout>(R.id.toggleContainerD).visibility = View.VISIBLE
        view.findViewById<LinearLayout>(R.id.toggleContainerE).visibility = View.VISIBLE

        // Each option container and its text view both route taps to processAnswerClick for the
        // same letter, while the eliminate icons call setEliminated with restore left false, so
        // each tap toggles that option.
        view.findViewById<LinearLayout>(R.id.optionAContainer).setOnClickListener {
            processAnswerClick(modifiedLetter = "A", view = view)
        }
        view.findViewById<LinearLayout>(R.id.optionBContainer).setOnClickListener {
            processAnswerClick(modifiedLetter = "B", view = view)
        }
        view.findViewById<LinearLayout>(R.id.optionCContainer).setOnClickListener {
            processAnswerClick(modifiedLetter = "C", view = view)
        }
        view.findViewById<LinearLayout>(R.id.optionDContainer).setOnClickListener {
            processAnswerClick(modifiedLetter = "D", view = view)
        }
        view.findViewById<LinearLayout>(R.id.optionEContainer).setOnClickListener {
            processAnswerClick(modifiedLetter = "E", view = view)
        }

        view.findViewById<ImageView>(R.id.eliminateAButton).setOnClickListener {
            setEliminated(modifiedLetter = "A", view = view)
        }
        view.findViewById<ImageView>(R.id.eliminateBButton).setOnClickListener {
            setEliminated(modifiedLetter = "B", view = view)
        }
        view.findViewById<ImageView>(R.id.eliminateCButton).setOnClickListener {
            setEliminated(modifiedLetter = "C", view = view)
        }
        view.findViewById<ImageView>(R.id.eliminateDButton).setOnClickListener {
            setEliminated(modifiedLetter = "D", view = view)
        }
        view.findViewById<ImageView>(R.id.eliminateEButton).setOnClickListener {
            setEliminated(modifiedLetter = "E", view = view)
        }
        view.findViewById<SuperchargedTextView>(R.id.optionAText).setOnClickListener(
            optionATextClickListener(
                view
            )
        )
        view.findViewById<SuperchargedTextView>(R.id.optionBText).setOnClickListener(
            optionBTextClickListener(
                view
            )
        )
        view.findViewById<SuperchargedTextView>(R.id.optionCText).setOnClickListener(
            optionCTextClickListener(
                view
            )
        )
        view.findViewById<SuperchargedTextView>(R.id.optionDText).setOnClickListener(
            optionDTextClickListener(
                view
            )
        )
        view.findViewById<SuperchargedTextView>(R.id.optionEText).setOnClickListener(
            optionETextClickListener(
                view
            )
        )
        // Resets every row, E included even when its row is hidden, to white with black text, the
        // plain letter icon and the tap-to-select description. This erases any selected, graded or
        // eliminated look left from an earlier mode before the selection is restored below.
        setAnswerStateViewState(
            view,
            "A",
            view.resources.getColor(android.R.color.white),
            view.resources.getColor(android.R.color.black),
            drawable = view.resources.getDrawable(R.drawable.mc_a),
            answerDescription = TAP_TO_SELECT
        )
        setAnswerStateViewState(
            view,
            "B",
            view.resources.getColor(android.R.color.white),
            view.resources.getColor(android.R.color.black),
            drawable = view.resources.getDrawable(R.drawable.mc_b),
            answerDescription = TAP_TO_SELECT
        )
        setAnswerStateViewState(
            view,
            "C",
            view.resources.getColor(android.R.color.white),
            view.resources.getColor(android.R.color.black),
            drawable = view.resources.getDrawable(R.drawable.mc_c),
            answerDescription = TAP_TO_SELECT
        )
        setAnswerStateViewState(
            view,
            "D",
            view.resources.getColor(android.R.color.white),
            view.resources.getColor(android.R.color.black),
            drawable = view.resources.getDrawable(R.drawable.mc_d),
            answerDescription = TAP_TO_SELECT
        )
        setAnswerStateViewState(
            view,
            "E",
            view.resources.getColor(android.R.color.white),
            view.resources.getColor(android.R.color.black),
            drawable = view.resources.getDrawable(R.drawable.mc_e),
            answerDescription = TAP_TO_SELECT
        )
        // The answer is restored when selectedLetter is non-empty and either the model is not in
        // review mode or the study mode is testMode. restore = true only repaints: it leaves the
        // model counters and question fields alone and does not schedule a page change. For
        // example, selectedLetter "C" outside review mode repaints C as selected.
        if ((question.selectedLetter != "" && !model.isReviewMode) ||
            (question.selectedLetter != "" && model.mStudyMode == StudyModes.testMode)
        ) {
            setSelected(question.selectedLetter, view, restore = true)
        }
    }

    /**
     * Each factory returns a new listener that captures the fragment's root view, so the click can
     * repaint the rows of this view.
     */
    private fun optionATextClickListener(view: View) = View.OnClickListener {
        processAnswerClick(modifiedLetter = "A", view = view)
    }

    private fun optionBTextClickListener(view: View) = View.OnClickListener {
        processAnswerClick(modifiedLetter = "B", view = view)
    }

    private fun optionCTextClickListener(view: View) = View.OnClickListener {
        processAnswerClick(modifiedLetter = "C", view = view)
    }

    private fun optionDTextClickListener(view: View) = View.OnClickListener {
        processAnswerClick(modifiedLetter = "D", view = view)
    }

    private fun optionETextClickListener(view: View) = View.OnClickListener {
        processAnswerClick(modifiedLetter = "E", view = view)
    }


    /**
     * These are spoken suffixes appended to option contentDescriptions. Both begin with ". " so
     * that they follow the option text as a new sentence. Like all property initializers, they are
     * set when the fragment is constructed, before any view code reads them.
     */
    private val TAP_TO_SELECT = ". Tap to select this answer option."
    private val ALREADY_SELECTED = ". You have selected this option."

    /**
     * In study mode, a tap opens a confirmation popup, and nothing changes until the user
     * confirms. In test mode, the tap goes straight to setSelected. If the fragment has no
     * context, the popup branch returns without doing anything.
     */
    private fun processAnswerClick(modifiedLetter: String, view: View) {
        if (model.mStudyMode == StudyModes.studyMode) {
            val context = context ?: return
            val header = PopUpHeader(
                context,
                R.drawable.popup_app_icon,
                "Choose answer $modifiedLetter?",
                null
            )

            val button1 = PopUpButton(
                context,
                PopUpButton.ButtonStyle.TransparentRoundedEnabled,
                R.string.cancel,
                PopUpButton.DISMISS_BUTTON_ACTION
            )
            val button2 = PopUpButton(
                context,
                PopUpButton.ButtonStyle.ColoredRoundedEnabled,
                R.string.yes,
                PopUpButtonListener { pu, _ ->
                    pu?.dismissPopUp()
                    // The order on confirm is: record and paint the selection (which also
                    // schedules the delayed page move), ask the activity to reload its navigation
                    // item, then switch this view to the graded layout.
                    setSelected(modifiedLetter, view)
                    (activity as McqLsacActivity).reloadCurrentNavigationItem()
                    setAsReviewMode(view)
                }
            )

            val buttonGroup = PopUpButtonGroup(
                context,
                PopUpButtonGroup.ButtonOrientation.Horizontal,
                button1,
                button2
            )
            // Any popup the activity already holds is dismissed before the new one is stored, so
            // the activity keeps at most one popup in mPopUp.
            mActivity.mPopUp?.dismiss()
            mActivity.mPopUp = PopUpController(
                context,
                header,
                null,
                buttonGroup,
                null
            )
                .createPopUp(true)
        } else {
            setSelected(modifiedLetter, view)
        }
    }

    /* Elimination processor */

    private fun setEliminated(modifiedLetter: String, view: View?, restore: Boolean = false) {
        // setEliminated toggles or restores the eliminated state of one option in the model and
        // repaints that row. A null view only logs an error and returns, leaving the model
        // unchanged.
        if (view == null) {
            Log.e(TAG, "view null")
            return
        }
        // A letter with no answer, such as "E" on a four-option question, changes neither the
        // model nor the screen.
        if (question.answers[modifiedLetter] == null) {
            return
        }

        // restore forces the state to true, because restore is used only to repaint answers
        // already saved as eliminated. Otherwise the saved value is flipped: false becomes true on
        // the first tap and true again on the next.
        val toggleState = if (restore) {
            true
        } else {
            !(question.answers[modifiedLetter] as AnswerContainer).isEliminated
        }

        (question.answers[modifiedLetter] as AnswerContainer).isEliminated = toggleState

        // Eliminating the currently selected letter clears selectedLetter, and the repaint below
        // replaces its selected look. Un-eliminating the option later does not select it again.
        if (question.selectedLetter == modifiedLetter && toggleState && !restore) {
            question.selectedLetter = ""
        }

        // In each letter branch, the background is transparent in both states. An eliminated
        // option gets veryLightPink text and the mc_X_eliminated icon; a restored option gets
        // black text and the plain mc_X icon.
        if (modifiedLetter == "A") {
            if (toggleState) {
                view.findViewById<LinearLayout>(R.id.optionAContainer).setBackgroundColor(
                    resources.getColor(
                        android.R.color.transparent
                    )
                )
                view.findViewById<SuperchargedTextView>(R.id.optionAText).setTextColor(
                    resources.getColor(
                        R.color.veryLightPink
                    )
                )
                view.findViewById<ImageView>(R.id.optionAIndex).setImageDrawable(
                    resources.getDrawable(
                        R.drawable.mc_a_eliminated
                    )
                )
            } else {
                view.findViewById<LinearLayout>(R.id.optionAContainer).setBackgroundColor(
                    resources.getColor(
                        android.R.color.transparent
                    )
                )
                view.findViewById<SuperchargedTextView>(R.id.optionAText).setTextColor(
                    resources.getColor(
                        android.R.color.black
                    )
                )
                view.findViewById<ImageView>(R.id.optionAIndex).setImageDrawable(
                    resources.getDrawable(
                        R.drawable.mc_a
                    )
                )
            }
        }

        if (modifiedLetter == "B") {
            if (toggleState) {
                view.findViewById<LinearLayout>(R.id.optionBContainer).setBackgroundColor(
                    resources.getColor(
                        android.R.color.transparent
                    )
                )
                view.findViewById<SuperchargedTextView>(R.id.optionBText).setTextColor(
                    resources.getColor(
                        R.color.veryLightPink
                    )
                )
                view.findViewById<ImageView>(R.id.optionBIndex).setImageDrawable(
                    resources.getDrawable(
                        R.drawable.mc_b_eliminated
                    )
                )
            } else {
                view.findViewById<LinearLayout>(R.id.optionBContainer).setBackgroundColor(
                    resources.getColor(
                        android.R.color.transparent
                    )
                )
                view.findViewById<SuperchargedTextView>(R.id.optionBText).setTextColor(
                    resources.getColor(
                        android.R.color.black
                    )
                )
                view.findViewById<ImageView>(R.id.optionBIndex).setImageDrawable(
                    resources.getDrawable(
                        R.drawable.mc_b
                    )
                )
            }
        }

        if (modifiedLetter == "C") {
            if (toggleState) {
                view.findViewById<LinearLayout>(R.id.optionCContainer).setBackgroundColor(
                    resources.getColor(
                        android.R.color.transparent
                    )
                )
                view.findViewById<SuperchargedTextView>(R.id.optionCText).setTextColor(
                    resources.getColor(
                        R.color.veryLightPink
                    )
                )
                view.findViewById<ImageView>(R.id.optionCIndex).setImageDrawable(
                    resources.getDrawable(
                        R.drawable.mc_c_eliminated
                    )
                )
            } else {
                view.findViewById<LinearLayout>(R.id.optionCContainer).setBackgroundColor(
                    resources.getColor(
                        android.R.color.transparent
                    )
                )
                view.findViewById<SuperchargedTextView>(R.id.optionCText).setTextColor(
                    resources.getColor(
                        android.R.color.black
                    )
                )
                view.findViewById<ImageView>(R.id.optionCIndex).setImageDrawable(
                    resources.getDrawable(
                        R.drawable.mc_c
                    )
                )
            }
        }

        if (modifiedLetter == "D") {
            if (toggleState) {
                view.findViewById<LinearLayout>(R.id.optionDContainer).setBackgroundColor(
                    resources.getColor(
                        android.R.color.transparent
                    )
                )
                view.findViewById<SuperchargedTextView>(R.id.optionDText).setTextColor(
                    resources.getColor(
                        R.color.veryLightPink
                    )
                )
                view.findViewById<ImageView>(R.id.optionDIndex).setImageDrawable(
                    resources.getDrawable(
                        R.drawable.mc_d_eliminated
                    )
                )
            } else {
                view.findViewById<LinearLayout>(R.id.optionDContainer).setBackgroundColor(
                    resources.getColor(
                        android.R.color.transparent
                    )
                )
                view.findViewById<SuperchargedTextView>(R.id.optionDText).setTextColor(
                    resources.getColor(
                        android.R.color.black
                    )
                )
                view.findViewById<ImageView>(R.id.optionDIndex).setImageDrawable(
                    resources.getDrawable(
                        R.drawable.mc_d
                    )
                )
            }
        }

        if (modifiedLetter == "E") {
            if (toggleState) {
                view.findViewById<LinearLayout>(R.id.optionEContainer).setBackgroundColor(
                    resources.getColor(
                        android.R.color.transparent
                    )
                )
                view.findViewById<SuperchargedTextView>(R.id.optionEText).setTextColor(
                    resources.getColor(
                        R.color.veryLightPink
                    )
                )
                view.findViewById<ImageView>(R.id.optionEIndex).setImageDrawable(
                    resources.getDrawable(
                        R.drawable.mc_e_eliminated
                    )
                )
            } else {
                view.findViewById<LinearLayout>(R.id.optionEContainer).setBackgroundColor(
                    resources.getColor(
                        android.R.color.transparent
                    )
                )
                view.findViewById<SuperchargedTextView>(R.id.optionEText).setTextColor(
                    resources.getColor(
                        android.R.color.black
                    )
                )
                view.findViewById<ImageView>(R.id.optionEIndex).setImageDrawable(
                    resources.getDrawable(
                        R.drawable.mc_e
                    )
                )
            }
        }

    }

    /* Selected processor */

    private fun setSelected(selectedLetter: String, view: View?, restore: Boolean = false) {
        // setSelected paints and records the user's choice. With restore = true it only repaints
        // the saved letter. Otherwise it updates the question and the model, may show the
        // last-question popup, and schedules a move to the next page. A null view logs an error
        // and returns before anything changes.
        if (view == null) {
            Log.e(TAG, "view null")
            return
        }
        if (!restore) {
            // Only a real tap counts toward atLeastOneQuestionAnswered; restoring a saved answer
            // does not.
            model.atLeastOneQuestionAnswered = true
        }

        // Tapping the letter that is already selected deselects it only when model.isExam is true.
        // Otherwise nothing happens: no repaint, no popup and no page move.
        if (selectedLetter == question.selectedLetter && !restore) {
            if (model.isExam) {
                setSelectedOption(selectedLetter, false, view)
                question.selectedLetter = ""
            }
        } else {
            // Clears the previous selection's look first. When selectedLetter is empty, no branch
            // in setSelectedOption matches, so the call does nothing.
            setSelectedOption(question.selectedLetter, false, view)

            // Choosing an eliminated option marks it as not eliminated in the model, and
            // setSelectedOption below replaces its faded look with the selected one.
            if (question.answers[selectedLetter] != null) {
                val isCurrentlyEliminated = (question.answers[selectedLetter] as AnswerContainer).isEliminated

                if (isCurrentlyEliminated) {
                    (question.answers[selectedLetter] as AnswerContainer).isEliminated = !isCurrentlyEliminated
                }
            }

            setSelectedOption(selectedLetter, true, view)
            // Only real taps store the letter and the answerID; the graded layout later matches
            // against this submittedAnswerID. The cast requires the letter to be a key in answers.
            if (!restore) {
                question.selectedLetter = selectedLetter
                question.submittedAnswerID = (question.answers[selectedLetter] as AnswerContainer).answerID
            }

            // Checks for the last question. twoToOneMap turns the (passage, question) pair into a
            // single position that is compared with totalQuestions - 1. With 25 questions, for
            // example, the popup is considered only when the mapped value is 24 and
            // numQuestionsAnsweredInSection is not 25.
            if (!restore) {
                // check to see if last question info, and if so inform user
                val absoluteQuestion = model.twoToOneMap[Pair(outerPosition, innerPosition)]
                val relativeQuestion = model.totalQuestions - 1

                if (absoluteQuestion != null && absoluteQuestion == relativeQuestion) {
                    if (model.totalQuestions != model.numQuestionsAnsweredInSection) {

                        Log.e(TAG, "total: ${model.totalQuestions} answered: ${model.numQuestionsAnsweredInSection}")
                        // An exception while building the popup is caught and ignored, so the
                        // selection already recorded above and the delayed page move below still
                        // take effect.
                        try {
                            val context = context
                            if (context != null) {
                                val title: Int
                                val msg: Int
                                val pos: Int
                                val ori: PopUpButtonGroup.ButtonOrientation
                                // The wording depends on the exam type. A full exam on its last
                                // section offers complete_exam with vertical buttons. A full exam
                                // on an earlier section offers next_section. A single section
                                // offers submit with the last-section message. In each case the
                                // positive button calls switchSections.
                                if (model.mIsFullExam) {
                                    if (model.currentSectionIndex == model.sectionIDs.size - 1) {
                                        title = R.string.last_question
                                        msg = R.string.message_answered_last_question_last_section
                                        pos = R.string.complete_exam
                                        ori = PopUpButtonGroup.ButtonOrientation.Vertical
                                    } else {
                                        title = R.string.last_question
                                        msg = R.string.message_answered_last_question
                                        pos = R.string.next_section
                                        ori = PopUpButtonGroup.ButtonOrientation.Horizontal
                                    }
                                } else {
                                    title = R.string.last_question
                                    msg = R.string.message_answered_last_question_last_section
                                    pos = R.string.submit
                                    ori = PopUpButtonGroup.ButtonOrientation.Horizontal
                                }
                                val header = PopUpHeader(
                                    context,
                                    R.drawable.popup_caution,
                                    title, msg
                                )
                                val button1 = PopUpButton(
                                    context,
                                    PopUpButton.ButtonStyle.TransparentRoundedEnabled,
                                    R.string.dialog_button_pos,
                                    PopUpButton.DISMISS_BUTTON_ACTION
                                )
                                val button2 = PopUpButton(
                                    context,
                                    PopUpButton.ButtonStyle.ColoredRoundedEnabled,
                                    pos,
                                    PopUpButtonListener { pu, _ ->
                                        pu.dismissPopUp()
                                        (activity as McqLsacActivity).switchSections()
                                    }
                                )

                                val buttonGroup = PopUpButtonGroup(
                                    context,
                                    ori,
                                    button1,
                                    button2
                                )
                                // The same single popup slot on the activity is used here, so this
                                // popup replaces any confirmation popup still held.
                                mActivity.mPopUp?.dismiss()
                                mActivity.mPopUp = PopUpController(
                                    context,
                                    header,
                                    null,
                                    buttonGroup,
                                    null
                                )
                                    .createPopUp(true)
                            }
                        } catch (e: Exception) {

                        }
                    }
                }
            }
            // After a 250 ms delay on the io scheduler, the result is observed on the main thread,
            // where the activity is asked to move to the next page for the current study mode.
            // Because of the delay, the new selected look is on screen before the page changes.
            if (!restore) {
                val disposable = Observable.just("once").delay(250, TimeUnit.MILLISECONDS)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                disposable.subscribeBy(
                    onError = { it.printStackTrace() },
                    onComplete = { },
                    onNext = {
                        (activity as McqLsacActivity).moveToNextPage(model.mStudyMode)
                    }
                )
            }
        }
    }

    /**
     * Paints one row as selected or unselected, with black text in both states. Selected means the
     * selectedAnswerBackground color, the mc_X_selected icon and the ALREADY_SELECTED suffix.
     * Unselected means a transparent background, the plain icon and TAP_TO_SELECT. An empty or
     * unknown letter matches no branch and changes nothing.
     */
    private fun setSelectedOption(modifiedLetter: String, isSelected: Boolean, view: View) {
        if (modifiedLetter == "A") {
            val tv = view.findViewById<SuperchargedTextView>(R.id.optionAText)
            if (isSelected) {
                view.findViewById<LinearLayout>(R.id.optionAContainer).setBackgroundColor(
                    resources.getColor(
                        R.color.selectedAnswerBackground
                    )
                )
                tv.setTextColor(resources.getColor(android.R.color.black))
                view.findViewById<ImageView>(R.id.optionAIndex).setImageDrawable(
                    resources.getDrawable(
                        R.drawable.mc_a_selected
                    )
                )
                tv.contentDescription = "Answer A." + tv.text.toString() + ALREADY_SELECTED
            } else {
                view.findViewById<LinearLayout>(R.id.optionAContainer).setBackgroundColor(
                    resources.getColor(
                        android.R.color.transparent
                    )
                )
                tv.setTextColor(resources.getColor(android.R.color.black))
                view.findViewById<ImageView>(R.id.optionAIndex).setImageDrawable(resources.getDrawable(R.drawable.mc_a))
                tv.contentDescription = "Answer A." + tv.text.toString() + TAP_TO_SELECT
            }
        }

        if (modifiedLetter == "B") {
            val tv = view.findViewById<SuperchargedTextView>(R.id.optionBText)
            if (isSelected) {
                view.findViewById<LinearLayout>(R.id.optionBContainer).setBackgroundColor(
                    resources.getColor(
                        R.color.selectedAnswerBackground
                    )
                )
                tv.setTextColor(resources.getColor(android.R.color.black))
                view.findViewById<ImageView>(R.id.optionBIndex).setImageDrawable(
                    resources.getDrawable(
                        R.drawable.mc_b_selected
                    )
                )
                tv.contentDescription = "Answer B." + tv.text.toString() + ALREADY_SELECTED
            } else {
                view.findViewById<LinearLayout>(R.id.optionBContainer).setBackgroundColor(
                    resources.getColor(
                        android.R.color.transparent
                    )
                )
                tv.setTextColor(resources.getColor(android.R.color.black))
                view.findViewById<ImageView>(R.id.optionBIndex).setImageDrawable(resources.getDrawable(R.drawable.mc_b))
                tv.contentDescription = "Answer B." + tv.text.toString() + TAP_TO_SELECT
            }
        }

        if (modifiedLetter == "C") {
            val tv = view.findViewById<SuperchargedTextView>(R.id.optionCText)
            if (isSelected) {
                view.findViewById<LinearLayout>(R.id.optionCContainer).setBackgroundColor(
                    resources.getColor(
                        R.color.selectedAnswerBackground
                    )
                )
                tv.setTextColor(resources.getColor(android.R.color.black))
                view.findViewById<ImageView>(R.id.optionCIndex).setImageDrawable(
                    resources.getDrawable(
                        R.drawable.mc_c_selected
                    )
                )
                tv.contentDescription = "Answer C." + tv.text.toString() + ALREADY_SELECTED
            } else {
                view.findViewById<LinearLayout>(R.id.optionCContainer).setBackgroundColor(resources.getColor(android.R.color.transparent))
                tv.setTextColor(resources.getColor(android.R.color.black))
                view.findViewById<ImageView>(R.id.optionCIndex).setImageDrawable(resources.getDrawable(R.drawable.mc_c))
                tv.contentDescription = "Answer C." + tv.text.toString() + TAP_TO_SELECT
            }
        }

        if (modifiedLetter == "D") {
            val tv = view.findViewById<SuperchargedTextView>(R.id.optionDText)
            if (isSelected) {
                view.findViewById<LinearLayout>(R.id.optionDContainer).setBackgroundColor(
                    resources.getColor(
                        R.color.selectedAnswerBackground
                    )
                )
                tv.setTextColor(resources.getColor(android.R.color.black))
                view.findViewById<ImageView>(R.id.optionDIndex).setImageDrawable(
                    resources.getDrawable(
                        R.drawable.mc_d_selected
                    )
                )
                tv.contentDescription = "Answer D." + tv.text.toString() + ALREADY_SELECTED
            } else {
                view.findViewById<LinearLayout>(R.id.optionDContainer).setBackgroundColor(
                    resources.getColor(
                        android.R.color.transparent
                    )
                )
                tv.setTextColor(resources.getColor(android.R.color.black))
                view.findViewById<ImageView>(R.id.optionDIndex).setImageDrawable(resources.getDrawable(R.drawable.mc_d))
                tv.contentDescription = "Answer D." + tv.text.toString() + TAP_TO_SELECT
            }
        }

        if (modifiedLetter == "E") {
            val tv = view.findViewById<SuperchargedTextView>(R.id.optionEText)
            if (isSelected) {
                view.findViewById<LinearLayout>(R.id.optionEContainer).setBackgroundColor(
                    resources.getColor(
                        R.color.selectedAnswerBackground
                    )
                )
                tv.setTextColor(resources.getColor(android.R.color.black))
                view.findViewById<ImageView>(R.id.optionEIndex).setImageDrawable(
                    resources.getDrawable(
                        R.drawable.mc_e_selected
                    )
                )
                tv.contentDescription = "Answer E." + tv.text.toString() + ALREADY_SELECTED
            } else {
                view.findViewById<LinearLayout>(R.id.optionEContainer).setBackgroundColor(resources.getColor(android.R.color.transparent))
                tv.setTextColor(resources.getColor(android.R.color.black))
                view.findViewById<ImageView>(R.id.optionEIndex).setImageDrawable(resources.getDrawable(R.drawable.mc_e))
                tv.contentDescription = "Answer E." + tv.text.toString() + TAP_TO_SELECT
            }
        }
    }

    /* Highlighter Menu Toggles handler */

    fun notifyToggleSettingChanged(type: McqLsacViewModel.SettingsOptions, _view: View? = null) {
        // Uses the passed view when given, otherwise the fragment's own view. If both are null,
        // for example before onCreateView has returned or after the view is destroyed, the whole
        // call does nothing.
        val view = _view ?: this.view
        if (view != null) {

            when (type) {

                // Copies the model's enabled flag and highlighting type onto all six text views;
                // the ?. skips any view the layout does not contain.
                SettingsOptions.highlight -> {

                    view.findViewById<SuperchargedTextView>(R.id.questionText)
                        ?.highlightingEnabled = model.highlightingEnabled
                    view.findViewById<SuperchargedTextView>(R.id.optionAText)
                        ?.highlightingEnabled = model.highlightingEnabled
                    view.findViewById<SuperchargedTextView>(R.id.optionBText)
                        ?.highlightingEnabled = model.highlightingEnabled
                    view.findViewById<SuperchargedTextView>(R.id.optionCText)
                        ?.highlightingEnabled = model.highlightingEnabled
                    view.findViewById<SuperchargedTextView>(R.id.optionDText)
                        ?.highlightingEnabled = model.highlightingEnabled
                    view.findViewById<SuperchargedTextView>(R.id.optionEText)
                        ?.highlightingEnabled = model.highlightingEnabled

                    view.findViewById<SuperchargedTextView>(R.id.questionText)
                        ?.type = model.highlightingType
                    view.findViewById<SuperchargedTextView>(R.id.optionAText)?.type = model.highlightingType
                    view.findViewById<SuperchargedTextView>(R.id.optionBText)?.type = model.highlightingType
                    view.findViewById<SuperchargedTextView>(R.id.optionCText)?.type = model.highlightingType
                    view.findViewById<SuperchargedTextView>(R.id.optionDText)?.type = model.highlightingType
                    view.findViewById<SuperchargedTextView>(R.id.optionEText)?.type = model.highlightingType
                }

                // Maps the chosen size option to the matching model value. An option not listed
                // leaves the text size unchanged, but the toggle visibility below is still
                // re-evaluated.
                SettingsOptions.textSize -> {
                    when (model.textSize) {
                        TextSizeOptions.small -> setTextSize(model.textSizeSmall, view)
                        TextSizeOptions.default -> setTextSize(model.textSizeDefault, view)
                        TextSizeOptions.large -> setTextSize(model.textSizeLarge, view)
                        TextSizeOptions.XL -> setTextSize(model.textSizeXL, view)
                        else -> {
                        }
                    }

                    // changeToggleViewVisibility is re-run for each option and collapse-button
                    // pair after the new size is applied, the same as after a line-spacing change.
                    var tv = view.findViewById<SuperchargedTextView>(R.id.optionAText)
                    var tb = view.findViewById<ImageView>(R.id.collapseAButton)
                    tv.changeToggleViewVisibility(tb)

                    tv = view.findViewById<SuperchargedTextView>(R.id.optionBText)
                    tb = view.findViewById<ImageView>(R.id.collapseBButton)
                    tv.changeToggleViewVisibility(tb)

                    tv = view.findViewById<SuperchargedTextView>(R.id.optionCText)
                    tb = view.findViewById<ImageView>(R.id.collapseCButton)
                    tv.changeToggleViewVisibility(tb)

                    tv = view.findViewById<SuperchargedTextView>(R.id.optionDText)
                    tb = view.findViewById<ImageView>(R.id.collapseDButton)
                    tv.changeToggleViewVisibility(tb)

                    tv = view.findViewById<SuperchargedTextView>(R.id.optionEText)
                    tb = view.findViewById<ImageView>(R.id.collapseEButton)
                    tv.changeToggleViewVisibility(tb)

                }

                SettingsOptions.lineSpacing -> {
                    // Maps the chosen spacing option to the matching model value. An option not
                    // listed leaves spacing unchanged, and the toggle visibility is still
                    // re-evaluated below.
                    when (model.lineSpacing) {

                        LineSpacingOptions.default -> setLineSpacing(model.lineSpacingDefault, view)
                        LineSpacingOptions.medium -> setLineSpacing(model.lineSpacingMedium, view)
                        LineSpacingOptions.large -> setLineSpacing(model.lineSpacingLarge, view)

                        else -> {
                        }
                    }
                    var tv = view.findViewById<SuperchargedTextView>(R.id.optionAText)
                    var tb = view.findViewById<ImageView>(R.id.collapseAButton)
                    tv.changeToggleViewVisibility(tb)

                    tv = view.findViewById<SuperchargedTextView>(R.id.optionBText)
                    tb = view.findViewById<ImageView>(R.id.collapseBButton)
                    tv.changeToggleViewVisibility(tb)

                    tv = view.findViewById<SuperchargedTextView>(R.id.optionCText)
                    tb = view.findViewById<ImageView>(R.id.collapseCButton)
                    tv.changeToggleViewVisibility(tb)

                    tv = view.findViewById<SuperchargedTextView>(R.id.optionDText)
                    tb = view.findViewById<ImageView>(R.id.collapseDButton)
                    tv.changeToggleViewVisibility(tb)

                    tv = view.findViewById<SuperchargedTextView>(R.id.optionEText)
                    tb = view.findViewById<ImageView>(R.id.collapseEButton)
                    tv.changeToggleViewVisibility(tb)
                }

                // Applies the same study-mode rule as onCreateView: the graded layout is used only
                // when the model is in study mode and a letter has been selected, and every other
                // case rebuilds the answerable layout.
                SettingsOptions.modeChange -> {
                    if (model.mStudyMode == StudyModes.studyMode && question.selectedLetter != "") {
                        setAsReviewMode(view)
                    } else {
                        setAsTest(view)
                    }
                }

                // Dataset and page changes need no work in this fragment.
                SettingsOptions.dataset, SettingsOptions.pageChange -> {
                }
            }
        }
    }

    /* Highlighting logic */

    private fun setHighlightListeners(view: View, q: QuestionContainer) {

        // Each of the six text views gets a callback that stores its new highlight string on the
        // question or the matching answer. For an absent letter, the ?. makes the callback do
        // nothing.
        view.findViewById<SuperchargedTextView>(R.id.questionText).onHighlightsChange = questionHighlightListener(q)
        view.findViewById<SuperchargedTextView>(R.id.optionAText).onHighlightsChange = optionAHighlightListener(q)
        view.findViewById<SuperchargedTextView>(R.id.optionBText).onHighlightsChange = optionBHighlightListener(q)
        view.findViewById<SuperchargedTextView>(R.id.optionCText).onHighlightsChange = optionCHighlightListener(q)
        view.findViewById<SuperchargedTextView>(R.id.optionDText).onHighlightsChange = optionDHighlightListener(q)
        view.findViewById<SuperchargedTextView>(R.id.optionEText).onHighlightsChange = optionEHighlightListener(q)
    }

    // Each listener stores the changed highlights back into the question or its answer
    private fun questionHighlightListener(q: QuestionContainer): (String) -> Unit = {
        q.highlightJSON = it
    }

    /**
     * Looks up "A" each time the callback fires, so it writes to whatever AnswerContainer is
     * stored under that key at that moment.
     */
    private fun optionAHighlightListener(q: QuestionContainer): (String) -> Unit = {
        (q.answers["A"] as AnswerContainer?)?.highlightJSON = it
    }

    private fun optionBHighlightListener(q: QuestionContainer): (String) -> Unit = {
        (q.answers["B"] as AnswerContainer?)?.highlightJSON = it
    }

    private fun optionCHighlightListener(q: QuestionContainer): (String) -> Unit = {
        (q.answers["C"] as AnswerContainer?)?.highlightJSON = it
    }

    private fun optionDHighlightListener(q: QuestionContainer): (String) -> Unit = {
        (q.answers["D"] as AnswerContainer?)?.highlightJSON = it
    }

    private fun optionEHighlightListener(q: QuestionContainer): (String) -> Unit = {
        (q.answers["E"] as AnswerContainer?)?.highlightJSON = it
    }

    /* Settings Option processors */

    private fun setLineSpacing(_lineSpacing: Float, view: View?) {
        // setLineSpacing takes an extra amount to add and a multiplier. The model value is used as
        // the extra amount and the multiplier stays 1, so a value of 4f adds 4 pixels between
        // lines without scaling them.
        view?.findViewById<SuperchargedTextView>(R.id.questionText)?.setLineSpacing(_lineSpacing, 1f)
        view?.findViewById<SuperchargedTextView>(R.id.optionAText)?.setLineSpacing(_lineSpacing, 1f)
        view?.findViewById<SuperchargedTextView>(R.id.optionBText)?.setLineSpacing(_lineSpacing, 1f)
        view?.findViewById<SuperchargedTextView>(R.id.optionCText)?.setLineSpacing(_lineSpacing, 1f)
        view?.findViewById<SuperchargedTextView>(R.id.optionDText)?.setLineSpacing(_lineSpacing, 1f)
        view?.findViewById<SuperchargedTextView>(R.id.optionEText)?.setLineSpacing(_lineSpacing, 1f)
    }

    private fun setTextSize(_textSize: Float, view: View?) {
        // The same model size is applied to the question and all five options; a null view or a
        // missing text view is skipped through ?.
        view?.findViewById<SuperchargedTextView>(R.id.questionText)?.setTextSize(_textSize)
        view?.findViewById<SuperchargedTextView>(R.id.optionAText)?.setTextSize(_textSize)
        view?.findViewById<SuperchargedTextView>(R.id.optionBText)?.setTextSize(_textSize)
        view?.findViewById<SuperchargedTextView>(R.id.optionCText)?.setTextSize(_textSize)
        view?.findViewById<SuperchargedTextView>(R.id.optionDText)?.setTextSize(_textSize)
        view?.findViewById<SuperchargedTextView>(R.id.optionEText)?.setTextSize(_textSize)
    }
}
