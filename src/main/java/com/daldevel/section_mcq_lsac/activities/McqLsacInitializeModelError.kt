package com.daldevel.section_mcq_lsac.activities

internal object McqLsacInitializeModelError: (Throwable) -> Unit {
    /**
     * Nothing is logged or rethrown.
     */
    override fun invoke(throwable: Throwable) {
        // Errors while initializing the model are ignored.
    }
}
