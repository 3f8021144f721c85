/*
 * Records the highlight JSON it receives on the answer under key "A", replacing any earlier value;
 * nothing is stored if that key has no answer.
 */
package com.daldevel.section_mcq_lsac.fragments

import com.daldevel.section_mcq_lsac.helper.McqLsacViewModel

internal class AnswerAHighlightListener(
    private val question: McqLsacViewModel.QuestionContainer
) : Function1<String, Unit> {
    override fun invoke(highlightJSON: String) {
        question.answers["A"]?.highlightJSON = highlightJSON
    }
}
