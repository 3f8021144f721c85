/*
 * Records the highlight JSON it receives directly on the question container, replacing any earlier
 * value, so the question text's highlights are kept apart from each answer's.
 */
package com.daldevel.section_mcq_lsac.fragments

import com.daldevel.section_mcq_lsac.helper.McqLsacViewModel

internal class QuestionHighlightListener(
    private val question: McqLsacViewModel.QuestionContainer
) : Function1<String, Unit> {
    override fun invoke(highlightJSON: String) {
        question.highlightJSON = highlightJSON
    }
}
