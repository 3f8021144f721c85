/*
 * Forwards a click on whatever view it is attached to, looking up optionEContainer under rootView
 * on each click and running that layout's click handling.
 */
package com.daldevel.section_mcq_lsac.fragments

import android.view.View
import android.widget.LinearLayout
import com.daldevel.R

internal class OptionEClickListener(
    private val rootView: View
) : View.OnClickListener {
    override fun onClick(v: View?) {
        rootView.findViewById<LinearLayout>(R.id.optionEContainer).performClick()
    }
}
