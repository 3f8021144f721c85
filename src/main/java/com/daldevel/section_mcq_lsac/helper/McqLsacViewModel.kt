/*
 * Loads a set of multiple-choice sections from the local SQLite database into nested containers
 * (sections of passages of questions of answers), tracks position, answers, flags, stars, times
 * and highlights while the user works, and writes those changes back. getData drives loading: it
 * fills loadedSections through getQuestionDetails (questions, then stars and answers, then
 * passages) or through getAnalyticsData, picks a session ID, and can restore earlier answers,
 * flags, times and highlights through getAnsweredQuestions. Setting currentSectionIndex rebuilds
 * the flat index maps in refreshMapping. Setting positionInView swaps questionInView and fires the
 * view callbacks. saveState writes answers, times and flags in one transaction, and onCleared
 * saves added highlights; sectionIDs must be set before loading, since every query filters on
 * them.
 */
package com.daldevel.section_mcq_lsac.helper

import android.app.Application
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.daldevel.MyApplication
import com.daldevel.util.ContentSyncManager
import com.daldevel.util.SharedPreferenceUtility
import com.daldevel.util.Utility
import com.daldevel.util.database.CustomDatabaseHelper
import com.daldevel.util.database.RealTimeDBUtil
import io.reactivex.disposables.CompositeDisposable
import java.util.Arrays
import org.json.JSONArray

class McqLsacViewModel(application: Application) : AndroidViewModel(application) {

    enum class TextSizeOptions {
        small, default, large, XL
    }

    enum class LineSpacingOptions {
        default, medium, large
    }

    enum class StudyModes {
        studyMode, testMode
    }

    enum class SettingsOptions {
        highlight, textSize, lineSpacing, dataset, pageChange, modeChange
    }

    /**
     * Disposed in onCleared together with the ViewModel.
     */
    private val compDisp = CompositeDisposable()

    val textSizeSmall = 14.0f
    val textSizeDefault = 16.0f
    val textSizeLarge = 18.0f
    val textSizeXL = 20.0f

    val TAG = this.javaClass.simpleName

    val lineSpacingDefault = 1.0f
    val lineSpacingMedium = 3.0f
    val lineSpacingLarge = 6.0f

    /**
     * questionInViewChanged fires after every assignment to questionInView, including the one the
     * positionInView setter makes. positionInViewChanged receives the flat index of the new
     * position, or null when twoToOneMap has no entry for that pair.
     */
    var questionInViewChanged: (() -> Unit)? = null
    var positionInViewChanged : ((Int?) -> Unit)? = null

    /**
     * Set true only at the end of getData; until then the starred setter changes just the field,
     * so stars restored while loading are not marked changed or synced.
     */
    var initialized = false

    /**
     * Maps (passage index, question index) within the current section to a running flat index, and
     * oneToTwoMap holds the inverse; refreshMapping rebuilds both. Example: passages with 2 and 3
     * questions give (0,0)->0, (0,1)->1, (1,0)->2, (1,1)->3 and (1,2)->4.
     */
    var twoToOneMap = HashMap<Pair<Int, Int>, Int>()

    var oneToTwoMap = HashMap<Int, Pair<Int, Int>>()

    var highlightingEnabled = true
    var textSize: TextSizeOptions = TextSizeOptions.default
    var lineSpacing: LineSpacingOptions = LineSpacingOptions.default
    var mStudyMode: StudyModes = StudyModes.studyMode
    var highlightingType = 2
    var mSubCategoryId = -1
    /**
     * Switches getData to negative session IDs, makes getCurrentSessID ask for min instead of max,
     * and limits highlight loading to the current session.
     */
    var mIsFullExam = false

    var title: String? = ""
    /**
     * setAccommodationTimer scales this value in place, so each call multiplies the current value
     * again.
     */
    var maxTime = 2100

    /**
     * Pairs of category ID and section type, filled by setSectionIDs or setArraySectionIDs. The
     * type string chooses the ORDER BY in getQuestionDetails, and the IDs feed the cat_id filters
     * of the session, answer, flag, time and highlight queries.
     */
    var sectionIDs = ArrayList<Pair<Int, String>>()
    /**
     * Changing the section rebuilds the flat maps, totalQuestions and the answered count for that
     * section, then restarts the elapsed time at 0. If the section is not loaded yet,
     * refreshMapping leaves the maps empty and totalQuestions at 0.
     */
    var currentSectionIndex: Int = 0
        set(value) {
            field = value
            refreshMapping()

            timeElapsed = 0L
        }

    private var counterIndex = -1
    /**
     * Every assignment logs and calls onNumQuestionsAnsweredChanged, including the reset to 0 and
     * each increment in refreshMapping, so listeners see the count climb one step at a time during
     * a rebuild.
     */
    var numQuestionsAnsweredInSection = 0
        set(value) {
            field = value
            Log.e(TAG, "numQuestionsAnswered: "+field)
            onNumQuestionsAnsweredChanged.invoke(numQuestionsAnsweredInSection)
        }
    /**
     * Defaults to a no-op so the setter can call it without a null check.
     */
    var onNumQuestionsAnsweredChanged: Function1<Int, Unit> = {

    }
    /**
     * Question ID to locate; QuestionContainer's init records the load position of a matching
     * question in defaultIndex. It must be set before getData for that to happen.
     */
    var questionIDDefaultIndex = -1

    /**
     * When true in review mode, getData loads the full sections instead of only the analytics
     * questions.
     */
    var isSBClicked = false

    var totalQuestions = 0

    var timeElapsed = 0L

    /**
     * Placeholder with ID -1 until a real position is set; it is not counted by counterIndex.
     */
    var questionInView: QuestionContainer = QuestionContainer(-1, "", "", -1, "", -1)
        set(value) {
            field = value
            questionInViewChanged?.invoke()
        }

    /**
     * Order matters here: the listener gets the flat index first, then questionInView is replaced,
     * which fires questionInViewChanged. Reading currentSectionArray can start getData if the
     * section is not loaded, and a pair outside the section's bounds throws
     * IndexOutOfBoundsException.
     */
    var positionInView: Pair<Int, Int> = Pair(0, 0)
        set(value) {
            field = value
            positionInViewChanged?.invoke(twoToOneMap[field])


            val currentSection = currentSectionArray
            questionInView = currentSection[field.first].questions[field.second]


        }

