/*
 * Pages through the current section, one QuestionGroupFragment per entry in
 * model.currentSectionArray. instantiateItem stores the page index in the fragment's arguments as
 * "outerPosition" and records the fragment in registeredFragments. destroyItem removes that
 * record, so settings changes and inner-position lookups reach only live pages. The page count
 * changes only through notifyDataSetChanged, which reloads it from the model, makes every page be
 * rebuilt, then tells the registered fragments.
 */
package com.daldevel.section_mcq_lsac.adapters

import android.os.Bundle
import android.util.SparseArray
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import com.daldevel.section_mcq_lsac.fragments.QuestionGroupFragment
import com.daldevel.section_mcq_lsac.helper.McqLsacViewModel

/**
 * A null FragmentManager throws NullPointerException here.
 */
class QuestionGroupPagerAdapter(fm: FragmentManager?, val model: McqLsacViewModel): FragmentPagerAdapter(fm!!) {
    /**
     * Starts at 0, so the pager is empty until notifyDataSetChanged runs.
     */
    private var count = 0
    private val registeredFragments : SparseArray<QuestionGroupFragment> = SparseArray()
    private val TAG = this::class.java.simpleName


    override fun getItem(position: Int): Fragment {
        return QuestionGroupFragment()
    }

    override fun getCount(): Int {
        return count
    }


    /**
     * super may return an existing fragment, so an existing bundle is reused and the position is
     * rewritten on every call.
     */
    override fun instantiateItem(container: ViewGroup, outerPosition: Int) : Any{
        val fragmentPage = super.instantiateItem(container, outerPosition) as QuestionGroupFragment
        if (fragmentPage.arguments == null){
            fragmentPage.arguments=Bundle()
        }

        // pass the page position to the fragment
        fragmentPage.arguments!!.putInt("outerPosition", outerPosition)
        registeredFragments.put(outerPosition, fragmentPage)
        return fragmentPage

    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        registeredFragments.remove(position)
        super.destroyItem(container, position, `object`)
    }

    override fun getItemPosition(`object`: Any): Int {
        // Marks every page as stale on notifyDataSetChanged, so all pages are destroyed and
        // created again.
        return POSITION_NONE
    }

    fun notifyToggleSettingChanged(type: McqLsacViewModel.SettingsOptions){
        // pageChange goes only to the fragment at positionInView.first; every other type goes to
        // all registered fragments.
        if (type == McqLsacViewModel.SettingsOptions.pageChange){
            try {
                registeredFragments[model.positionInView.first].notifyToggleSettingChanged(type)
            }catch (ex: Exception){
                // the fragment for this position may not exist yet
            }
        }else {
            for (i in 0 until registeredFragments.size()) {
                registeredFragments[registeredFragments.keyAt(i)].notifyToggleSettingChanged(type)

            }
        }
    }

    override fun notifyDataSetChanged() {
        count = model.currentSectionArray.size
        super.notifyDataSetChanged()

        notifyToggleSettingChanged(McqLsacViewModel.SettingsOptions.dataset)
    }

    fun retrieveInnerPosition(position: Int): Int{
        // Throws if no fragment is registered at this position.
        return registeredFragments[position].getInnerPosition()
    }

    fun setSolutionHighlightOnPassage(readingID: Int?, solutionInfo: String?){
    }

}
