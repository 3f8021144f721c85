/*
 * Records the highlight JSON it receives on the answer under key "B", replacing any earlier value;
 * nothing is stored if that key has no answer.
 */
package com.daldevel.section_mcq_lsac.fragments

import com.daldevel.section_mcq_lsac.helper.McqLsacViewModel

internal class AnswerBHighlightListener(
    private val question: McqLsacViewModel.QuestionContainer
) : Function1<String, Unit> {
    override fun invoke(highlightJSON: String) {
        question.answers["B"]?.highlightJSON = highlightJSON
    }
}