    var onNavigationClickMove = true

    val currentSectionArray: ArrayList<PassageContainer>
        get() {
            // An index past the loaded sections triggers a full load, which appends to
            // loadedSections.
            if (currentSectionIndex >= loadedSections.size) {
                getData()
            }
            // Valid only while currentSectionIndex is below loadedSections.size after loading. The
            // analytics path adds a single merged entry, so only index 0 exists there.
            return loadedSections[currentSectionIndex]
        }



    /**
     * One entry per loaded section, each a list of passages in query order. Entries are only ever
     * appended, so a second getData call appends the sections again after the first set.
     */
    val loadedSections = ArrayList<ArrayList<PassageContainer>>()

    /**
     * Flat load position of the question whose ID equals questionIDDefaultIndex, set from
     * counterIndex in QuestionContainer's init; stays -1 when no question matches.
     */
    var defaultIndex = -1

    /**
     * Highest highlight_id found in highlights_bridge, read by retrieveMaxHighlightID and
     * incremented once for each new highlight set that saveHighlightsBridge writes.
     */
    private var currentHighlightID = -1


    var maxTimeAllowedSectional = 100

    /**
     * Review mode restores one stored session (answers, times, flags and highlights for
     * currentSessionID) instead of starting a new session.
     */
    var isReviewMode = false

    /**
     * For sessions that are not full exams, makes getData restore the latest stored answer of each
     * question from earlier sessions.
     */
    var isResumed = false

    var isExam = false

    /**
     * Selects the question_analytic rows that getAnalyticsData loads.
     */
    var analyticsID = 0

    /**
     * getData computes this outside review mode; in review mode the value assigned before loading
     * is used as given.
     */
    var currentSessionID: Int = 0

    /**
     * Set by saveInDB; onCleared then saves highlights even for a full exam.
     */
    var isSubmitted = false


    /**
     * Set by the starred setter once loading has finished.
     */
    var starChanged = false




    var atLeastOneQuestionAnswered = false




    /**
     * Reads the question IDs linked to analyticsID, then loads every section filtered to those IDs
     * and merges the results.
     */
    private fun getAnalyticsData() {

        val qIDs = ArrayList<Int>()



        val query = "select q_id from question_analytic where analytic_id = " + analyticsID + ";"
        val sql = CustomDatabaseHelper.getCustomDatabaseHelper(getApplication())
        val db = sql.readableDatabase
        val c: Cursor = db.rawQuery(query, null)

        while (c.moveToNext()) {
            val qid = c.getInt(0)
            qIDs.add(qid)
        }

        c.close()


        // Every section is read with the analytics question filter. All passages that keep at
        // least one question are then merged into a single list, so loadedSections gets exactly one
        // entry on this path.
        val analyticsArray = ArrayList<ArrayList<PassageContainer>>()
        for (sectionIndex in sectionIDs.indices) {
            val sectionID = sectionIDs[sectionIndex]
            // Passing qIDs makes getQuestionDetails keep only the listed questions, but passages
            // are still fetched for every reading seen in the section query.
            val sectionRAW = getQuestionDetails(sectionID, qIDs)
            analyticsArray.add(sectionRAW)
        }

        val filteredAnalyticsArray = ArrayList<PassageContainer>()
        for (sectionIndex in analyticsArray.indices) {
            val sectionArray = analyticsArray[sectionIndex]
            if (sectionArray.size > 0) {
                for (passageIndex in sectionArray.indices) {
                    val readingArray = sectionArray[passageIndex]
                    // Passages whose questions were all filtered out are dropped here. They exist
                    // because getPassageDetails fetches each reading from the unfiltered rows, so
                    // a passage with 5 questions, none in qIDs, arrives with an empty list.
                    if (readingArray.questions.size > 0) filteredAnalyticsArray.add(readingArray)
                }
            }
        }

        loadedSections.add(filteredAnalyticsArray)

    }


    /**
     * One answer choice, stored under its letter in its question's answers map. highlightID and
     * defaultHighlightLength record the stored highlight set and its segment count at load, which
     * saveHighlightsBridge compares against to find segments added since.
     */
    inner class AnswerContainer(
        val answerID: Int,
        val answerText: String,
        val answerLetter: String,
        val chosenPercentage: Float,
        val sectionID: Int,
        var highlightJSON: String = "",
        var isEliminated: Boolean = false,
        val answerExplanation: String?
    ) {
        var highlightID: Int = -1
        var defaultHighlightLength = 0

        override fun toString(): String {
            return "ANSWER: {" + answerID + ", " + answerLetter + ", " + chosenPercentage + "}"
        }

        /**
         * Adds the explanation as HTML only when asked for and when one was loaded. Passing false,
         * or an answer without an explanation, returns answerText unchanged.
         */
        fun answerTextCombined(getExplanation: Boolean): String {
            return if (!getExplanation || answerExplanation == null) answerText else answerText + "<br><br><u>Explanation</u><br>" + answerExplanation
        }
    }

    /**
     * One reading passage with the questions that share its readingID. exists is false only for
     * the fallback container that getPassageDetails builds when no reading rows come back; that
     * one has a null readingID and holds every question of the section.
     */
    inner class PassageContainer(val readingID: Int?,
                                 val passageText: String?,
                                 val setupInfo: String?,
                                 val realTimeVid: String?,
                                 val sectionID: Int,
                                 val questions: ArrayList<QuestionContainer> = ArrayList(),
                                 var highlightJSON: String = "",
                                 val exists: Boolean = true) {
        var highlightID: Int = -1
        var defaultHighlightLength = 0

        override fun toString(): String {
            return "PASSAGE: {"+readingID+", setupInfo: "+setupInfo+"}"
        }

    }

