/*
 * Shows one group of questions: an optional reading passage above a pager of question pages
 * supplied by QuestionPagerAdapter. onCreate reads outerPosition from the arguments and takes the
 * activity-scoped McqLsacViewModel. onCreateView then uses
 * model.currentSectionArray[outerPosition] either to render the passage or to collapse the header
 * views. Display settings flow from the model into the passage view and are also forwarded to the
 * adapter through notifyToggleSettingChanged. Page selections are reported back to the activity
 * through model.positionInView and notifyNavigation, gated by model.onNavigationClickMove.
 */
package com.daldevel.section_mcq_lsac.fragments

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView

import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import androidx.viewpager.widget.ViewPager

import com.daldevel.R
import com.daldevel.section_mcq_lsac.activities.McqLsacActivity
import com.daldevel.section_mcq_lsac.adapters.QuestionPagerAdapter
import com.daldevel.section_mcq_lsac.custom_views.NoSwipeViewPager
import com.daldevel.section_mcq_lsac.custom_views.SuperchargedTextView
import com.daldevel.section_mcq_lsac.helper.McqLsacViewModel

class QuestionGroupFragment: Fragment() {

    lateinit var model: McqLsacViewModel

    /**
     * Index of this group within the current section; it stays 0 when no arguments are supplied
     * and must be set before onCreateView, which keys both the adapter and the passage lookup on
     * it.
     */
    var outerPosition: Int = 0

    /**
     * Assigned in onCreateView; notifyToggleSettingChanged dereferences it unguarded, so that
     * method must only run after the view has been created.
     */
    lateinit var questionPagerAdapter: QuestionPagerAdapter

    lateinit var viewPager: ViewPager

    private val TAG = this::class.java.simpleName

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoping the model to the activity lets every group fragment and the activity read and
        // write the same navigation and settings state.
        model = ViewModelProviders.of(activity!!).get(McqLsacViewModel::class.java)

