/*
 * Runs a multiple-choice session in practice, exam or review form: it reads launch extras into a
 * McqLsacViewModel, loads question data off the main thread, then fills a non-swipeable ViewPager
 * of question groups and a horizontal RecyclerView navigator. Each question has two addresses: a
 * flat navigator index and a (page, inner position) pair, and the model's oneToTwoMap and
 * twoToOneMap translate between them. model.positionInView is the shared state that the pager,
 * navigator and secondary toolbar all follow. Outside review, a one-second timer adds to the
 * current question's time and the session total, which drives the timer text, the five-minute and
 * time-up popups, and section switching. On finish the activity reports starred changes or a
 * submitted result to its caller.
 */
package com.daldevel.section_mcq_lsac.activities

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout

import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager

import com.like.LikeButton
import com.like.OnLikeListener
import com.daldevel.BaseActivity
import com.daldevel.MessageBoardActivity
import com.daldevel.R
import com.daldevel.VideoPlayerActivity
import com.daldevel.VideoViewActivity
import com.daldevel.section_mcq_lsac.adapters.NavigationRecyclerAdapter
import com.daldevel.section_mcq_lsac.adapters.QuestionGroupPagerAdapter
import com.daldevel.section_mcq_lsac.custom_views.CooldownTimer
import com.daldevel.section_mcq_lsac.custom_views.MultiColorProgressCustomView
import com.daldevel.section_mcq_lsac.custom_views.NoSwipeViewPager
import com.daldevel.section_mcq_lsac.custom_views.ToolbarOptionsDialogue
import com.daldevel.section_mcq_lsac.helper.McqLsacViewModel
import com.daldevel.util.APILogManager
import com.daldevel.util.CommonUtils
import com.daldevel.util.DailyDrillsManager
import com.daldevel.util.MessageBoardManager
import com.daldevel.util.Utility
import com.daldevel.util.database.DiagReviewActivityDbUtil
import com.daldevel.view.popup.PopUpController
import com.daldevel.view.popup.PopUpDialog
import com.daldevel.view.popup.helper.PopUpButtonListener
import com.daldevel.view.popup.views.PopUpButton
import com.daldevel.view.popup.views.PopUpButtonGroup
import com.daldevel.view.popup.views.PopUpHeader

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

/**
 * Keeps only views, adapters and subscriptions here; session state lives in the ViewModel, which
 * survives configuration changes, so a rotated activity rebuilds its views from the same model.
 */
class McqLsacActivity : BaseActivity (){
    /**
     * Shared with both adapters and the toolbar dialogue, which read and change the same section,
     * position and settings state.
     */
    lateinit var model: McqLsacViewModel

    /**
     * Created only outside review mode when the secondary toolbar is set up, so it stays null in
     * review, and updateTimeLeft checks for that before using it.
     */
    private var multiColorProgressCustomView: MultiColorProgressCustomView? = null

    private lateinit var pagerAdapter: QuestionGroupPagerAdapter
    lateinit var navigationAdapter: NavigationRecyclerAdapter
    /**
     * Assigned by whichever toolbar setup applies: the exam toolbars on phone and tablet, or the
     * secondary toolbar for practice. Every path that runs outside review mode assigns it, and
     * updateTimeLeft writes to it only outside review mode.
     */
    private lateinit var timerTextView: AppCompatTextView


    val TAG: String = javaClass.simpleName
    /**
     * Holds the data-load and timer subscriptions; onDestroy disposes it so neither callback
     * reaches a destroyed activity.
     */
    private val compDisp = CompositeDisposable()

    /**
     * The one popup this class tracks. Each new popup dismisses the previous one first, so at most
     * one of the timer, time-up and back-press popups is open at a time.
     */
    var mPopUp: PopUpDialog? = null
    /**
     * Set in onCreate when the model was already loaded, so afterModelInitialized keeps the
     * question that was in view instead of jumping to defaultIndex or the first question.
     */
    private var keepPositionInView = false
    /**
     * Unlike model.isExam, this defaults to true when EXTRA_IS_EXAM is absent. It is not stored in
     * the model, so onCreate reads it again after a configuration change; only logLastActiveEvent
     * uses it.
     */
    var isExamOrExamSection = true

    /**
     * Intent extra keys this activity reads, plus the TYPE_FULL_EXAM value compared against
     * EXTRA_TYPE.
     */
    companion object {
        const val EXTRA_ID = "EXTRA_ID"
        const val EXTRA_TITLE = "EXTRA_TITLE"
        val EXTRA_TYPE = "EXTRA_TYPE"
        val EXTRA_IS_EXAM = "EXTRA_IS_EXAM"
        val EXTRA_DATA = "EXTRA_DATA"
        val EXTRA_IS_REVIEW = "EXTRA_IS_REVIEW"
        val TYPE_FULL_EXAM = "TYPE_FULL_EXAM"

        val EXTRA_IS_RESUMED = "EXTRA_IS_RESUMED"
        val EXTRA_TEST_MODE = "EXTRA_TEST_MODE"

        /**
         * Exposed as a static getter for Java callers; the value is the starting section index
         * read in readFromIntent.
         */
        @JvmStatic
        val EXTRA_SECTION_IN_VIEW = "EXTRA_SECTION_IN_VIEW"
    }