    /**
     * One question with its answers keyed by letter. Its setters notify attached listeners and
     * record changes that saveInDB later persists.
     */
    inner class QuestionContainer(val questionID: Int?,
                                  val questionText: String?,
                                  val correctAnswerLetter: String?,
                                  val readingID: Int?,
                                  val solutionInfo: String?,
                                  val sectionID: Int,
                                  val answers: HashMap<String, AnswerContainer> = HashMap(),
                                  var highlightJSON: String = "",
                                  var submittedAnswerID: Int = -1) {

        var highlightID: Int = -1
        var defaultHighlightLength = 0

        var difficulty = 0

        /**
         * Each assignment, including the restore in getTimePerQuestion, calls onTimeSpentChanged
         * if one is attached.
         */
        var timeSpent = 0L
            set(value) {
                field = value
                onTimeSpentChanged?.invoke(timeSpent)

            }

        var onTimeSpentChanged : ((Long) -> Unit)? = null

        var flagModified = false

        /**
         * Any assignment marks flagModified, even to the same value. The restore in
         * getFlaggedQuestion goes through this setter too, so restored flags are written again by
         * saveInDB.
         */
        var flagged: Boolean = false
            set(value) {
                field = value

                flagModified = true
                onFlagChanged?.invoke(value)
            }

        var onFlagChanged: ((Boolean) -> Unit)? = null

        /**
         * Before initialized is true, only the field changes. Afterwards each change of a question
         * with an ID sets starChanged and passes the new value to
         * ContentSyncManager.updateStarredStatus.
         */
        var starred: Boolean = false
            set(value) {
                field = value

                if (initialized && questionID != null) {
                    starChanged = true
                    ContentSyncManager.updateStarredStatus(getApplication(), questionID, field)
                }
            }


        /**
         * The listener runs before the field changes and receives the new letter, then the old
         * one. An empty string means unanswered, which refreshMapping and saveInDB both rely on.
         */
        var selectedLetter: String = ""
            set(value) {
                onSelectedLetterChanged?.invoke(value, field)
                field = value
            }
        /**
         * The letter restored from the answered table. saveInDB skips a question whose selection
         * still equals this value, so an unchanged restored answer is not inserted again.
         */
        var previousSessionAnswer: String = ""

        var onSelectedLetterChanged: ((String, String) -> Unit)? = null

        init {
            // counterIndex counts every question loaded by this ViewModel, across all sections,
            // starting at 0; the placeholder questionInView (ID -1) is not counted. defaultIndex
            // ends up as the position of the last question whose ID equals questionIDDefaultIndex.
            if (questionID != -1) counterIndex++
            if (questionID == questionIDDefaultIndex) {
                defaultIndex = counterIndex
            }
        }

        override fun toString(): String {
            return "QUESTION: {questionID:"+questionID+", difficulty:"+difficulty+" }"
        }



    }








    /**
     * Loads every section listed in sectionIDs and sets up the session; it must run after
     * setSectionIDs or setArraySectionIDs.
     */
    fun getData(): Int {


        var defaultIndex = -1

        // Sections are appended to loadedSections before any session lookup, because
        // getCurrentSessID and getAnsweredQuestions read questions out of loadedSections.
        if (isReviewMode && !isSBClicked) {
            getAnalyticsData()
        } else {
            var i = 0
            val size = sectionIDs.size
            while (i < size) {
                val sectionID = sectionIDs[i]
                val sectionRAW = getQuestionDetails(sectionID)
                loadedSections.add(sectionRAW)
                ++i
            }
        }




        // Review mode keeps the currentSessionID assigned beforehand and restores that session;
        // otherwise a new session ID is allocated from the stored ones.
        if (isReviewMode) getAnsweredQuestions() else {

            // Full exams count session IDs downwards from -1, other sessions upwards from 1
            val tempID = getCurrentSessID()
            // Example: a stored max of 7 gives 8, and a full exam with a stored min of -3 gives
            // -4. A tempID of 0 gives 1, or -1 for a full exam.
            currentSessionID = if (mIsFullExam) Math.min(0, tempID) - 1 else Math.max(0, tempID) + 1

            Log.e(TAG, "currentSessionID: "+currentSessionID+" tempID: "+tempID)


            // Resumed sessions that are not full exams restore earlier answers, newest first; a
            // new full exam starts with no answers, flags or highlights loaded.
            if (!mIsFullExam && isResumed) getAnsweredQuestions()

        }

        // Set last, so stars restored during loading are not treated as user changes.
        initialized = true

        return defaultIndex
    }

    /**
     * Rebuilds the flat index maps and the answered count for the current section only; afterwards
     * totalQuestions equals that section's question count.
     */
    fun refreshMapping() {

        numQuestionsAnsweredInSection = 0

        twoToOneMap = HashMap()
        oneToTwoMap = HashMap()

        totalQuestions = 0

        // Returning here avoids the currentSectionArray getter, which would otherwise call
        // getData.
        if (currentSectionIndex >= loadedSections.size) return



        for ((i, passage) in currentSectionArray.withIndex()) {
            for ((i1, question) in passage.questions.withIndex()) {
                twoToOneMap[Pair(i, i1)] = totalQuestions
                oneToTwoMap[totalQuestions] = Pair(i, i1)
                totalQuestions++
                if (question.selectedLetter != "") numQuestionsAnsweredInSection++
            }
        }
    }

    /**
     * Builds one section: reads its questions, attaches stars and answers, then groups the
     * questions under passages. When filterQuestionIDs is given, only questions with a listed ID
     * are kept.
     */
    private fun getQuestionDetails(currentLoadingSection: Pair<Int, String>, filterQuestionIDs: ArrayList<Int>? = null): ArrayList<PassageContainer> {


        // Logical Reasoning sections are ordered by question number, with bank first for some
        // categories when Utility.isBarMax() is true; other sections come grouped by reading_id,
        // then by qnum.
        val query = "select id, question, correctval, solution_info, reading_id, qnum from questions Q JOIN question_type T where Q.id = T.q_id and cat_id =  " + currentLoadingSection.first + " " + (if (currentLoadingSection.second == "Logical Reasoning") (if (Utility.isBarMax()) " ORDER BY " + (if (Arrays.asList(152, 652, 657, 800).contains(currentLoadingSection.first)) "T.qnum ASC" else "Q.bank ASC, T.qnum ASC") + ", D.session_id DESC" else " ORDER BY T.qnum ASC") else " ORDER BY Q.reading_id ASC, T.qnum ASC")
        val sql = CustomDatabaseHelper.getCustomDatabaseHelper(getApplication())
        val db = sql.readableDatabase
        val c = db.rawQuery(query, null)
        val questionArray = ArrayList<QuestionContainer>()
        val readingIDsArray = ArrayList<Int>()

        while (c.moveToNext()) {
            val questionID = c.getInt(c.getColumnIndex("id"))
            var questionText = c.getString(c.getColumnIndex("question"))
            // Removes one exact run of ten line breaks from the question HTML; shorter runs are
            // left in place.
            questionText = questionText.replace("<br /><br /><br /><br /><br /><br /><br /><br /><br /><br />", "")
            val correctAnswerLetter = c.getString(c.getColumnIndex("correctval"))
            val readingID = c.getInt(c.getColumnIndex("reading_id"))
            // Readings are collected from every row, before the filter, and a reading_id of 0 is
            // not collected.
            if (readingID != 0 && !readingIDsArray.contains(readingID)) readingIDsArray.add(readingID)
            val solutionInfo = c.getString(c.getColumnIndex("solution_info"))
            if (filterQuestionIDs == null || filterQuestionIDs.contains(questionID)) {
                val questionObj = QuestionContainer(questionID, questionText, correctAnswerLetter, readingID, solutionInfo, currentLoadingSection.first)
                questionArray.add(questionObj)
            }
        }
        c.close()

        // Stars and answers go onto the flat question list first; getPassageDetails then moves the
        // same objects into passages.
        getStarredQuestions(questionArray)
        getAnswerDetails(questionArray)

        return getPassageDetails(readingIDsArray, questionArray)
    }


