/*
 * Supplies one QuestionFragment page per question of the passage at outerPosition in the view
 * model's current section. The page count comes from that passage's question list. instantiateItem
 * stamps both positions into each fragment's arguments and keeps live fragments in a sparse array
 * until destroyItem drops them. Setting changes either rebuild every page or are pushed to the
 * fragments currently alive.
 */
package com.daldevel.section_mcq_lsac.adapters

import android.os.Bundle
import android.util.SparseArray
import android.view.ViewGroup
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.daldevel.section_mcq_lsac.fragments.QuestionFragment
import com.daldevel.section_mcq_lsac.helper.McqLsacViewModel

class QuestionPagerAdapter(fm : FragmentManager?, val outerPosition: Int, val model : McqLsacViewModel) : FragmentPagerAdapter(fm!!) {

    private var count : Int = 0
    /**
     * Keyed by inner position. It holds only pages between instantiateItem and destroyItem, so
     * forwarded setting changes reach just the loaded pages.
     */
    private val registeredFragments = SparseArray<QuestionFragment>()
    private val TAG = javaClass.simpleName

    override fun getItem(position: Int): QuestionFragment {
        return QuestionFragment()
    }

    override fun getCount(): Int {
        // If the entry is not a PassageContainer or the index is out of range, the exception is
        // swallowed and the last known count, initially zero, is returned.
        try {
            val passageContainer = model.currentSectionArray[outerPosition] as McqLsacViewModel.PassageContainer
            val currentSize = passageContainer.questions.size
            if (currentSize != count) {
                this.notifyDataSetChanged()
                count = currentSize
            }
        }
        catch (e : Exception){ }
        return count
    }

    override fun instantiateItem(container: ViewGroup, innerPosition: Int): Any {
        // The superclass may return a fragment the FragmentManager already holds, so existing
        // arguments are kept and only the two positions are overwritten.
        val fragment = super.instantiateItem(container, innerPosition) as QuestionFragment
        if (fragment.arguments == null)
            fragment.arguments = Bundle()
        fragment.arguments!!.putInt("innerPosition", innerPosition)
        fragment.arguments!!.putInt("outerPosition", outerPosition)
        registeredFragments.put(innerPosition, fragment)
        return fragment
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        registeredFragments.remove(position)
        super.destroyItem(container, position, obj)
    }

    fun notifyToggleSettingChanged(type : McqLsacViewModel.SettingsOptions){
        if (type == McqLsacViewModel.SettingsOptions.dataset) {
            this.notifyDataSetChanged()
        }
        else {
            for (i in 0 until registeredFragments.size()) {
                val item = registeredFragments[registeredFragments.keyAt(i)]
                item.notifyToggleSettingChanged(type)
            }
        }
    }

    override fun notifyDataSetChanged() {

        try {
            count = (model.currentSectionArray[outerPosition] as McqLsacViewModel.PassageContainer).questions.size
        }
        catch (e : Exception){ }
        super.notifyDataSetChanged()
    }

    /**
     * Reporting every page as gone makes notifyDataSetChanged recreate all pages rather than reuse
     * stale ones.
     */
    override fun getItemPosition(obj: Any) = POSITION_NONE
}
