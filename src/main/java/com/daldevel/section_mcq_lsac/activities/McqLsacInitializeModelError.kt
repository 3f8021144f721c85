package com.daldevel.section_mcq_lsac.activities

import android.app.Activity
import android.widget.Toast
import com.daldevel.R

internal class McqLsacInitializeModelError(
        private val activity: Activity
): (Throwable) -> Unit {
    /**
     * The questions could not be loaded: the error is printed, the user is told, and the screen
     * closes instead of staying without content.
     */
    override fun invoke(throwable: Throwable) {
        throwable.printStackTrace()
        Toast.makeText(activity, R.string.failure_text, Toast.LENGTH_LONG).show()
        activity.finish()
    }
}