    /**
     * Reads stored highlight segments for the loaded sections and attaches them as JSON array
     * strings to the matching passages, questions and answers in passageArray.
     */
    private fun loadHighlightsFromDB(passageArray: ArrayList<PassageContainer>) {


        val sectionIDs = extractSectionIDs()

        if (sectionIDs == "") return

        // Full exams and review load only the current session's highlights; other sessions take
        // every positive session ID, so practice highlights carry over between sessions.
        val highlightsQuery = if (mIsFullExam || isReviewMode) "select HB.highlight_id, HB.content_id, HB.content_type, HB.cat_id, MH.start, MH.length, MH.highlight_type, MH.highlight_order from highlights_bridge HB, mc_highlights MH where HB.cat_id in ( $sectionIDs ) and HB.session_id = $currentSessionID and HB.highlight_id = MH.highlight_id order by MH.highlight_id ASC, MH.highlight_order ASC;" else "select HB.highlight_id, HB.content_id, HB.content_type, HB.cat_id, MH.start, MH.length, MH.highlight_type, MH.highlight_order from highlights_bridge HB, mc_highlights MH where HB.cat_id in ( $sectionIDs ) and HB.session_id > 0 and HB.highlight_id = MH.highlight_id order by HB.highlight_id ASC, MH.highlight_id ASC, MH.highlight_order ASC;"

        val sql = CustomDatabaseHelper.getCustomDatabaseHelper(getApplication())
        val db = sql.readableDatabase
        val c = db.rawQuery(highlightsQuery, null)

        // Keyed by highlight_id: each key gathers the ordered segments of one highlight set.
        val passageHighlightMap = HashMap<Int?, JsonArray>()

        val readingHighlightsMap = HashMap<Int?, Int?>()
        val questionHighlightsMap = HashMap<Int?, Int?>()
        val answerHighlightsMap = HashMap<Int?, Int?>()

        var highlightID = -1
        var contentID = -1
        var contentType: String? = ""
        var catID = -1

        while (c.moveToNext()) {

            highlightID = c.getInt(c.getColumnIndex("highlight_id"))
            contentID = c.getInt(c.getColumnIndex("content_id"))
            contentType = c.getString(c.getColumnIndex("content_type"))

            catID = c.getInt(c.getColumnIndex("cat_id"))

            val start = c.getInt(c.getColumnIndex("start"))
            val length = c.getInt(c.getColumnIndex("length"))
            val highlightType = c.getInt(c.getColumnIndex("highlight_type"))
            val highlightOrder = c.getInt(c.getColumnIndex("highlight_order"))

            // Each segment becomes an object with start, length and type, the same keys
            // saveHighlightsBridge reads back when saving.
            val highlightObj = JsonObject()

            highlightObj.addProperty("start", start)
            highlightObj.addProperty("length", length)
            highlightObj.addProperty("type", highlightType)

            if (!passageHighlightMap.containsKey(highlightID)) {
                passageHighlightMap[highlightID] = JsonArray()
            }

            passageHighlightMap[highlightID]!!.add(highlightObj)

            // A later row for the same content overwrites the earlier entry, so each item keeps
            // the last highlight_id in query order.
            when (contentType) {
                "a" -> answerHighlightsMap[contentID] = highlightID
                "p" -> readingHighlightsMap[contentID] = highlightID
                "q" -> questionHighlightsMap[contentID] = highlightID
            }
        }

        for (passageContainer in passageArray) {




            // READING HIGHLIGHTS

            if (readingHighlightsMap.containsKey(passageContainer.readingID)) {
                passageContainer.highlightJSON = passageHighlightMap[readingHighlightsMap[passageContainer.readingID]].toString()
                // defaultHighlightLength stores how many segments came from the database;
                // saveHighlightsBridge compares the current array length against it.
                passageContainer.highlightID = readingHighlightsMap[passageContainer.readingID]!!

                passageContainer.defaultHighlightLength = passageHighlightMap[readingHighlightsMap[passageContainer.readingID]]!!.size()
            }

            // QUESTION HIGHLIGHTS

            for (currentQuestion in passageContainer.questions) {
                if (questionHighlightsMap.containsKey(currentQuestion.questionID)) {
                    currentQuestion.highlightJSON = passageHighlightMap[questionHighlightsMap[currentQuestion.questionID]].toString()
                    currentQuestion.highlightID = questionHighlightsMap[currentQuestion.questionID]!!

                    currentQuestion.defaultHighlightLength = passageHighlightMap[questionHighlightsMap[currentQuestion.questionID]]!!.size()
                }

                // ANSWER HIGHLIGHTS

                for (currentAnswer in currentQuestion.answers.values) {
                    // Answers are matched by answerID alone.
                    if (answerHighlightsMap.containsKey(currentAnswer.answerID)) {
                        currentAnswer.highlightJSON = passageHighlightMap[answerHighlightsMap[currentAnswer.answerID]].toString()
                        currentAnswer.highlightID = answerHighlightsMap[currentAnswer.answerID]!!

                        currentAnswer.defaultHighlightLength = passageHighlightMap[answerHighlightsMap[currentAnswer.answerID]]!!.size()
                    }
                }
            }
        }

        c.close()

    }