    /**
     * Order matters here: the model must exist before the extras and toolbars read it, and both
     * adapters must exist before afterModelInitialized notifies them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mcq_lsac)
        model = ViewModelProviders.of(this).get(McqLsacViewModel::class.java)
        // The ViewModel outlives configuration changes, so extras are read into it only on a first
        // start. Reading them again after a rotation would overwrite the section, mode and position
        // the model already holds.
        if (!model.initialized) readFromIntent()
        else if (intent != null && intent.hasExtra(EXTRA_TITLE)) isExamOrExamSection = intent.getBooleanExtra(EXTRA_IS_EXAM, true)

        // The platform check chooses which button shares this toolbar slot: the study/test toggle
        // or the video explanation button.
        if(Utility.isBarMax()) {
            findViewById<ImageView>(R.id.hotswap_test_study).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.btn_video_explanation).visibility = View.GONE
        }
        else {
            findViewById<ImageView>(R.id.hotswap_test_study).visibility = View.GONE
            findViewById<ImageView>(R.id.btn_video_explanation).visibility = View.VISIBLE
        }
        // The isSplitMCQ resource picks the tablet toolbar layout; otherwise the phone toolbar
        // with its collapsible widget row is used.
        if (resources.getBoolean(R.bool.isSplitMCQ)) setupTabletToolbar()
        else setupToolbar()

        // Exams hide the secondary toolbar (star, message board, difficulty) unless they are being
        // reviewed; practice sessions always show it.
        if (model.isExam){
            if (!model.isReviewMode){
                findViewById<ConstraintLayout>(R.id.reviewSubToolbarContainer).visibility = View.GONE
            }else{
                setSecondaryToolbar()
            }
        }else {
            setSecondaryToolbar()
        }

        // The pager adapter must be ready before setupNavigation, because its page listener asks
        // pagerAdapter for the inner position.
        initializeAdapter()
        setupNavigation()

        // A model that was already initialized means a recreated activity, so data loading is
        // skipped and the views are filled straight from it.
        if (model.initialized) { keepPositionInView = true; afterModelInitialized() }
        else initializeModel()

    }

    /**
     * Wires the star, message board, mode toggle and video buttons, registers the question-change
     * callback, and sets the timer area: review mode shows the question's stored time spent, while
     * any other session gets a live timer and a progress bar.
     */
    private fun setSecondaryToolbar() {
        findViewById<ImageView>(R.id.btn_message_board).setOnClickListener{

            // sectionIDs holds (id, type) pairs; the id of the current section is passed to the
            // message board together with the current question's ID.
            val sectionId = model.sectionIDs[model.currentSectionIndex].first
            MessageBoardActivity.startActivity(this,
                    "${model.questionInView.questionID}",
                    "10",
                    "$sectionId")
        }

        // The icon always shows the mode a tap would switch to, so after switching to test mode it
        // shows the study icon. The pager and navigator are then redrawn because both render
        // differently per mode.
        findViewById<ImageView>(R.id.hotswap_test_study).setOnClickListener{
            if (model.mStudyMode == McqLsacViewModel.StudyModes.studyMode) {
                model.mStudyMode = McqLsacViewModel.StudyModes.testMode
                findViewById<ImageView>(R.id.hotswap_test_study).setImageDrawable(resources.getDrawable(R.drawable.study_mode_blue))
                findViewById<ImageView>(R.id.hotswap_test_study).contentDescription = "Study Mode. Tap here to switch to study mode."
            } else {
                model.mStudyMode = McqLsacViewModel.StudyModes.studyMode
                findViewById<ImageView>(R.id.hotswap_test_study).setImageDrawable(resources.getDrawable(R.drawable.test_mode_blue))
                findViewById<ImageView>(R.id.hotswap_test_study).contentDescription = "Test Mode. Tap here to switch to test mode."
            }
            pagerAdapter.notifyToggleSettingChanged(McqLsacViewModel.SettingsOptions.modeChange)
            navigationAdapter.notifyDataSetChanged()
        }

        // Phone and tablet layouts use different title views.
        val titleView = findViewById<AppCompatTextView>(
                if (resources.getBoolean(R.bool.isSplitMCQ)) R.id.titleTextXL
                else R.id.titleText)
        titleView.text = model.title

        // The callback installed here refreshes the star, difficulty, timer text, subtitle and
        // video button each time the model reports a new question in view.
        prepareQuestionInViewChangeListener()


        // The test timer card is hidden here; on phones INVISIBLE keeps its space in the layout,
        // while on tablets GONE removes it.
        if (resources.getBoolean(R.bool.isSplitMCQ)){
            findViewById<CardView>(R.id.testTimerContainerXL).visibility = View.GONE
        }else{
            findViewById<CardView>(R.id.testTimerContainer).visibility = View.INVISIBLE

        }



        // Star taps write starred onto the question in view and pass it to model.processStarred;
        // the content description is updated so screen readers announce the new state.
        findViewById<LikeButton>(R.id.btn_star).setOnLikeListener(object : OnLikeListener {
            override fun liked(likeButton: LikeButton) {
                model.questionInView.starred = true
                model.processStarred(model.questionInView)
                findViewById<LikeButton>(R.id.btn_star).contentDescription="Starred. Tap here to remove this question as favourite."
            }

            override fun unLiked(likeButton: LikeButton) {
                model.questionInView.starred = false
                model.processStarred(model.questionInView)
                findViewById<LikeButton>(R.id.btn_star).contentDescription="Unstarred. Tap here to mark this question as favourite."

            }
        })
        // In review, the timer row shows the question's stored time as a fixed value. Otherwise
        // timerBar becomes the live timer, and a progress bar sized to the sectional limit is
        // added to its container.
        if (model.isReviewMode){
            findViewById<AppCompatTextView>(R.id.timerName).text="Time Spent: "
            findViewById<AppCompatTextView>(R.id.timerBar).text = translateTimeLongToString(
                    model.questionInView.timeSpent)
        } else {
            findViewById<AppCompatTextView>(R.id.timerName).text="Time: "

            timerTextView = findViewById(R.id.timerBar)
            multiColorProgressCustomView = MultiColorProgressCustomView(this, 4)
            Log.e(TAG, "maxAllowed: ${model.maxTimeAllowedSectional}")
            findViewById<RelativeLayout>(R.id.progressBarContainer)
                    .addView(multiColorProgressCustomView!!.getOverlapView(model.maxTimeAllowedSectional))
            multiColorProgressCustomView!!.updateBarNoAnim(1, model.maxTimeAllowedSectional)
        }

        findViewById<ImageView>(R.id.btn_video_explanation).setOnClickListener {
            processVideoExplanation()
        }

    }

    /**
     * Disposing compDisp in onDestroy also cancels a load that has not finished yet, so
     * afterModelInitialized never runs on a destroyed activity.
     */
    private fun initializeModel() {
        // Reading model.data on a computation thread loads the question data. The emitted value is
        // ignored; only its arrival triggers afterModelInitialized on the main thread. A failure
        // goes to McqLsacInitializeModelError.
        compDisp.add(Observable.fromCallable { model.getData() }
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(
                        onError = McqLsacInitializeModelError(this),
                        onComplete = { },
                        onNext = {
                            afterModelInitialized()
                        }
                ))

    }

