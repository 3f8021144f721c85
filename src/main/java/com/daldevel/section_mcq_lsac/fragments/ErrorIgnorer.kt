package com.daldevel.section_mcq_lsac.fragments

/**
 * Holds no state, so one shared instance serves every caller.
 */
internal object ErrorIgnorer : Function1<Throwable, Unit> {
    // Errors are deliberately ignored.
    override fun invoke(t: Throwable) {}
}