    /**
     * Marks the listed questions that appear in starred_question. It runs before initialized is
     * set, so the starred setter neither syncs nor sets starChanged.
     */
    private fun getStarredQuestions(questionArray: ArrayList<QuestionContainer>) {
        val questionIDs = extractQuestionIDs(questionArray)
        val query = "select id from starred_question where id in ( $questionIDs );"
        val sql = CustomDatabaseHelper.getCustomDatabaseHelper(getApplication())
        val db = sql.readableDatabase
        val c = db.rawQuery(query, null)

        while (c.moveToNext()) {
            val qID = c.getInt(0)
            questionArray.find { it.questionID == qID }!!.starred = true
        }
        c.close()
    }

    /**
     * Queries each collected reading, builds one passage per row and moves the questions with that
     * readingID into it. A question whose reading is missing from the result is placed only when
     * no passage at all is found.
     */
    private fun getPassageDetails(readingIDs: ArrayList<Int>, questionArray: ArrayList<QuestionContainer>): ArrayList<PassageContainer> {


        val readingQuery = if (Utility.isBarMax())
            "select passage, id, setup_info from reading where id in ( " + readingIDs.joinToString() + " );"
        else
            "select passage, id, setup_info, url_end from reading as r left join real_time as rt on r.id = rt.reading_id where id in ( " + readingIDs.joinToString() + " );"

        val passageArray = ArrayList<PassageContainer>()

        // With no questions left there is nothing to attach to a passage.
        if (questionArray.size == 0) return passageArray

        try {
            val sql = CustomDatabaseHelper.getCustomDatabaseHelper(getApplication())
            val db = sql.readableDatabase
            val c = db.rawQuery(readingQuery, null)
            while (c.moveToNext()) {
                val readingID = c.getInt(c.getColumnIndex("id"))
                val passageText = c.getString(c.getColumnIndex("passage"))
                val setupInfo = c.getString(c.getColumnIndex("setup_info"))
                val realTimePlaceHolder = c.getColumnIndex("url_end")
                // url_end exists only in the real_time join query; in the other branch
                // getColumnIndex returns -1 and realTimeVid stays null.
                val realTimePlaceHolderValue = if (realTimePlaceHolder == -1) null else RealTimeDBUtil.getFullRealTimeURL(c.getString(realTimePlaceHolder))
                // sectionID is taken from the first question, since one call covers a single
                // section.
                val tempPassageObj = PassageContainer(readingID, passageText, setupInfo, realTimePlaceHolderValue, questionArray[0].sectionID)
                passageArray.add(tempPassageObj)

                // Questions are placed by comparing readingID, so a question with reading_id 0
                // matches no passage row.
                for (currentQuestion in questionArray) if (currentQuestion.readingID == tempPassageObj.readingID) tempPassageObj.questions.add(currentQuestion)

            }
            c.close()
        } catch (ignored: Exception) {
        }

        // With no reading rows at all, one placeholder passage holds every question, for example
        // in a section where every reading_id is 0.
        if (passageArray.size == 0 && questionArray.size > 0) passageArray.add(PassageContainer(null, null, "", null, questionArray[0].sectionID,  questionArray, exists = false))

        return passageArray
    }

    /**
     * Reads every answer of the listed questions, joined with any explanation, and stores each
     * under its letter in its question's map. The row for the correct letter also sets the
     * question's difficulty.
     */
    private fun getAnswerDetails(questionArray: ArrayList<QuestionContainer>) {



        if (questionArray.size == 0) return

        val answerQuery = "select A.id, A.answer, A.letter, A.question, A.chosen_perc, E.explanation, E.type from answers A LEFT JOIN explanation E on A.id = E.id where A.question in ( " + extractQuestionIDs(questionArray) + " );"
        val sql = CustomDatabaseHelper.getCustomDatabaseHelper(getApplication())
        val db = sql.readableDatabase
        val c = db.rawQuery(answerQuery, null)

        while (c.moveToNext()) {
            val explanationType = c.getString(c.getColumnIndex("type"))
            val answerID = c.getInt(c.getColumnIndex("id"))
            val question = c.getInt(c.getColumnIndex("question"))
            val answerText = c.getString(c.getColumnIndex("answer"))
            val answerLetter = c.getString(c.getColumnIndex("letter"))
            val chosenPercentage = c.getFloat(c.getColumnIndex("chosen_perc"))

            // The explanation is kept only when its type is answer; other types, or no joined row,
            // give null.
            val answerExplanation = if (explanationType == "answer") c.getString(c.getColumnIndex("explanation")) else null
            val sectionID = questionArray[0].sectionID

            val currentAnswerContainer = AnswerContainer(answerID, answerText, answerLetter, chosenPercentage, sectionID, answerExplanation = answerExplanation)

            try {
                val correspondingQuestionContainer = questionArray.find { it.questionID == question }!!
                correspondingQuestionContainer.answers[currentAnswerContainer.answerLetter] = currentAnswerContainer

                if (correspondingQuestionContainer.correctAnswerLetter == answerLetter) {
                    // The share choosing the correct letter sets difficulty from 5 down to 1.
                    // Example: 0.35 gives 5, 0.45 gives 4, 0.6 gives 3, 0.8 gives 2, and 0.95
                    // gives 1.
                    correspondingQuestionContainer.difficulty = if (currentAnswerContainer.chosenPercentage <= 0.4) 5 else if (currentAnswerContainer.chosenPercentage <= 0.5) 4 else if (currentAnswerContainer.chosenPercentage <= 0.7) 3 else if (currentAnswerContainer.chosenPercentage <= 0.9) 2 else 1

                }

            } catch (e: Exception) {
            }
        }
        c.close()
    }

