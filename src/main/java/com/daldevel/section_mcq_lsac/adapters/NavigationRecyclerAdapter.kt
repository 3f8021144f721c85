/*
 * Drives a strip of numbered circles, one per question in the current section, that lets the user
 * jump to a question and shows whether each is answered, flagged, current, or, in review or study
 * mode, right or wrong. Each bound row finds its question through model.oneToTwoMap, which maps a
 * position to a pair of passage index and question index into currentSectionArray. The row paints
 * itself from that question, then installs callbacks on the question so that later answer or flag
 * changes repaint the row and adjust model.numQuestionsAnsweredInSection. The selected row is
 * tracked in selectedPos. notifyCountChanged reloads the count and, after the next layout, scrolls
 * to the selection and hooks model.positionInViewChanged so that later position changes scroll the
 * strip.
 */
package com.daldevel.section_mcq_lsac.adapters

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.GradientDrawable
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView

import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView

import com.daldevel.R
import com.daldevel.section_mcq_lsac.helper.McqLsacViewModel
import com.daldevel.section_mcq_lsac.helper.McqLsacViewModel.PassageContainer
import com.daldevel.section_mcq_lsac.helper.McqLsacViewModel.QuestionContainer

class NavigationRecyclerAdapter(val context: Context, val model: McqLsacViewModel, val recyclerNavigationContainer: RecyclerView,  private val onItemClick: (Int) -> Unit)
    : RecyclerView.Adapter<NavigationRecyclerAdapter.ItemViewHolder>() {

    private val inflater: LayoutInflater = LayoutInflater.from(context)
    /**
     * Adapter position of the current question. setQuestionFlagged compares each row against it to
     * choose the current-question marker.
     */
    var selectedPos: Int = 0
        set(value) {
            field = value
            Log.e(TAG, "selectedPos: " + value)
        }
    /**
     * Read from model.totalQuestions once at construction. It is refreshed only by
     * notifyCountChanged, so a new total does not show until that call.
     */
    var count: Int = model.totalQuestions
    val TAG: String = this::class.java.simpleName


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NavigationRecyclerAdapter.ItemViewHolder {
        val view: View = inflater.inflate(R.layout.mcq_bottom_recycler_item, parent, false)
        return ItemViewHolder(view)
    }

    override fun getItemCount(): Int {
        return count
    }

    override fun onBindViewHolder(holder: NavigationRecyclerAdapter.ItemViewHolder, position: Int) {
        // Labels are 1-based: position 0 shows "1".
        holder.index.text = "" + (position + 1)
        holder.index.contentDescription = "Jump to question ${position + 1}"

        // Four-digit labels get smaller text: position 999 shows "1000" at 9sp, while position 998
        // shows "999" at 11sp. Both branches set a size because holders are recycled.
        if ((position + 1) > 999) {
            holder.index.setTextSize(TypedValue.COMPLEX_UNIT_SP, 9.0f)
        } else {
            holder.index.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11.0f)
        }


        holder.itemView.setOnClickListener {
            // Reads adapterPosition when the click happens, so both calls get the row's position
            // at that moment. onItemClick runs before the selection moves.
            onItemClick(holder.adapterPosition)
            setItemSelected(holder.adapterPosition)
        }

        // With no map entry, only the label, the text size and the click listener are set for this
        // row.
        val thisPositionOneToTwo = model.oneToTwoMap.get(position)

        if (thisPositionOneToTwo != null) {
            // Shows a separator before the first question of every passage except the first: (2,0)
            // shows it, while (0,0) and (2,1) do not.
            if (thisPositionOneToTwo.second == 0 && thisPositionOneToTwo.first != 0) {
                holder.separator.visibility = View.VISIBLE
            } else {
                holder.separator.visibility = View.GONE
            }

            // Assumes section entries are PassageContainers holding QuestionContainers; any other
            // type throws ClassCastException.
            val question = (model.currentSectionArray[thisPositionOneToTwo.first] as PassageContainer).questions[thisPositionOneToTwo.second] as QuestionContainer

            // An empty selectedLetter means the question is unanswered.
            setCircleAnswered(holder, question.selectedLetter != "")

            // Each bind replaces the callback, so only the most recently bound holder is updated,
            // and only while it still shows this position.
            // The answered count moves only when the answer goes from empty to set or back.
            // Switching one letter to another leaves it unchanged.
            question.onSelectedLetterChanged = {newValue, oldValue ->
                if (holder.adapterPosition == position) {
                    setCircleAnswered(holder, newValue != "")
                }

                if (newValue != "" && oldValue == "") {
                    model.numQuestionsAnsweredInSection++
                } else if (newValue == "" && oldValue != ""){
                    model.numQuestionsAnsweredInSection--
                }
            }

            // Runs on every bind, even for unflagged questions, because the same method also draws
            // the current-question marker.
            setQuestionFlagged(holder, question, position)
            // Uses the same guard as the answer callback, so a recycled holder that now shows
            // another position is left alone.
            question.onFlagChanged = {
                if (holder.adapterPosition == position) {
                    setQuestionFlagged(holder, question, position)
                }
            }

            // Runs after setCircleAnswered and paints over it. Review mode styles every question,
            // while study mode styles only answered ones.
            if (model.isReviewMode || (model.mStudyMode == McqLsacViewModel.StudyModes.studyMode && question.selectedLetter != "")) {
                setReviewMode(holder, question)
            }

        }
    }

    /**
     * Judges correctness from submittedAnswerID, not selectedLetter: the user's answer is the last
     * answers entry whose answerID matches it. A match with the correct answer gives a
     * green-tinted solid ring. A mismatch gives a brick-tinted solid ring; both use white text. No
     * submitted answer gives a hollow ring with a brick stroke. If correctAnswerLetter has no
     * entry in answers, nothing changes.
     */
    private fun setReviewMode(
        holder: ItemViewHolder,
        question: QuestionContainer
    ){

        val correctAns = question.answers[question.correctAnswerLetter]
        var userAns = question.answers.entries.lastOrNull {it.value.answerID == question.submittedAnswerID}?.value

        if (correctAns != null){
            if (userAns != null){
                if (userAns!!.answerID == correctAns.answerID){
                    //correct

                    holder.indexBG.setImageDrawable(holder.itemView.resources.getDrawable(R.drawable.mcqrecycler_ring_solid))
                    val indexDrawable = holder.indexBG.drawable
                    val greenBG = holder.itemView.resources.getColor(R.color.correctAnswerGreenBG)
                    // MULTIPLY tints the solid ring with the color.
                    indexDrawable.setColorFilter(PorterDuffColorFilter(greenBG, PorterDuff.Mode.MULTIPLY))
                    holder.index.setTextColor(holder.itemView.resources.getColor(android.R.color.white))


                }
                else{
                    //incorrect
                    holder.indexBG.setImageDrawable(holder.itemView.resources.getDrawable(R.drawable.mcqrecycler_ring_solid))
                    val indexDrawable = holder.indexBG.drawable
                    val brickBG = holder.itemView.resources.getColor(R.color.incorrectAnswerBrickBG)
                    indexDrawable.setColorFilter(PorterDuffColorFilter(brickBG, PorterDuff.Mode.MULTIPLY))
                    holder.index.setTextColor(holder.itemView.resources.getColor(android.R.color.white))

                }
            }else{
                //not answered
                holder.indexBG.setImageDrawable(holder.itemView.resources.getDrawable(R.drawable.mcqrecycler_ring))
                // The cast to GradientDrawable is needed for setStroke, whose width of 3 is in
                // pixels.
                val indexDrawable = holder.indexBG.drawable as GradientDrawable
                indexDrawable.setStroke(3, holder.itemView.resources.getColor(R.color.incorrectAnswerBrickBG))
            }
        }
    }

    /**
     * Handles four cases. Flagged and current shows nav_flag_current_q, and flagged only shows
     * nav_flag. Current only shows nav_current_q, and neither hides the marker as INVISIBLE, which
     * keeps its layout space.
     */
    private fun setQuestionFlagged(holder: ItemViewHolder, question: QuestionContainer, position: Int) {
        if (question.flagged){
            holder.marker.visibility = View.VISIBLE
            if (selectedPos == position){
                holder.marker.setImageDrawable(context.resources.getDrawable(R.drawable.nav_flag_current_q))
            }else{
                holder.marker.setImageDrawable(context.resources.getDrawable(R.drawable.nav_flag))
            }
        }else{
            if (selectedPos == position){
                holder.marker.setImageDrawable(context.resources.getDrawable(R.drawable.nav_current_q))
                holder.marker.visibility = View.VISIBLE
            }else{
                holder.marker.visibility = View.INVISIBLE
            }
        }
    }

    /**
     * Answered gives a solid ring with answered_text_color. Unanswered gives a hollow ring with a
     * light stroke and black text.
     */
    private fun setCircleAnswered(holder: ItemViewHolder, isSelected: Boolean) {
        if (isSelected){
            holder.indexBG.setImageDrawable(holder.itemView.resources.getDrawable(R.drawable.mcqrecycler_ring_solid))
            holder.index.setTextColor(holder.itemView.resources.getColor(R.color.answered_text_color))

        }else{
            holder.indexBG.setImageDrawable(holder.itemView.resources.getDrawable(R.drawable.mcqrecycler_ring))
            holder.index.setTextColor(holder.itemView.resources.getColor(android.R.color.black))
            val indexDrawable = holder.indexBG.drawable as GradientDrawable
            indexDrawable.setStroke(3, holder.itemView.resources.getColor(R.color.veryLightPink))
        }
    }

    /**
     * Rebinds every row with the new count, then queues the scroll for after layout.
     */
    fun notifyCountChanged(){
        count = model.totalQuestions
        notifyDataSetChanged()
        setNavigationListener()
    }

    private fun setNavigationListener() {
        val recycler = recyclerNavigationContainer
        // The listener removes itself on its first call, so each notifyCountChanged adds one pass
        // and listeners do not pile up.
        recycler.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {

                Log.e(TAG, ".............laid out views")
                // make sure not to leak
                recycler.viewTreeObserver.removeOnGlobalLayoutListener(this)
                try {
                    // Targets above position 100 jump directly, and 100 and below animate: 150
                    // jumps, while 40 scrolls smoothly. Scroll exceptions are swallowed.
                    if (selectedPos>100) {
                        recycler.scrollToPosition(selectedPos)
                    }else{
                        recycler.smoothScrollToPosition(selectedPos)
                    }
                }catch (ex: Exception){}            // scroll whenever the position in view changes
                // Replaces any earlier callback. It is set only after the first layout pass, so
                // position changes before then do not scroll. Null positions are ignored.
                model.positionInViewChanged = {
                    it?.let {

                        try {
                            if (it > 100){
                                recycler.scrollToPosition(it)
                            } else{
                                recycler.smoothScrollToPosition(it)
                            }
                        }catch (ex: Exception) {

                        }
                    }
                }
            }
        })
    }

    /**
     * Rebinds the old row first, then the new one, so the marker moves from one row to the other.
     * Reselecting the same position rebinds that row twice.
     */
    fun setItemSelected(position: Int){
        notifyItemChanged(selectedPos)
        selectedPos = position
        notifyItemChanged(selectedPos)
    }

    fun reloadSelectedPosition(){
        notifyItemChanged(selectedPos)
    }

    /**
     * Finds the four child views once per inflated row.
     */
    class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val index: AppCompatTextView = itemView.findViewById(R.id.index)
        val marker: ImageView = itemView.findViewById(R.id.marker)
        val indexBG: ImageView = itemView.findViewById(R.id.indexBG)
        val separator: View = itemView.findViewById(R.id.separator)
    }


}