    private fun afterModelInitialized(){

        // The index maps are rebuilt first, because every step below reads oneToTwoMap or
        // twoToOneMap.
        model.refreshMapping()
        // A section with no questions opens the store and closes the activity; the return keeps
        // the rest of the setup from running on empty maps.
        if (model.totalQuestions ==0){
            Utility.loadTheStore(this)
            finish()
            return
        }
        // Keeps the current navigation item in step with the answered count; once every question
        // of the section is answered, the section-complete popup shows.
        model.onNumQuestionsAnsweredChanged = { reloadCurrentNavigationItem(); McqLsacAfterModelInitialized(this)(it) }

        if (keepPositionInView) {
            // positionInView already holds the question shown before the configuration change;
            // assigning it again refreshes the new screen's views.
            model.positionInView = model.positionInView
        } else if (model.defaultIndex != -1){
            // defaultIndex is a flat index from the intent. If the map has no entry for it, the !!
            // throws, the exception is printed, and positionInView keeps whatever value it held
            // before.
            try {
                    model.positionInView = model.oneToTwoMap[model.defaultIndex]!!
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } else {
            // (0, 0) is the first question on the first page.
            model.positionInView = Pair(0, 0)
        }

        Log.e(TAG, "SIZEEE: ${model.loadedSections.size}")
        // The adapters are told about new data only after positionInView is set, so they lay out
        // around the chosen question.
        pagerAdapter.notifyDataSetChanged()
        navigationAdapter.notifyCountChanged()


        Log.e(TAG, "positionInView: ${model.positionInView}")
        // twoToOneMap turns the pair back into the flat index the navigator highlights; a missing
        // entry is swallowed, and nothing is selected.
        try {
            navigationAdapter.setItemSelected(model.twoToOneMap[model.positionInView]!!)
        }
        catch (e: Exception) { }

        // Review mode has no running clock. Exams apply the accommodation timer before counting
        // starts. After a rotation a new interval is started, and the counters continue from the
        // values held in the model.
        if (!model.isReviewMode) {
            if (model.isExam) model.setAccommodationTimer()
            fireTimer() }
        // Set current item after all data is loaded to adapter

        Log.e(TAG, "setting defaultIndex: ${model.defaultIndex} ${model.isReviewMode} ${model.isSBClicked}")
        if (model.isReviewMode) {
            // if it is review mode and SB has been clicked
            // move to the question (navigator item)
            if(model.isSBClicked) {
                // Clearing onNavigationClickMove keeps onPageSelected from overwriting
                // positionInView while the pager jumps; the flag is restored as soon as the move
                // has been issued.
                model.onNavigationClickMove = false
                moveViewToPosition(model.defaultIndex)
                model.defaultIndex = -1
                model.onNavigationClickMove = true

            }

        }
    }

    /**
     * The navigator's click callback goes through moveViewToPosition. The page listener keeps
     * positionInView in step when the pager changes page on its own.
     */
    private fun setupNavigation(){
        Log.e(TAG,"setupNavigation")
        navigationAdapter = NavigationRecyclerAdapter(this, model,
            findViewById<RecyclerView>(R.id.recyclerNavigationContainer), { position: Int ->
            moveViewToPosition(position)
        })

        findViewById<RecyclerView>(R.id.recyclerNavigationContainer).layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        findViewById<RecyclerView>(R.id.recyclerNavigationContainer).adapter = navigationAdapter
        findViewById<NoSwipeViewPager>(R.id.questionGroupContainerViewPager).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            // With onNavigationClickMove set, a page change sets positionInView to that page plus
            // the inner position the adapter reports, and the navigator follows. During a
            // programmatic move the update is skipped, and the flag is set again once the target
            // page arrives.
            override fun onPageSelected(position: Int) {
                    if (model.onNavigationClickMove) {
                        try {
                            model.positionInView = Pair(position, pagerAdapter.retrieveInnerPosition(position))
                            navigationAdapter.setItemSelected(model.twoToOneMap[model.positionInView]!!)
                        } catch (e: Exception) { }
                    }else{
                        if (position == model.positionInView.first) model.onNavigationClickMove = true
                    }
            }
        })
    }

    /**
     * Takes a flat navigator index. An index with no mapping, such as one past the last question,
     * does nothing. The pageChange notice tells the page fragments to show the inner question,
     * because setCurrentItem only selects the page.
     */
    private fun moveViewToPosition(position: Int) {
        val pair = model.oneToTwoMap[position]
        Log.e(TAG, "onClick $position, pair: $pair")
        if (pair != null) {
            model.onNavigationClickMove = false
            model.positionInView = pair
            findViewById<NoSwipeViewPager>(R.id.questionGroupContainerViewPager).setCurrentItem(model.positionInView.first)

            try {
                pagerAdapter.notifyToggleSettingChanged(McqLsacViewModel.SettingsOptions.pageChange)
            }
            catch (e: Exception) { e.printStackTrace() }


        }
    }

    /**
     * A break screen appears after the third of five sections or the second of four. For example,
     * with 4 sections and index 1, the text reads "section 1-2", and dismissing the screen loads
     * the next section. After the last section the state is saved and the activity closes; any
     * other section goes straight to the next one.
     */
    fun switchSections(){
        if (model.sectionIDs.size == 5 && model.currentSectionIndex == 2 ||
                model.sectionIDs.size == 4 && model.currentSectionIndex == 1){
            val cooldownTimer = CooldownTimer(this, getString(R.string.fifteen_minute_break),
                    "You have completed section 1-${model.currentSectionIndex+1}. Give your head a rest before continuing."
            )
            cooldownTimer.setOnDismissListener { loadNextSection() }
            cooldownTimer.show()
        }
        else{
            // The title must be non-null here; the Daily Drills path saves drill state and opens
            // its review after closing this screen.
            if (model.currentSectionIndex == model.sectionIDs.size -1) {
                model.saveState()
                if (Utility.isLsatMax() && model.title!!.contains("Daily Drills")){
                    DailyDrillsManager.saveStateDailyDrills(this)
                    finish()
                    DailyDrillsManager.startReview(this)
                } else {
                    finish()
                }
            }
            else {
               loadNextSection()
            }
        }
    }

    /**
     * Moving to flat index 0 resets the old section's view first. The index then advances modulo
     * the section count, e.g. index 2 of 4 becomes 3, and the pager, navigator and selection are
     * rebuilt for the new section starting at (0, 0).
     */
    private fun loadNextSection(){
        Log.e(TAG, "Start LoadNextSection")

        moveViewToPosition( 0)
        model.currentSectionIndex = (model.currentSectionIndex + 1) % model.sectionIDs.size
        try {
            model.positionInView = Pair(0, 0)
        } catch (e: Exception) { }

        Log.e(TAG, "currentSection: ${model.currentSectionIndex}")
        findViewById<NoSwipeViewPager>(R.id.questionGroupContainerViewPager).setCurrentItem(0)
        pagerAdapter.notifyDataSetChanged()
        navigationAdapter.notifyCountChanged()

        try {
            navigationAdapter.setItemSelected(model.twoToOneMap[model.positionInView]!!)
        }
        catch (e: Exception) { }
        Log.e(TAG, "End LoadNextSection")
    }

    /**
     * The phone toolbar. In practice, a toggle swaps the title row for the tool row and back, and
     * its icon and description show what a tap will do. Exams hide the toggle, keep the tool row
     * visible, and use timerText for the clock.
     */
    private fun setupToolbar(){
        findViewById<ImageView>(R.id.toggleToolbarBtn).setOnClickListener {
            if (findViewById<RelativeLayout>(R.id.toolbarTitleContainer).visibility == View.GONE) {
                findViewById<ImageView>(R.id.toggleToolbarBtn).setImageDrawable(resources.getDrawable(R.drawable.btn_text_options))
                findViewById<ImageView>(R.id.toggleToolbarBtn).contentDescription="open edit tools"
                findViewById<RelativeLayout>(R.id.toolbarTitleContainer).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.toolbarWidgetsContainer).visibility = View.GONE
            } else {
                findViewById<ImageView>(R.id.toggleToolbarBtn).setImageDrawable(resources.getDrawable(R.drawable.close_dark_mcq))
                findViewById<ImageView>(R.id.toggleToolbarBtn).contentDescription="close edit tools"

                findViewById<RelativeLayout>(R.id.toolbarTitleContainer).visibility = View.GONE
                findViewById<LinearLayout>(R.id.toolbarWidgetsContainer).visibility = View.VISIBLE
            }
        }

        findViewById<ImageView>(R.id.backButton).setOnClickListener { onBackPressed() }

        if (!model.isExam){
            findViewById<RelativeLayout>(R.id.toolbarTitleContainer).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.toolbarWidgetsContainer).visibility = View.GONE

            findViewById<AppCompatTextView>(R.id.titleText).text = model.title
        }else{
            findViewById<ImageView>(R.id.toggleToolbarBtn).visibility = View.GONE

            findViewById<RelativeLayout>(R.id.toolbarTitleContainer).visibility = View.GONE
            findViewById<LinearLayout>(R.id.toolbarWidgetsContainer).visibility = View.VISIBLE

            timerTextView = findViewById<AppCompatTextView>(R.id.timerText)
        }

        // The icon mirrors the model's highlighting type: 0 eraser, 1 underline, 2 to 4 the three
        // highlight colours. The _select variants are used while highlighting is enabled, and any
        // other type falls back to the plain yellow icon.
        findViewById<ImageView>(R.id.highlightToggle).setImageDrawable(
                resources.getDrawable(
                        if (model.highlightingEnabled) {
                            when(model.highlightingType){
                                0 -> R.drawable.icon_eraser_select
                                1 -> R.drawable.icon_underline_select
                                2 -> R.drawable.icon_highlight_y_select
                                3 -> R.drawable.icon_highlight_p_select
                                4 -> R.drawable.icon_highlight_o_select
                                else -> R.drawable.icon_highlight_y
                            }
                        } else {
                            when(model.highlightingType){
                                0 -> R.drawable.icon_eraser
                                1 -> R.drawable.icon_underline
                                2 -> R.drawable.icon_highlight_y
                                3 -> R.drawable.icon_highlight_p
                                4 -> R.drawable.icon_highlight_o
                                else -> R.drawable.icon_highlight_y
                            }
                        }
                )
        )

        // Each button opens ToolbarOptionsDialogue for one setting; the dialogue's callback
        // applies the change (see openToolbarDialogue).
        findViewById<ImageView>(R.id.highlightToggle).setOnClickListener { openToolbarDialogue(McqLsacViewModel.SettingsOptions.highlight) }
        findViewById<ImageView>(R.id.textSizeToggle).setOnClickListener { openToolbarDialogue(McqLsacViewModel.SettingsOptions.textSize) }
        findViewById<ImageView>(R.id.lineSpacingToggle).setOnClickListener { openToolbarDialogue(McqLsacViewModel.SettingsOptions.lineSpacing) }

    }

    /**
     * The tablet toolbar has inline highlight selectors instead of a dialogue. A long press on the
     * line-spacing button calls switchSections directly, and in exams the clock uses timerTextXL
     * while the subtitle is hidden.
     */
    private fun setupTabletToolbar(){
        findViewById<ImageView>(R.id.backButtonXL).setOnClickListener { onBackPressed() }
        findViewById<AppCompatTextView>(R.id.titleTextXL).text = model.title
        if (model.isExam){
            timerTextView = findViewById<AppCompatTextView>(R.id.timerTextXL)
            findViewById<AppCompatTextView>(R.id.subtitleTextXL).visibility = View.GONE
        }

        findViewById<ImageView>(R.id.lineSpacingToggleXLarge).setOnLongClickListener {
                switchSections()
                return@setOnLongClickListener true
        }
        findViewById<ImageView>(R.id.textSizeToggleXLarge).setOnClickListener { openToolbarDialogue(McqLsacViewModel.SettingsOptions.textSize) }
        findViewById<ImageView>(R.id.lineSpacingToggleXLarge).setOnClickListener { openToolbarDialogue(McqLsacViewModel.SettingsOptions.lineSpacing) }

        // The five selectors work as a radio group: liking one clears the other four, enables
        // highlighting and sets its type, using the same 0 to 4 numbering as the phone icons.
        // Unliking the active one turns highlighting off. Every change goes through
        // onClickToolbarOption so the pages redraw.
        findViewById<LikeButton>(R.id.selectorUnderline).setOnLikeListener(object : OnLikeListener {
            override fun liked(likeButton: LikeButton) {
                findViewById<LikeButton>(R.id.selectorYellow).isLiked = false
                findViewById<LikeButton>(R.id.selectorPink).isLiked = false
                findViewById<LikeButton>(R.id.selectorOrange).isLiked = false
                findViewById<LikeButton>(R.id.selectorClear).isLiked = false

                model.highlightingEnabled = true
                model.highlightingType = 1
                onClickToolbarOption()
            }
            override fun unLiked(likeButton: LikeButton) {
                model.highlightingEnabled = false
                onClickToolbarOption()
            } })
        findViewById<LikeButton>(R.id.selectorYellow).setOnLikeListener(object : OnLikeListener {
            override fun liked(likeButton: LikeButton) {
                findViewById<LikeButton>(R.id.selectorUnderline).isLiked = false
                findViewById<LikeButton>(R.id.selectorPink).isLiked = false
                findViewById<LikeButton>(R.id.selectorOrange).isLiked = false
                findViewById<LikeButton>(R.id.selectorClear).isLiked = false
                model.highlightingEnabled = true
                model.highlightingType = 2
                onClickToolbarOption()
            }
            override fun unLiked(likeButton: LikeButton) {
                model.highlightingEnabled = false
                onClickToolbarOption()
            } })
        findViewById<LikeButton>(R.id.selectorPink).setOnLikeListener(object : OnLikeListener {
            override fun liked(likeButton: LikeButton) {
                findViewById<LikeButton>(R.id.selectorUnderline).isLiked = false
                findViewById<LikeButton>(R.id.selectorYellow).isLiked = false
                findViewById<LikeButton>(R.id.selectorOrange).isLiked = false
                findViewById<LikeButton>(R.id.selectorClear).isLiked = false
                model.highlightingEnabled = true
                model.highlightingType = 3
                onClickToolbarOption()
            }
            override fun unLiked(likeButton: LikeButton) {
                model.highlightingEnabled = false
                onClickToolbarOption()
            } })
        findViewById<LikeButton>(R.id.selectorOrange).setOnLikeListener(object : OnLikeListener {
            override fun liked(likeButton: LikeButton) {
                findViewById<LikeButton>(R.id.selectorUnderline).isLiked = false
                findViewById<LikeButton>(R.id.selectorYellow).isLiked = false
                findViewById<LikeButton>(R.id.selectorPink).isLiked = false
                findViewById<LikeButton>(R.id.selectorClear).isLiked = false
                model.highlightingEnabled = true
                model.highlightingType = 4
                onClickToolbarOption()
            }
            override fun unLiked(likeButton: LikeButton) {
                model.highlightingEnabled = false
                onClickToolbarOption()
            } })
        findViewById<LikeButton>(R.id.selectorClear).setOnLikeListener(object : OnLikeListener {
            override fun liked(likeButton: LikeButton) {
                findViewById<LikeButton>(R.id.selectorUnderline).isLiked = false
                findViewById<LikeButton>(R.id.selectorYellow).isLiked = false
                findViewById<LikeButton>(R.id.selectorPink).isLiked = false
                findViewById<LikeButton>(R.id.selectorOrange).isLiked = false
                model.highlightingEnabled = true
                model.highlightingType = 0
                onClickToolbarOption()
            }
            override fun unLiked(likeButton: LikeButton) {
                model.highlightingEnabled = false
                onClickToolbarOption()
            } })

    }

    /**
     * The old adapter is detached before a new one is built on the same FragmentManager and model.
     */
    private fun initializeAdapter(){
        findViewById<NoSwipeViewPager>(R.id.questionGroupContainerViewPager).adapter = null
        pagerAdapter = QuestionGroupPagerAdapter(this.supportFragmentManager, model)
        findViewById<NoSwipeViewPager>(R.id.questionGroupContainerViewPager).adapter = pagerAdapter
    }

    /**
     * Runs only on a first start and only when EXTRA_TITLE is present. Review launches bring a
     * session ID, a category list and a starting index. Other launches bring either one section
     * (EXTRA_ID with EXTRA_TYPE) or several sections under the "list" entry of EXTRA_DATA. Test
     * mode is forced for LSAT exams or by EXTRA_TEST_MODE.
     */
    private fun readFromIntent(){
        if (intent != null && intent.hasExtra(EXTRA_TITLE)) {
            // -1 means no subcategory; logLastActiveEvent uses this ID only when it is above 0.
            model.mSubCategoryId = intent.getIntExtra("KEY_SUBCATEGORY_MENU_ID", -1)
            model.currentSectionIndex = intent.getIntExtra(EXTRA_SECTION_IN_VIEW, 0)
            model.title = intent.getStringExtra(EXTRA_TITLE)
            intent.extras!!.run {
                if (!isEmpty) {
                    Log.e(TAG, "intent has: ${toString()}")
                    model.isExam = getBoolean(EXTRA_IS_EXAM, false)
                    // A full exam is recognised only when EXTRA_TYPE equals TYPE_FULL_EXAM; a
                    // missing type compares as not equal.
                    model.mIsFullExam = getString(EXTRA_TYPE, "") == TYPE_FULL_EXAM

                    if (Utility.isLsatMax()) {
                        if (model.isExam) {
                            model.mStudyMode = McqLsacViewModel.StudyModes.testMode
                        }
                    }

                    model.isReviewMode = getBoolean(EXTRA_IS_REVIEW, false)
                    if (model.isReviewMode){
                        model.currentSessionID = getInt("SESSION_ID", 0)

                        model.isSBClicked = getBoolean("IF_SB_CLICKED", false)
                        val list: ArrayList<Int>? = getIntegerArrayList("CAT_ID_LIST")
                        if (list != null) {
                            model.setArraySectionIDs(list)
                        }

                        if (model.isSBClicked) {
                            // if side bar clicked, move to the question at INDEX
                            model.defaultIndex = getInt("INDEX", 0)
                            // Int.MIN_VALUE stands in when the extra is absent.
                            model.questionIDDefaultIndex = getInt("EXTRA_QUESTION_ID", Int.MIN_VALUE)
                        }else {

                            model.defaultIndex = 0
                            // if not, save the analytics id
                            model.analyticsID = getInt("ANALYTICS_ID", 0)
                        }

                    }else {
                        if (containsKey(EXTRA_ID))
                            model.sectionIDs = arrayListOf(Pair(getInt(EXTRA_ID), getString(EXTRA_TYPE, "")))
                        else if (containsKey(EXTRA_DATA)) {
                            // EXTRA_DATA is expected to be a serialized map whose "list" entry is
                            // a list of maps, one per section.
                            val data: HashMap<String, Any> = getSerializable(EXTRA_DATA) as HashMap<String, Any>
                            model.setSectionIDs(data["list"] as List<HashMap<String, Any>>)
                        }
                    }
                    if (getBoolean(EXTRA_TEST_MODE, false)) model.mStudyMode = McqLsacViewModel.StudyModes.testMode
                    isExamOrExamSection = getBoolean(EXTRA_IS_EXAM, true)
                    model.isResumed = getBoolean(EXTRA_IS_RESUMED, false)

                }
            }


            // As with the toggle, the icon shows the opposite of the mode now in effect.
            if (Utility.isBarMax()) {
                if (model.mStudyMode == McqLsacViewModel.StudyModes.testMode) {
                    findViewById<ImageView>(R.id.hotswap_test_study).setImageDrawable(resources.getDrawable(R.drawable.study_mode_blue))
                    findViewById<ImageView>(R.id.hotswap_test_study).contentDescription = "Study Mode. Tap here to switch to study mode."
                } else {
                    findViewById<ImageView>(R.id.hotswap_test_study).setImageDrawable(resources.getDrawable(R.drawable.test_mode_blue))
                    findViewById<ImageView>(R.id.hotswap_test_study).contentDescription = "Test Mode. Tap here to switch to test mode."
                }
            }


            // The try covers an empty sectionIDs list, where reading element 0 throws, and the
            // exception is printed.
            try {
                when (model.sectionIDs[0].second) {
                    "Logic Games" -> model.maxTimeAllowedSectional = 84
                    else -> model.maxTimeAllowedSectional = 84
                }
            }catch (e:Exception){
                e.printStackTrace()
            }


            Log.e(TAG, "model result: sessID: ${model.currentSessionID}, sections:${model.sectionIDs}")
        }
    }



    /**
     * After a change, the dialogue's callback tells the pager which setting changed. For
     * highlighting it also redraws the toolbar icon with the same mapping as setupToolbar. The
     * window is transparent and anchored to the top-end corner.
     */
    private fun openToolbarDialogue(type: McqLsacViewModel.SettingsOptions){
        val dialogue = ToolbarOptionsDialogue(this, type, model, {
            pagerAdapter.notifyToggleSettingChanged(type)
            if (type == McqLsacViewModel.SettingsOptions.highlight) {
                findViewById<ImageView>(R.id.highlightToggle).setImageDrawable(
                    resources.getDrawable(
                        if (model.highlightingEnabled) {
                            when(model.highlightingType){
                                0 -> R.drawable.icon_eraser_select
                                1 -> R.drawable.icon_underline_select
                                2 -> R.drawable.icon_highlight_y_select
                                3 -> R.drawable.icon_highlight_p_select
                                4 -> R.drawable.icon_highlight_o_select
                                else -> R.drawable.icon_highlight_y
                            }
                        } else {
                            when(model.highlightingType){
                                0 -> R.drawable.icon_eraser
                                1 -> R.drawable.icon_underline
                                2 -> R.drawable.icon_highlight_y
                                3 -> R.drawable.icon_highlight_p
                                4 -> R.drawable.icon_highlight_o
                                else -> R.drawable.icon_highlight_y
                            }
                        }
                    )
                )
            }
        })

        dialogue.window?.setBackgroundDrawableResource(android.R.color.transparent)
        dialogue.window?.attributes?.gravity = Gravity.TOP or Gravity.END
        dialogue.show()
    }

    /**
     * Disposing here stops the one-second timer and any pending data load.
     */
    override fun onDestroy() {
        Log.e(TAG, "onDestroy()")
        compDisp.dispose()
        super.onDestroy()
    }

    /**
     * The !! throws when positionInView has no flat index; moveToNextPage wraps its call in a try.
     */
    fun notifyNavigation(){
        navigationAdapter.setItemSelected(model.twoToOneMap[model.positionInView]!!)
    }
    /**
     * The pager's current page, which is the first half of the positionInView pair.
     */
    fun getOuterPosition(): Int { return findViewById<NoSwipeViewPager>(R.id.questionGroupContainerViewPager).currentItem}

    /**
     * Tablet highlight selectors change the model directly, then only need the pages redrawn.
     */
    private fun onClickToolbarOption(){ pagerAdapter.notifyToggleSettingChanged(McqLsacViewModel.SettingsOptions.highlight) }


    /**
     * The interval ticks on RxJava's computation scheduler and is observed on the main thread.
     * Each tick adds one second to both the current question's time and the session total.
     */
    private fun fireTimer() {
        val disposable = Observable.interval(1, TimeUnit.SECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError={ Log.e(TAG,"error: ${it.localizedMessage}") },
                onComplete={ },
                onNext={
                        model.questionInView.timeSpent += 1
                        model.timeElapsed += 1
                        updateTimeLeft()
                }
            )

        compDisp.add(disposable)
    }


    /**
     * Exams count down, e.g. a maxTime of 2100 and an elapsed 1800 give 300 left. Practice counts
     * up the current question's time. The equality checks make each popup fire only on the tick
     * that lands on 300 or 0. After 0 the exam clock keeps going negative and is shown with a
     * leading minus.
     */
    private fun updateTimeLeft(duration:Long=1500){
        val timeLeft = if(model.isExam) model.maxTime - model.timeElapsed else model.questionInView.timeSpent
        if (model.isExam && timeLeft == 300L) {
            val header = PopUpHeader(this, R.drawable.popup_timer, R.string.five_minutes_remaining, null)
            val dismissButton = PopUpButton(this, PopUpButton.ButtonStyle.ColoredRoundedEnabled,
                    R.string.dismiss, PopUpButton.DISMISS_BUTTON_ACTION)
            val buttonGroup = PopUpButtonGroup(this, dismissButton)
            mPopUp?.dismiss()
            mPopUp = PopUpController(this, header, null, buttonGroup, null).createPopUp(true)
        }else if (model.isExam && timeLeft == 0L) showTimeUpDialogue()

        if (!model.isReviewMode) {
            timerTextView.text = translateTimeLongToString(timeLeft)
            // The progress bar is updated only for practice sessions, with the current question's
            // seconds and the given duration.
            if (!model.isExam && multiColorProgressCustomView!=null) {
                if (model.isExam) multiColorProgressCustomView!!.updateBar(2, timeLeft.toInt(), model.maxTime.toLong())
                else multiColorProgressCustomView!!.updateBar(2, model.questionInView.timeSpent.toInt(), duration)

            }
        }
    }
    /**
     * Picks the time-up text and buttons: a full exam on its last section offers to complete the
     * exam (buttons stacked), an earlier section offers the next section, and a single section
     * offers submit. Confirming always calls switchSections, which decides between a break, the
     * next section or closing.
     */
    private fun showTimeUpDialogue(){

        val message: Int
        val positiveButton: Int
        val buttonOrientation: PopUpButtonGroup.ButtonOrientation

        if (model.mIsFullExam){
            if (model.currentSectionIndex == model.sectionIDs.size-1){
                message = R.string.message_time_up_last_section
                positiveButton = R.string.complete_exam
                buttonOrientation = PopUpButtonGroup.ButtonOrientation.Vertical
            }else{
                message = R.string.message_time_up
                positiveButton = R.string.next_section
                buttonOrientation = PopUpButtonGroup.ButtonOrientation.Horizontal

            }
        }else{
            message = R.string.message_time_up_section
            positiveButton = R.string.submit
            buttonOrientation = PopUpButtonGroup.ButtonOrientation.Horizontal
        }


        val dismissButton = PopUpButton(this, PopUpButton.ButtonStyle.TransparentRoundedEnabled,
                R.string.dismiss, PopUpButton.DISMISS_BUTTON_ACTION)
        val confirmButton = PopUpButton(this, PopUpButton.ButtonStyle.ColoredRoundedEnabled,
                positiveButton, PopUpButtonListener { controller, _ ->
            controller.dismissPopUp()
            switchSections()
        })
        val header = PopUpHeader(this, R.drawable.popup_timeup, R.string.time_is_up, message)
        val buttonGroup = PopUpButtonGroup(this, buttonOrientation, dismissButton, confirmButton)
        mPopUp?.dismiss()
        mPopUp = PopUpController(this, header, null, buttonGroup, null).createPopUp(true)
    }


    /**
     * Counts the available sources: question solution, passage setup and real-time video. With
     * more than one, and a passage present, a chooser appears. Otherwise the first one available
     * plays, in that order, except that solutions are skipped in "Reading" sections. If none is
     * available, nothing happens.
     */
    private fun processVideoExplanation(){
        val passageInView = model.currentSectionArray[model.positionInView.first]
        val displaySolInfo = model.questionInView.solutionInfo != "" && model.questionInView.solutionInfo != null
        val displaySetupInfo = passageInView?.setupInfo != "" && passageInView?.setupInfo != null
        val displayRealTime = passageInView?.realTimeVid != null

        var numOptionsAvailable = 0

        if (displaySolInfo) numOptionsAvailable++
        if (displaySetupInfo) numOptionsAvailable++
        if (displayRealTime) numOptionsAvailable++


        if (passageInView!=null && numOptionsAvailable > 1) {
            showVideoExplanationDialogue(passageInView, displaySolInfo, displaySetupInfo, displayRealTime)
        }
        else {
            if  (displaySolInfo && "Reading" !in model.sectionIDs[model.currentSectionIndex].second)
                launchVideoActivity(model.questionInView.solutionInfo)
            else if (displaySetupInfo)
                launchVideoActivity(passageInView?.setupInfo)
            else if (displayRealTime)
                VideoViewActivity.launchVideoFromURL(this, passageInView?.realTimeVid)
        }
    }




    /**
     * Each row is visible only if its source is available, so the chooser lists just the options
     * counted in processVideoExplanation.
     */
    private fun showVideoExplanationDialogue(passageInView: McqLsacViewModel.PassageContainer,
                                             displaySolInfo: Boolean, displaySetupInfo: Boolean, displayRealTime: Boolean) {
        val builder = AlertDialog.Builder(this)
        val inflater = layoutInflater
        val dialogView = inflater.inflate(R.layout.dialog_mcq_video, null)
        builder.setView(dialogView)
        val dialog = builder.create()
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        dialog.window?.attributes?.gravity = Gravity.TOP or Gravity.END

        dialogView.findViewById<AppCompatTextView>(R.id.gameSetup).setOnClickListener {
            launchVideoActivity(passageInView.setupInfo)
        }
        dialogView.findViewById<AppCompatTextView>(R.id.questionExplanation).setOnClickListener {
            launchVideoActivity(model.questionInView.solutionInfo)
        }
        dialogView.findViewById<AppCompatTextView>(R.id.realTime).setOnClickListener {
            VideoViewActivity.launchVideoFromURL(this, passageInView.realTimeVid)
        }


        dialogView.findViewById<AppCompatTextView>(R.id.gameSetup).visibility = if(displaySetupInfo) View.VISIBLE else View.GONE
        dialogView.findViewById<AppCompatTextView>(R.id.questionExplanation).visibility = if(displaySolInfo) View.VISIBLE else View.GONE
        dialogView.findViewById<AppCompatTextView>(R.id.realTime).visibility = if(displayRealTime) View.VISIBLE else View.GONE


        dialog.show()
    }

    /**
     * A null name returns without starting anything; the player receives the name, a fixed title
     * and this class's simple name as its origin.
     */
    private fun launchVideoActivity(videoName: String?) {
        if (videoName == null) return
        val intent = Intent(this, VideoPlayerActivity::class.java)
        intent.putExtra("VIDEO_NAME", videoName)
        intent.putExtra("VIDEO_TITLE", "Video Explanation")
        intent.putExtra("origin_activity", javaClass.simpleName)
        startActivity(intent)
    }

    /**
     * Works on the absolute value and adds the sign back. For example, -75 gives 1 minute and 15
     * seconds, shown as "-1:15", and 65 gives "1:05". Minutes are not capped, so 3600 gives
     * "60:00".
     */
    private fun translateTimeLongToString(timeLeft:Long):String{
        val valueX = if (timeLeft<0) -1 else 1
        val minutes = (timeLeft*valueX) / 60
        val seconds = (timeLeft*valueX) % 60

        val formattedSeconds  = if (seconds < 10) "0$seconds" else "$seconds"

        return "${if (timeLeft<0) "-" else ""}$minutes:$formattedSeconds"

    }

    /**
     * The subtitle number is the flat index plus one, so a pair mapped to index 2 reads "Question
     * 3". In review, Reading sections also highlight the solution inside the passage. Map misses
     * and other exceptions are ignored.
     */
    private fun prepareQuestionInViewChangeListener(){
        model.questionInViewChanged = {
            Log.e(TAG, "## inside listener")
            findViewById<LikeButton>(R.id.btn_star).isLiked = model.questionInView.starred
            updateSecondaryToolbarContent()

            try {
                if (resources.getBoolean(R.bool.isSplitMCQ)) findViewById<AppCompatTextView>(R.id.subtitleTextXL).text = "Question ${model.twoToOneMap[model.positionInView]!!+1}"
                else findViewById<AppCompatTextView>(R.id.subtitleText).text = "Question ${model.twoToOneMap[model.positionInView]!!+1}"
                if (model.isReviewMode && model.sectionIDs[model.currentSectionIndex].second.contains("Reading"))
                    pagerAdapter.setSolutionHighlightOnPassage(model.questionInView.readingID, model.questionInView.solutionInfo)
            }catch (e:Exception){ }

        }
    }

    /**
     * The five difficulty icons fill like a rating: icon k is black when difficulty is at least k,
     * and light pink with a 1-pixel padding otherwise. For example, difficulty 3 darkens icons 1
     * to 3 and leaves 4 and 5 light.
     */
    private fun updateSecondaryToolbarContent(){
        if (model.questionInView.difficulty < 5) { findViewById<ImageView>(R.id.difficulty5).setPadding(1, 1, 1, 1)
            findViewById<ImageView>(R.id.difficulty5).setColorFilter(resources.getColor(R.color.veryLightPink))
        }
        else { findViewById<ImageView>(R.id.difficulty5).setPadding(0, 0, 0, 0)
            findViewById<ImageView>(R.id.difficulty5).setColorFilter(resources.getColor(android.R.color.black))
        }


        if (model.questionInView.difficulty < 4) { findViewById<ImageView>(R.id.difficulty4).setPadding(1, 1, 1, 1)
            findViewById<ImageView>(R.id.difficulty4).setColorFilter(resources.getColor(R.color.veryLightPink))

        }
        else { findViewById<ImageView>(R.id.difficulty4).setPadding(0, 0, 0, 0)
            findViewById<ImageView>(R.id.difficulty4).setColorFilter(resources.getColor(android.R.color.black))
        }


        if (model.questionInView.difficulty < 3) { findViewById<ImageView>(R.id.difficulty3).setPadding(1, 1, 1, 1)
            findViewById<ImageView>(R.id.difficulty3).setColorFilter(resources.getColor(R.color.veryLightPink))

        }
        else { findViewById<ImageView>(R.id.difficulty3).setPadding(0, 0, 0, 0)
            findViewById<ImageView>(R.id.difficulty3).setColorFilter(resources.getColor(android.R.color.black))
        }


        if (model.questionInView.difficulty < 2) { findViewById<ImageView>(R.id.difficulty2).setPadding(1, 1, 1, 1)
            findViewById<ImageView>(R.id.difficulty2).setColorFilter(resources.getColor(R.color.veryLightPink))

        }
        else { findViewById<ImageView>(R.id.difficulty2).setPadding(0, 0, 0, 0)
            findViewById<ImageView>(R.id.difficulty2).setColorFilter(resources.getColor(android.R.color.black))
        }

        if (model.questionInView.difficulty < 1) { findViewById<ImageView>(R.id.difficulty1).setPadding(1, 1, 1, 1)
            findViewById<ImageView>(R.id.difficulty1).setColorFilter(resources.getColor(R.color.veryLightPink))
        }
        else { findViewById<ImageView>(R.id.difficulty1).setPadding(0, 0, 0, 0)
            findViewById<ImageView>(R.id.difficulty1).setColorFilter(resources.getColor(android.R.color.black))
        }
        findViewById<AppCompatTextView>(R.id.textView).contentDescription = "Question difficulty. ${model.questionInView.difficulty} out of 5."

        if (findViewById<LikeButton>(R.id.btn_star).isLiked) findViewById<LikeButton>(R.id.btn_star).contentDescription="Starred. Tap here to remove this question as favourite."
        else findViewById<LikeButton>(R.id.btn_star).contentDescription="Unstarred. Tap here to mark this question as favourite."

        findViewById<AppCompatTextView>(R.id.timerBar).text = translateTimeLongToString(model.questionInView.timeSpent)
        // Updates the timer text as soon as the question changes, instead of waiting for the next
        // tick. Passing 0 as the duration replaces the default.
        updateTimeLeft(0)

        try{
            val passageInView = model.currentSectionArray[model.positionInView.first]
            Log.e(TAG, "################## [${model.questionInView.solutionInfo}] [${passageInView.setupInfo}]")
            // The video button is grey only when no source can be played: a solution outside
            // Reading sections makes it active; otherwise it is grey when there is no setup video
            // and no real-time video.
            if((model.questionInView.solutionInfo != "" && model.questionInView.solutionInfo != null)
                    && ("Reading" !in model.sectionIDs[model.currentSectionIndex].second)){
                findViewById<ImageView>(R.id.btn_video_explanation).setColorFilter(null)
            }else if (
                    (passageInView?.setupInfo == "" || passageInView.setupInfo == null)
                    && passageInView?.realTimeVid == null){
                findViewById<ImageView>(R.id.btn_video_explanation).setColorFilter(
                        resources.getColor(android.R.color.darker_gray))
            } else { findViewById<ImageView>(R.id.btn_video_explanation).setColorFilter(null) }
        }catch (e:Exception){ e.printStackTrace() }

        //Message Board check initialization
        val questionID = model.questionInView.questionID.toString()
        // The thread count for the question in view selects the numbered message-board icon.
        val mbThreadCount = MessageBoardManager.getManager(applicationContext)
                .getMBThreadCount(applicationContext,questionID)

        findViewById<ImageView>(R.id.btn_message_board).setImageDrawable(getDrawable( CommonUtils.
        getIconCountMessageBoard(mbThreadCount)))
        findViewById<ImageView>(R.id.btn_message_board).setColorFilter(ContextCompat.getColor(this,R.color.app_theme_color))

    }

    /**
     * In an exam that is not being reviewed, leaving needs confirmation, and Exit calls the normal
     * back behaviour. Otherwise, after at least one answer, practice sessions go through
     * switchSections, which may advance or close, while exams and reviews simply leave. With no
     * answers, back leaves directly.
     */
    override fun onBackPressed() {
        if (!model.isReviewMode && model.isExam) {
            val header = PopUpHeader(this, R.drawable.popup_caution, R.string.are_you_sure,
                    R.string.message_on_back_press)
            val dismissButton = PopUpButton(this, PopUpButton.ButtonStyle.TransparentRoundedEnabled,
                    R.string.dismiss, PopUpButton.DISMISS_BUTTON_ACTION)
            val exitButton = PopUpButton(this, PopUpButton.ButtonStyle.ColoredRoundedEnabled,
                    R.string.exit, PopUpButtonListener { controller, _ ->
                controller.dismissPopUp()
                super.onBackPressed()
            })
            val buttonGroup = PopUpButtonGroup(this, PopUpButtonGroup.ButtonOrientation.Horizontal,
                    dismissButton, exitButton)
            mPopUp?.dismiss()
            mPopUp = PopUpController(this, header, null, buttonGroup, null).createPopUp(true)
        }
        else if (model.atLeastOneQuestionAnswered) {
            if (model.isExam || model.isReviewMode) super.onBackPressed()
            else switchSections()
        }
        else super.onBackPressed()
    }

    /**
     * Review sessions return whether any star changed. Submitted sessions return OPEN_REVIEW, plus
     * the first section's id, type and title when the session is not a full exam, and log the
     * last-active event. The result must be set before finishing so the caller receives it.
     */
    override fun finish() {
        if (model.isReviewMode){
            setResult(Activity.RESULT_OK, Intent().apply { putExtra("STARRED_STATE_CHANGED", model.starChanged) })
            super.finish()
            overridePendingTransition(R.anim.fade_in_short, R.anim.slide_out_right)

        } else if (model.isSubmitted) {
            setResult(Activity.RESULT_OK, Intent().apply {
                putExtra("OPEN_REVIEW", true)
                if(!model.mIsFullExam){

                    putExtra("id",model.sectionIDs[0].first)
                    putExtra("sec_type",model.sectionIDs[0].second)
                    putExtra("title",model.title)

                }
            })
            logLastActiveEvent()
            super.finish()
        }

        super.finish()
    }

    /**
     * For exams, the menu ID is looked up from the exam title, and a full exam clears the action
     * ID. Practice sessions attach the subcategory ID only when it is above 0.
     */
    private fun logLastActiveEvent() {
        val event = APILogManager.LastActiveEvent.MULTIPLE_CHOICE
        val eventObj = APILogManager.LastActiveEventObj(event, model.sectionIDs[0].first)
        if (isExamOrExamSection){
            eventObj.setMenuID(DiagReviewActivityDbUtil.getMenuIDFromExamName(model.title,this@McqLsacActivity)
            )
            if (model.mIsFullExam) {
                eventObj.setActionID(null)
            }
        } else {
            if (model.mSubCategoryId > 0) {
                eventObj.setMenuID(model.mSubCategoryId)
            }
        }
        APILogManager.getManager().log(this, APILogManager.Action.lastActiveEvent, eventObj)
    }

    /**
     * Does nothing in study mode. In test mode it moves to the next flat index; on the last
     * question, that index has no mapping, so the view stays put and notifyNavigation reselects
     * the current item.
     */
    fun moveToNextPage(studymode:McqLsacViewModel.StudyModes) {
        if(studymode== McqLsacViewModel.StudyModes.studyMode)
            return

        try {
            val pos = model.twoToOneMap[model.positionInView]!! + 1
            moveViewToPosition(pos)
            notifyNavigation()
        } catch (e: Exception) { }

    }

    /**
     * Called from the model's answered-count callback so the selected navigator item reflects the
     * new answer.
     */
    fun reloadCurrentNavigationItem(){ navigationAdapter.reloadSelectedPosition() }


}