    private fun getCurrentSessID(): Int {

        var maxSessID = 0


        val currentSectionQuestionsArray = ArrayList<QuestionContainer>()

        for (section in loadedSections) for (passage in section) currentSectionQuestionsArray.addAll(passage.questions)

        val questionIDs = extractQuestionIDs(currentSectionQuestionsArray)
        val sectionIDs = extractSectionIDs()

        // Full exams ask for the lowest session ID and other sessions for the highest, matching
        // the two numbering directions used in getData. This reads loadedSections, so the sections
        // must be loaded before it runs.
        val query = "select " + (if (mIsFullExam) "min" else "max") + "(session_id) from answered where q_id in (" + questionIDs + ") and cat_id in (" + sectionIDs + ") "
        val sql = CustomDatabaseHelper.getCustomDatabaseHelper(getApplication())
        val db = sql.readableDatabase
        val c = db.rawQuery(query, null)

        // The aggregate yields one row, and its value becomes the result.
        while (c.moveToNext()) maxSessID = c.getInt(0)

        c.close()



        return maxSessID

    }


    /**
     * Restores highlights, each question's last answer, review-mode times and flags onto the
     * loaded questions. It reads loadedSections, so the sections must be loaded first.
     */
    private fun getAnsweredQuestions() {

        Log.e(TAG, "getAnsweredQuestions for session: "+currentSessionID)


        // Highlights are attached section by section, before answers are read.
        for (section in loadedSections)
            loadHighlightsFromDB(section)


        val currentSectionQuestionsArray = ArrayList<QuestionContainer>()

        for (section in loadedSections) for (passage in section) currentSectionQuestionsArray.addAll(passage.questions)

        val questionIDs = extractQuestionIDs(currentSectionQuestionsArray)
        val sectionIDs = extractSectionIDs()

        // Review reads only currentSessionID; otherwise rows from all sessions arrive newest
        // first.
        val query = if (isReviewMode) "select answer_id, q_id, session_id, cat_id from answered where session_id=" + currentSessionID + " and q_id in (" + questionIDs + ") and cat_id in (" + sectionIDs + ") " else "select answer_id, q_id, session_id, cat_id from answered where q_id in (" + questionIDs + ") and cat_id in (" + sectionIDs + ") ORDER BY session_id DESC"
        val sql = CustomDatabaseHelper.getCustomDatabaseHelper(getApplication())
        val db = sql.readableDatabase
        val c = db.rawQuery(query, null)

        val submittedQuestions_set = HashSet<Int>()

        var answerID: Int
        var questionID: Int
        var sessionID: Int
        var sectionID: Int

        while (c.moveToNext()) {
            answerID = c.getInt(c.getColumnIndex("answer_id"))
            questionID = c.getInt(c.getColumnIndex("q_id"))

            // Only the first row per question counts, which outside review is the newest session's
            // answer.
            if (submittedQuestions_set.contains(questionID)) continue

            submittedQuestions_set.add(questionID)



            sectionID = c.getInt(c.getColumnIndex("cat_id"))
            sessionID = c.getInt(c.getColumnIndex("session_id"))



            try {

                val currentQuestion = currentSectionQuestionsArray.find { it.questionID == questionID }!!

                currentQuestion.submittedAnswerID = answerID

                // The stored answer ID is mapped back to a letter; if that answer is not loaded,
                // submittedAnswerID is still set but no letter is selected.
                val currentAnswer = findByValue(currentQuestion.answers, answerID)

                if (currentAnswer != null) {
                    // previousSessionAnswer is set before selectedLetter, so saveInDB sees them
                    // equal and does not insert the restored answer again; an attached
                    // selectedLetter listener still fires.
                    currentQuestion.previousSessionAnswer = currentAnswer.answerLetter
                    currentQuestion.selectedLetter = currentAnswer.answerLetter
                }


            } catch (ignored: Exception) {
            }
        }

        c.close()

        // Time per question is restored only in review mode.
        if (isReviewMode) getTimePerQuestion(currentSectionQuestionsArray, questionIDs, sectionIDs)

        getFlaggedQuestion(currentSectionQuestionsArray, questionIDs, sectionIDs)

    }

    /**
     * Flags are read for currentSessionID only, so a resumed session that gets a new ID starts
     * without earlier flags.
     */
    private fun getFlaggedQuestion(questionArray: ArrayList<QuestionContainer>, qidStr: String, catIdStr: String) {

        val query = "select flagged, q_id, session_id, cat_id from flagged where session_id=" + currentSessionID + " and q_id in (" + qidStr + ") and cat_id in (" + catIdStr + ") "
        val sql = CustomDatabaseHelper.getCustomDatabaseHelper(getApplication())
        val db = sql.readableDatabase
        val c = db.rawQuery(query, null)

        var flagged: Int
        var questionID: Int
        var sectionID: Int
        var sessionID: Int

        while (c.moveToNext()) {
            flagged = c.getInt(c.getColumnIndex("flagged"))
            questionID = c.getInt(c.getColumnIndex("q_id"))
            sectionID = c.getInt(c.getColumnIndex("cat_id"))
            sessionID = c.getInt(c.getColumnIndex("session_id"))

            try {
                val currentQuestion = questionArray.find { it.questionID == questionID }!!

                // A stored 1 sets the flag; any other value clears it.
                currentQuestion.flagged = flagged == 1
            } catch (ignored: Exception) {
            }
        }
        c.close()
    }

    /**
     * Loads the stored time of each question for currentSessionID; the timeSpent setter fires any
     * attached listener.
     */
    private fun getTimePerQuestion(questionArray: ArrayList<QuestionContainer>, qidStr: String, catIdStr: String) {

        val query = "select time, q_id, session_id, cat_id from answered_time where session_id=" + currentSessionID + " and q_id in (" + qidStr + ") and cat_id in (" + catIdStr + ") "
        val sql = CustomDatabaseHelper.getCustomDatabaseHelper(getApplication())
        val db = sql.readableDatabase
        val c = db.rawQuery(query, null)

        var time: Long
        var questionID: Int
        var sectionID: Int
        var sessionID: Int

        while (c.moveToNext()) {
            time = c.getLong(c.getColumnIndex("time"))
            questionID = c.getInt(c.getColumnIndex("q_id"))
            sectionID = c.getInt(c.getColumnIndex("cat_id"))
            sessionID = c.getInt(c.getColumnIndex("session_id"))

            try {
                val currentQuestion = questionArray.find { it.questionID == questionID }!!

                currentQuestion.timeSpent = time

            } catch (ignored: Exception) {
            }
        }
        c.close()
    }