        if(arguments != null) {
            // Bundle.getInt returns 0 when the key is absent, so a bundle without "outerPosition"
            // behaves like the first group.
            outerPosition = arguments!!.getInt("outerPosition")
        } else {
            Log.e(TAG, "null")
        }

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_question_group, container, false)
        questionPagerAdapter =
            QuestionPagerAdapter(
                childFragmentManager,
                outerPosition,
                model
            )

        viewPager = view.findViewById(R.id.questionContainerViewPager)
        view.findViewById<NoSwipeViewPager>(R.id.questionContainerViewPager).apply {
            adapter = questionPagerAdapter
            // Keeps three pages on each side of the current one alive, so nearby question pages
            // are not destroyed while paging.
            offscreenPageLimit = 3
        }

        val passageContainer = model.currentSectionArray[outerPosition]
        if(passageContainer.exists) {
            // passageText must be non-null whenever exists is true, otherwise the !! throws. If no
            // "</span>" is present, indexOf gives -1 and the substring starts at index 6.
            val passageText = passageContainer.passageText!!
            // skip past the first closing span tag
            val init = passageText.indexOf("</span>") + 7
            // Inserts a "<br>" between consecutive 'bline' spans, turns each nested span close
            // into "<br />", and widens the "&nbsp;." line-number prefix into six non-breaking
            // spaces.
            passageText.substring(init).replace("</span>\n<span class='bline'>", "</span><br>\n<span class='bline'>")
                .replace("</span></span>", "<br />").replace("<span class='linenum'>&nbsp;.", "<span class='linenum'>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;")
                .also {
                    view.findViewById<SuperchargedTextView>(R.id.passageText).setInitialText(it)
                }
            // Restores highlights previously saved on the passage container, so they survive the
            // fragment being recreated while the model lives.
            view.findViewById<SuperchargedTextView>(R.id.passageText).setInitialHighlights(
                model.currentSectionArray[outerPosition].highlightJSON
            )
            view.findViewById<SuperchargedTextView>(R.id.passageText).ownMinLines = 0
            // Writes every highlight change back into the shared container; the call above reads
            // that same value on the next creation.
            view.findViewById<SuperchargedTextView>(R.id.passageText).onHighlightsChange = {
                passageContainer.highlightJSON = it
                Log.e(TAG, "Saving passage highlights ${passageContainer.highlightJSON}")
            }
            view.findViewById<SuperchargedTextView>(R.id.passageText).setToggleController(
                view.findViewById<CardView>(
                    R.id.showHidePassageCard
                )
            )
        } else {
            //hide passage view from layout
            Log.e(TAG, "Hiding passage")
            view.findViewById<SuperchargedTextView>(R.id.passageText).visibility = View.GONE
            view.findViewById<CardView>(R.id.showHidePassageCard).visibility = View.GONE
            view.findViewById<LinearLayout>(R.id.headerLL).visibility = View.GONE
            view.findViewById<ScrollView>(R.id.headerSV).visibility = View.GONE
            // Without a passage the pager takes weight 2f to fill the freed space; a
            // ClassCastException, raised when the params are not LinearLayout ones, is silently
            // ignored.
            try {
                val layoutParams = view.findViewById<NoSwipeViewPager>(R.id.questionContainerViewPager).layoutParams
                (layoutParams as LinearLayout.LayoutParams).weight = 2f
            } catch (_:Exception) {}
        }

        view.findViewById<NoSwipeViewPager>(R.id.questionContainerViewPager).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(p0: Int) {
            }

            override fun onPageScrolled(p0: Int, p1: Float, p2: Int) {
            }

            // Only the group the activity currently shows reports selections. When
            // onNavigationClickMove is false, selections are ignored until the pager reaches
            // positionInView.second, which re-enables reporting. Example: positionInView = (2, 4)
            // and the flag is false; selecting page 4 sets the flag, and later user swipes then
            // store (2, current) and call notifyNavigation.
            override fun onPageSelected(position: Int) {
                if(outerPosition == (activity as McqLsacActivity).getOuterPosition()) {
                    if(model.onNavigationClickMove) {
                        try {
                            model.positionInView = Pair(
                                (activity as McqLsacActivity).getOuterPosition(),
                                view.findViewById<NoSwipeViewPager>(R.id.questionContainerViewPager).currentItem
                            )
                            (activity as McqLsacActivity).notifyNavigation()
                        } catch (e:Exception) {
                            e.printStackTrace()
                        }
                    } else {
                        if(position == model.positionInView.second) model.onNavigationClickMove = true
                    }
                }
            }

        })

        // Order matters: the Reading override below runs after the user's text size so it wins,
        // and line spacing is applied last.
        notifyToggleSettingChanged(McqLsacViewModel.SettingsOptions.highlight, view)
        notifyToggleSettingChanged(McqLsacViewModel.SettingsOptions.textSize, view)
        // apply small text size for Reading sections
        try {
            // Looks up the section name paired with this passage's sectionID; comparing with true
            // treats a missing entry or name as not Reading.
            if (model.sectionIDs.find { it.first == passageContainer.sectionID }?.second?.contains("Reading") == true) {
                setTextSize(model.textSizeSmall, view)
            }
        } catch(_:Exception) {}
        notifyToggleSettingChanged(McqLsacViewModel.SettingsOptions.lineSpacing, view)
        return view
    }

    /**
     * During onCreateView the fragment's own view is still null, so the freshly inflated view is
     * passed in; later calls fall back to the attached view. Every branch ends by forwarding the
     * type to the adapter, so the question pages react to the same setting.
     */
    fun notifyToggleSettingChanged(type: McqLsacViewModel.SettingsOptions, targetView: View? = null) {
        val view = targetView?: view
        when(type) {
            McqLsacViewModel.SettingsOptions.highlight -> {
                view?.findViewById<SuperchargedTextView?>(R.id.passageText)?.highlightingEnabled = model.highlightingEnabled
                view?.findViewById<SuperchargedTextView?>(R.id.passageText)?.type = model.highlightingType
            }
            McqLsacViewModel.SettingsOptions.textSize -> {
                // Values not listed leave the current passage size unchanged.
                when(model.textSize) {
                    McqLsacViewModel.TextSizeOptions.small -> setTextSize(model.textSizeSmall, view)
                    McqLsacViewModel.TextSizeOptions.default -> setTextSize(model.textSizeDefault, view)
                    McqLsacViewModel.TextSizeOptions.large -> setTextSize(model.textSizeLarge, view)
                    McqLsacViewModel.TextSizeOptions.XL -> setTextSize(model.textSizeXL, view)
                    else -> {
                    }
                }
            }
            McqLsacViewModel.SettingsOptions.lineSpacing -> {
                when(model.lineSpacing) {
                    McqLsacViewModel.LineSpacingOptions.default -> setLineSpacing(model.lineSpacingDefault, view)
                    McqLsacViewModel.LineSpacingOptions.medium -> setLineSpacing(model.lineSpacingMedium, view)
                    McqLsacViewModel.LineSpacingOptions.large -> setLineSpacing(model.lineSpacingLarge, view)
                    else -> {

                    }
                }
            }
            // Only the adapter is refreshed here; the passage is not re-rendered.
            McqLsacViewModel.SettingsOptions.dataset -> {
                questionPagerAdapter.notifyDataSetChanged()
            }
            // Jumps to the stored inner index; onPageSelected then sees that index and turns
            // onNavigationClickMove back on.
            McqLsacViewModel.SettingsOptions.pageChange -> {
                try {
                    viewPager.currentItem = model.positionInView.second
                } catch (_:Exception) {}
            }
            else -> {
            }
        }

        questionPagerAdapter.notifyToggleSettingChanged(type)
    }

    private fun setLineSpacing(lineSpacing: Float, view: View?) {
        view?.findViewById<SuperchargedTextView?>(R.id.passageText)?.setLineSpacing(lineSpacing, 1f)
    }

    private fun setTextSize(textSize: Float, view: View?) {
        view?. findViewById<SuperchargedTextView?>(R.id.passageText)?.setTextSize(textSize)
    }

    /**
     * Moves the pager back to its first page and returns the resulting current item, with 0 as the
     * fallback if reading it throws.
     */
    fun getInnerPosition(): Int {
        viewPager.currentItem = 0 // scroll to first
        return try {
            viewPager.currentItem
        } catch (fe: Exception) {
            0
        }
    }

}