    /**
     * Joins the section IDs with ", " for SQL IN lists, dropping the trailing separator: (152, a)
     * and (800, b) give "152, 800". No sections give an empty string.
     */
    private fun extractSectionIDs(): String {
        if (sectionIDs.size == 0) return ""
        val sectionIdSB = StringBuilder()
        for (sectionIDPair in sectionIDs) sectionIdSB.append(sectionIDPair.first).append(", ")
        return sectionIdSB.substring(0, sectionIdSB.length - 2)
    }

    /**
     * Same joining for question IDs, keeping list order.
     */
    private fun extractQuestionIDs(questionArray: ArrayList<QuestionContainer>): String {
        if (questionArray.size == 0) return ""
        val questionIdSB = StringBuilder()
        for (currentQuestion in questionArray) questionIdSB.append(currentQuestion.questionID).append(", ")
        return questionIdSB.substring(0, questionIdSB.length - 2)
    }





    private fun getWritableDB(): SQLiteDatabase {
        val sql = CustomDatabaseHelper.getCustomDatabaseHelper(getApplication())
        return sql.writableDatabase
    }


    /**
     * The stored value is a percentage of extra time. Example: 50 gives 1.5 × 2100 = 3150.
     */
    fun setAccommodationTimer() {
        val additionalTime = 1.0f + SharedPreferenceUtility.getAccommodationTimerValue(getApplication()).toFloat() / 100
        maxTime = (additionalTime * maxTime).toInt()
    }

    /**
     * Each map must hold an Int under id; section_type is converted with toString, so a missing
     * key becomes the text null.
     */
    fun setSectionIDs(hashMaps: List<HashMap<String, Any>>) {

        sectionIDs = ArrayList()

        for (hashMap in hashMaps) sectionIDs.add(Pair(hashMap["id"] as Int, hashMap["section_type"].toString()))
    }


    /**
     * Keeps the given order and takes each section type from the categories table; an ID absent
     * there makes the !! throw.
     */
    fun setArraySectionIDs(array: ArrayList<Int>) {

        val catIDMapping = getMappingForSectionID(array)

        sectionIDs = ArrayList()

        for (catID in array) sectionIDs.add(Pair(catID, catIDMapping[catID]!!))
    }


    /**
     * Maps each category ID to its section_type; an empty input returns an empty map without
     * querying.
     */
    private fun getMappingForSectionID(array: ArrayList<Int>): HashMap<Int, String> {
        val mapping = HashMap<Int, String>()
        if (array.size == 0) return mapping
        val sectionIdSB = StringBuilder()
        for (sectionID in array)
            sectionIdSB.append(sectionID).append(", ")

        val query = "select id, section_type from categories where id in ( " + sectionIdSB.substring(0, sectionIdSB.length - 2) + " );"
        val sql = CustomDatabaseHelper.getCustomDatabaseHelper(getApplication())
        val db = sql.readableDatabase
        val c = db.rawQuery(query, null)

        while (c.moveToNext()) {
            val id = c.getInt(c.getColumnIndex("id"))
            val sectionType = c.getString(c.getColumnIndex("section_type"))
            mapping[id] = sectionType
        }
        c.close()
        return mapping
    }


    override fun onCleared() {

        // Highlights are saved for review, for submitted work, and for any session that is not a
        // full exam; an unsubmitted full exam saves no highlights.
        if (isReviewMode || isSubmitted || !isReviewMode && !mIsFullExam) saveHighlightsOnCleared()

        compDisp.dispose()
        MyApplication.syncUserContentPush(getApplication())

        super.onCleared()
    }

    /**
     * Writes the current starred state straight to starred_question: when starred, an insert with
     * conflict algorithm 4 (SQLiteDatabase.CONFLICT_IGNORE) leaves any existing row; otherwise the
     * row is deleted.
     */
    fun processStarred(question: QuestionContainer) {

        val value = ContentValues().apply {
            put("id", question.questionID)
        }

        if (question.starred)
            try {
                getWritableDB().insertWithOnConflict("starred_question", null, value, 4)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        else
            getWritableDB().delete("starred_question", "id=?", arrayOf(question.questionID.toString()))

    }


    /**
     * Persists answers, times and flags, then marks the session as submitted.
     */
    fun saveState() {




        saveInDB()

    }




    /**
     * Runs one transaction over every loaded question in every section, then sets isSubmitted.
     */
    private fun saveInDB() {

        val dbHandlerWrite = getWritableDB()
        dbHandlerWrite.beginTransaction()
        for (section in loadedSections) {
            for (passage in section) {
                for (question in passage.questions) {


                    // ANSWER
                    if (question.selectedLetter != "" && question.selectedLetter != question.previousSessionAnswer) {

                        processAnswered(dbHandlerWrite, question)

                        // TIME PER QUESTION
                        if (question.timeSpent !=0L) {
                            processTimeSpent(dbHandlerWrite, question)
                        }

                    }

                    // FLAGGED

                    if (question.flagModified) processFlagged(dbHandlerWrite, question)


                }
            }
        }
        dbHandlerWrite.setTransactionSuccessful()
        dbHandlerWrite.endTransaction()

        isSubmitted = true

    }

    /**
     * Writes highlight sets for every passage, question and answer in one transaction;
     * saveHighlightsBridge skips items with nothing new.
     */
    private fun saveHighlightsOnCleared() {


        val dbHandlerWrite = getWritableDB()
        dbHandlerWrite.beginTransaction()

        // Must run before saving, so new highlight IDs continue after the current maximum.
        retrieveMaxHighlightID()

        for (section in loadedSections) {
            for (passage in section) {


                // INSERT READING DETAILS + SAVE PASSAGE HIGHLIGHTS
                saveHighlightsBridge(dbHandlerWrite, passage.readingID, "p",
                        passage.highlightJSON, passage.sectionID, passage.highlightID, passage.defaultHighlightLength)

                for (currentQuestion in passage.questions) {


                    // INSERT QUESTION DETAILS + SAVE INDIVIDUAL QUESTION HIGHLIGHTS
                    saveHighlightsBridge(dbHandlerWrite, currentQuestion.questionID, "q",
                            currentQuestion.highlightJSON, currentQuestion.sectionID, currentQuestion.highlightID, currentQuestion.defaultHighlightLength)


                    // INSERT ANSWER HIGHLIGHT DETAILS + SAVE SINGLE ANSWER CHOICE HIGHLIGHT
                    for (currentAnswer in currentQuestion.answers.values) {
                        saveHighlightsBridge(dbHandlerWrite, currentAnswer.answerID, "a",
                                currentAnswer.highlightJSON, currentAnswer.sectionID, currentAnswer.highlightID, currentAnswer.defaultHighlightLength)

                    }
                }

            }
        }

        dbHandlerWrite.setTransactionSuccessful()
        dbHandlerWrite.endTransaction()

    }


    private fun retrieveMaxHighlightID() {

        val sql = CustomDatabaseHelper.getCustomDatabaseHelper(getApplication())
        val db = sql.readableDatabase
        val c = db.rawQuery("select max(highlight_id) as highlight_value from highlights_bridge;", null)


        // The max query returns a single row, whose value becomes currentHighlightID.
        if (c.count > 0) while (c.moveToNext()) currentHighlightID = c.getInt(0)

        c.close()
    }

    /**
     * Persists one item's highlight array, writing only segments added since load.
     */
    private fun saveHighlightsBridge(dbHandlerWrite: SQLiteDatabase, contentID: Int?, contentType: String?,
                                     highlightJSON: String, catID: Int, highlightID: Int, defaultHighlightLength: Int) {


        // Nothing is saved for an empty array, for content without an ID (the fallback passage),
        // or when no segments were added. Example: 3 loaded and 3 now returns here.
        if (highlightJSON == "" || contentID == null) return


        val highlightJSONArray = JSONArray(highlightJSON)

        if (highlightJSONArray.length() == 0) return

        if (defaultHighlightLength == highlightJSONArray.length()) return



        // In review mode an existing highlight set only gets the newly added entries appended
        if (highlightID != -1 && isReviewMode) {

            // Only the new tail is written, continuing the order numbers. Example: 3 loaded and 5
            // now writes orders 3 and 4 under the existing ID.
            for (highlightOrder in defaultHighlightLength until highlightJSONArray.length()) {
                val currentHighlight = highlightJSONArray.getJSONObject(highlightOrder)
                saveMcHighlight(dbHandlerWrite, highlightID,
                        currentHighlight.optInt("start", 0), currentHighlight.optInt("length", 0), currentHighlight.optInt("type", 0), highlightOrder)
            }

        } else {


            // Outside review, even an existing set gets a new ID and a full copy from order 0.
            // loadHighlightsFromDB keeps the last highlight_id per content, so the newer set is
            // the one read next time.
            currentHighlightID++

            for (highlightorder in 0 until highlightJSONArray.length()) {
                val currentHighlight = highlightJSONArray.getJSONObject(highlightorder)
                saveMcHighlight(dbHandlerWrite, currentHighlightID,
                        currentHighlight.optInt("start", 0), currentHighlight.optInt("length", 0), currentHighlight.optInt("type", 0), highlightorder)

            }

            // SAVE HIGHLIGHTS_BRIDGE
            val highlightBridgeContentValues = ContentValues().apply {

                put("highlight_id", currentHighlightID)
                put("content_id", contentID)
                put("content_type", contentType)
                put("session_id", currentSessionID)
                put("cat_id", catID)
                put("ts", Utility.getGMTTimestamp())

            }

            try {
                dbHandlerWrite.insertOrThrow("highlights_bridge", null, highlightBridgeContentValues)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

    }

    /**
     * Writes one segment row; highlight_order keeps its array position, which the loading query
     * sorts on.
     */
    private fun saveMcHighlight(dbHandlerWrite: SQLiteDatabase, currentHighlightID: Int, start: Int, length: Int, highlightType: Int, highlightOrder: Int) {
        val highlightContentValues = ContentValues().apply {
            put("highlight_id", currentHighlightID)
            put("start", start)
            put("length", length)
            put("highlight_type", highlightType)
            put("highlight_order", highlightOrder)
            put("ts", Utility.getGMTTimestamp())
        }

        try {
            dbHandlerWrite.insertOrThrow("mc_highlights", null, highlightContentValues)

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }










    /**
     * Upserts the flag for this question in the current session using conflict algorithm 5
     * (SQLiteDatabase.CONFLICT_REPLACE).
     */
    private fun processFlagged(dbHandlerWrite: SQLiteDatabase, question: QuestionContainer) {

        val flaggedContentValues = ContentValues().apply {
            put("cat_id", question.sectionID)
            put("flagged", question.flagged)
            put("session_id", currentSessionID)
            put("q_id", question.questionID)
            put("ts", Utility.getGMTTimestamp())
        }
        try {
            dbHandlerWrite.insertWithOnConflict("flagged", null, flaggedContentValues, 5)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Looks up the answer row by the selected letter, which must exist in answers. Each save
     * inserts a new row tagged with currentSessionID, so every session keeps its own answer
     * history.
     */
    private fun processAnswered(dbHandlerWrite: SQLiteDatabase, question: QuestionContainer) {
        val answerContentValues = ContentValues().apply {
            put("cat_id", question.sectionID)
            put("answer_id", question.answers[question.selectedLetter]!!.answerID)
            put("session_id", currentSessionID)
            put("q_id", question.questionID)
            put("timestamp", Utility.getGMTTimestamp())
        }
        try {
            dbHandlerWrite.insertOrThrow("answered", null, answerContentValues)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }


    /**
     * Inserts the question's time for the current session; saveInDB calls it only right after a
     * new answer.
     */
    private fun processTimeSpent(dbHandlerWrite: SQLiteDatabase, question: QuestionContainer) {

        val timeContentValues = ContentValues().apply {
            put("cat_id", question.sectionID)
            put("time", question.timeSpent)
            put("session_id", currentSessionID)
            put("q_id", question.questionID)
            put("timestamp", Utility.getGMTTimestamp())

        }

        try {
            dbHandlerWrite.insertOrThrow("answered_time", null, timeContentValues)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Scans the answers for a matching answerID and returns null when none matches.
     */
    private fun findByValue(answers: HashMap<String, AnswerContainer>, submittedAnswerID: Int): AnswerContainer? {

        for (key in answers.keys) if (answers[key]!!.answerID == submittedAnswerID) return answers[key]
        return null

    }


}
