/*
 * Adds tap-and-drag highlighting, read-only overlay highlights and animated collapse/expand to a
 * text view whose text is parsed from HTML. User highlights live in two places kept side by side:
 * span objects in the shared `spans` buffer, which is what is displayed, and `SpanHolder` records
 * in `spanArray`, which `highlights_2` turns into JSON. A long press arms the touch listener,
 * which grows one span during the drag and records it on release. Overlay spans are tracked by
 * object in their own list so they can be removed without touching user highlights. Collapse and
 * expand animate the view's maximum height between measured sizes and then restore a line limit.
 */
package com.daldevel.section_mcq_lsac.custom_views

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.text.Layout
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.TextUtils
import android.text.style.BackgroundColorSpan
import android.text.style.CharacterStyle
import android.text.style.LeadingMarginSpan
import android.text.style.LineBackgroundSpan
import android.text.style.QuoteSpan
import android.text.style.UnderlineSpan
import android.util.AttributeSet
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.core.text.HtmlCompat

import com.daldevel.R

import org.json.JSONArray
import org.json.JSONObject

class SuperchargedTextView : AppCompatTextView {

    /**
     * Span being dragged out by the current gesture; it is assigned on the first tracked event,
     * which is why the touch listener checks `isInitialized` before using it.
     */
    lateinit var currentSpan: CharacterStyle
    var onHighlightsChange: ((String) -> Unit)? = null
    /**
     * Highlight style for new drags: 0 is a transparent background, 1 is an underline, and n from
     * 2 up uses `colors[n-2]`; the setter resets to 0 anything above `colors.size+1`, so with four
     * colors 5 is kept and 6 becomes 0.
     */
    var type: Int = 2
        set(value) {
            field = value
            if(value > colors.size+1) {
                field = 0
            }
        }
    var startTracking = false
    /**
     * Character offsets where the current drag began and where it is now; they may be in either
     * order.
     */
    var start: Int = 0

    var end: Int = 0

    var ownMinLines = 1

    /**
     * Line count before the first collapse; 0 means not yet recorded, and `expand` sets it to
     * `Int.MAX_VALUE`.
     */
    var ownMaxLines: Int = 0
    val TAG = this.javaClass.simpleName


    constructor(context: Context): super(context)

    constructor(context: Context, attributeSet: AttributeSet?): super(context, attributeSet)


    val _color1 = resources.getColor(R.color.yellowishTan)
    val _color2 = resources.getColor(R.color.palePink)
    val _color3 = resources.getColor(R.color.maize)
    val _color4 = resources.getColor(R.color.light_purple)

    /**
     * Only a later assignment runs this setter, and it puts `type` back to 0 when the new array no
     * longer covers it.
     */
    var colors = arrayOf(_color1, _color2, _color3, _color4)
        set(value) {
            field = value
            if (type > value.size+1){
                type = 0
            }
        }

    /**
     * Display buffer shared by every method here; each change is shown by passing it back to
     * `setText`.
     */
    var spans: Spannable = SpannableStringBuilder(HtmlCompat.fromHtml(text.toString(), HtmlCompat.FROM_HTML_MODE_LEGACY))

    val spanArray = arrayListOf<SpanHolder>()

    val overlaySpansArray = arrayListOf<SpanHolder>()

    private val overlaySpanObjects = arrayListOf<CharacterStyle>()

    val highlights_2: String
        get() {
            val jsArr = JSONArray()
            spanArray.forEach { jsArr.put(it.toJson()) }
            return jsArr.toString()
        }

    /**
     * Each holder is cut to the current text: one starting at or past the end is skipped, and one
     * that runs past it ends at the text length, so start 10 with length 20 on 25 characters spans
     * 10 to 25.
     */
    fun setInitialSpans(spanArray: ArrayList<SpanHolder>){
        spanArray.forEach {
            if(it.start < text.length) {
                val endIndex = if(it.start + it.length < text.length) it.start + it.length else text.length
                when (it.type) {
                    0 -> {
                        spans.setSpan(CustomBackgroundColorSpan(0), it.start, endIndex,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

                    }
                    1 -> {
                        spans.setSpan(CustomUnderlineSpan(), it.start, endIndex,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

                    }
                    else -> {
                        spans.setSpan(CustomBackgroundColorSpan(colors[it.type-2]), it.start, endIndex,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

                    }
                }
            }

        }
        // Spans added to `spans` are only displayed once the buffer is set again.
        setText(spans)

    }

    /**
     * Only the span objects recorded as overlays are removed, so user highlights in the same
     * buffer stay.
     */
    fun removeOverlaySpans(){
        overlaySpanObjects.forEach {
            spans.removeSpan(it)
        }
        overlaySpanObjects.clear()
        overlaySpansArray.clear()
        setText(spans)
    }

    fun setInitialText(txt: String?){
        if (txt != null) {
            spans = SpannableStringBuilder(HtmlCompat.fromHtml(txt, HtmlCompat.FROM_HTML_MODE_LEGACY))
            replaceQuoteSpans(spans, txt.length)
        } else{
            spans = SpannableStringBuilder("")
        }
        setText(spans)

    }

    /**
     * Each QuoteSpan keeps its range and flags but is drawn as a transparent block with a
     * zero-width stripe and an 80 px indent.
     */
    private fun replaceQuoteSpans(spannable: Spannable, length: Int){
        val quoteSpans = spannable.getSpans(0, length, QuoteSpan::class.java)
        quoteSpans.forEach {quoteSpan ->
            val start = spannable.getSpanStart(quoteSpan)
            val end = spannable.getSpanEnd(quoteSpan)
            val flags = spannable.getSpanFlags(quoteSpan)
            spannable.removeSpan(quoteSpan)
            spannable.setSpan(CustomQuoteSpan(Color.TRANSPARENT, 0x45454545, 0.0f, 80.0f),
                start, end, flags)
        }
    }

    /**
     * Every object adds a holder, with a missing key read as 0, and a parse error keeps the items
     * read before it; every holder in `spanArray` is then applied, including ones from earlier
     * calls.
     */
    fun setInitialHighlights(highlightsJSON: String?){
        try {
            val jsArr = JSONArray(highlightsJSON)
            val arrLength = jsArr.length()
            for(i in 0 until arrLength){
                val item = jsArr.getJSONObject(i)
                spanArray.add(SpanHolder(item.optInt("type", SpanHolder.NOCOLOR), item.optInt("start", 0), item.optInt("length", 0)))
            }

        }catch (ex: Exception){

        }
        setInitialSpans(spanArray)
    }

    fun setFreshOverlayHighlights(questionSolution: String?) {
        // Old overlays are cleared first, so a null solution leaves the text with no overlay.
        removeOverlaySpans()
        if (questionSolution == null) return else if(questionSolution == "Lall"){
            // "Lall" overlays the whole text with type 5, which is `colors[3]` with the default
            // colors.
            overlaySpansArray.add(SpanHolder(5, 0, length()))
        }else{
            try {
                val dummy = questionSolution.split('~')
                for (i in dummy.indices) {
                    if (i % 2 != 0) {
                        val str = dummy[i]
                    }
                }
            } catch (ex: Exception) {
            }
        }
        // `setInitialSpans` does not return the span objects it makes, so comparing the buffer
        // before and after the call picks them out for `removeOverlaySpans`.
        val existing = spans.getSpans(0, spans.length, CharacterStyle::class.java).toSet()
        setInitialSpans(overlaySpansArray)
        overlaySpanObjects.addAll(spans.getSpans(0, spans.length, CharacterStyle::class.java).filter { it !in existing })
    }

   /**
    * Animation length in milliseconds for collapse and expand.
    */
   val duration: Long = 200

    var isExpanded = true

    fun toggle(){
        if (isExpanded){
            collapse()
        } else{
            expand()
        }
    }

    fun expand(){
        if(visibility != View.VISIBLE) visibility = View.VISIBLE
        // With no line limit recorded as the maximum, a later `collapse` will not take `lineCount`
        // again.
        ownMaxLines = Int.MAX_VALUE
        animate(Int.MAX_VALUE, duration)
        isExpanded = true
    }

    fun collapse(){
        if(ownMaxLines == 0){
            // The first collapse takes the laid-out line count; if the view has no layout yet this
            // is 0, and the call returns with no change to the state.
            ownMaxLines = lineCount
            if(ownMaxLines <= 0) return
        }
        ellipsize = TextUtils.TruncateAt.END
        animate(ownMinLines, duration)
        isExpanded = false
    }

    /**
     * TextView holds one maximum as either lines or pixels, so the animated `maxHeight` replaces
     * the line limit while it runs; `maxLines` is set first so the new measure gives the target
     * height, for instance 400 px shrinking to 40 px for one line.
     */
    fun animate(endMaxLines: Int, duration: Long){
        var endHeight = 0
        val startHeight: Int = this.measuredHeight
        if(endMaxLines > 0) {
            this.maxLines = endMaxLines
            measure(
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))
            endHeight = measuredHeight

        }else{
            this.measure(
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY))
            endHeight = measuredHeight
        }

        // The animator changes the value through the view's `setMaxHeight`, found by the property
        // name.
        val anim = ObjectAnimator.ofInt(this, "maxHeight", startHeight, endHeight)
        anim.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                // When the run ends at its target, the limit goes back to lines, so later layouts
                // follow the line count instead of a fixed pixel height.
                if(maxHeight == endHeight && endMaxLines > 0){
                    this@SuperchargedTextView.maxLines = endMaxLines
                }
            }
        })
        anim.duration = duration
        anim.start()
    }


    /**
     * The label or arrow is set once to the current state, then again after each toggle on click.
     */
    fun setToggleController(view: View){
        if(view is ImageView){
            changeToggleViewVisibility(view)
        }
        changeToggleButtonState(view)
        view.setOnClickListener {
            toggle()
            changeToggleButtonState(view)
        }
    }

    fun changeToggleViewVisibility(view: ImageView){
        // The listener removes itself on its first call, so the check runs once the text has been
        // laid out.
        this.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener{
            override fun onPreDraw(): Boolean {
                this@SuperchargedTextView.viewTreeObserver.removeOnPreDrawListener(this)
                val lines = this@SuperchargedTextView.lineCount
                // A single line with nothing cut off has nothing to reveal, so the toggle is
                // hidden.
                if(lines == 1 && this@SuperchargedTextView.layout.getEllipsisCount(0) == 0){
                    view.visibility = View.GONE
                }else{
                    view.visibility = View.VISIBLE
                    changeToggleButtonState(view)
                }
                // Returning true lets this frame draw.
                return true
            }

        })
    }

    fun changeToggleButtonState(view: View){
        if(view is CardView){
            val textViewExpand = view.findViewById<AppCompatTextView>(R.id.text_toggle_passage_btn)
            textViewExpand.text = if(isExpanded) "Hide Passage" else "Show Passage"
        }else if(view is ImageView){
            // The arrow is turned 180 degrees while collapsed.
            view.rotation = if(isExpanded) 0.0f else 180.0f
        }

    }


     var highlightingEnabled = false
        set(value) {
            field = value
            if(value) {
                // The long press only arms highlighting; the drag that follows is handled by
                // `customOnTouchListener`, which removes itself on release, so every highlight
                // needs a new long press.
                setOnLongClickListener {
                    performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING)
                    setOnTouchListener(customOnTouchListener)
                    true
                }
            }else{
                setOnLongClickListener(null)
                setOnTouchListener(null)
            }
        }

    // Spans the range between the two offsets in whichever order they were given
    private fun setSpan(applySpan: Boolean, startIndex: Int, endIndex: Int, currentSpan: CharacterStyle?) {
        val from = if (startIndex < endIndex) startIndex else endIndex
        val to = if (startIndex < endIndex) endIndex else startIndex
        spans.setSpan(currentSpan, from, to, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        if (applySpan) {
            // Only the final call on release records a holder, for instance start 12 and end 5
            // give start 5 with length 7, in the current `type`.
            spanArray.add(SpanHolder(type, from, to - from))
        }

    }

    var customOnTouchListener: View.OnTouchListener = View.OnTouchListener { v, event ->
        v.parent.requestDisallowInterceptTouchEvent(true)
        // The listener is set during a long press, after ACTION_DOWN has already passed, so the
        // first MOVE of that gesture is what starts tracking.
        if (event.action == MotionEvent.ACTION_DOWN || (event.action == MotionEvent.ACTION_MOVE && !startTracking)) {
            startTracking = true
            start = (v as TextView).getOffsetForPosition(event.x, event.y)
            end = start
            // A new span object per gesture keeps earlier highlights in place, since each call to
            // `setSpan` only moves this one.
            currentSpan = when(type) {
                0 -> {
                   CustomBackgroundColorSpan(0)
                }
                1 -> {
                   CustomUnderlineSpan()
                }
                else -> {
                   CustomBackgroundColorSpan(colors[type-2])
                }
            }

        } else if (event.action == MotionEvent.ACTION_MOVE) {

            end = (v as TextView).getOffsetForPosition(event.x, event.y)
            // `getOffsetForPosition` returns -1 when no offset can be found, and such positions
            // are ignored.
            if (end > -1) {
                if (this::currentSpan.isInitialized) {
                    setSpan(
                        false,
                        start,
                        end,
                        currentSpan
                    ) //remove previous span and update the new span
                }
                text = spans
            }

        } else if (event.action == MotionEvent.ACTION_UP) {
            startTracking = false
            if (end > -1) {
                if (this::currentSpan.isInitialized)
                    setSpan(true, start, end, currentSpan)
            }

            text = spans
            if(this.onHighlightsChange != null)
                // Listeners get the JSON of all user highlights, overlays excluded.
                onHighlightsChange!!.invoke(highlights_2)

            v.setOnTouchListener(null)

        }
        // Every event is consumed, so the text view's own touch handling does not run while
        // highlighting.
        true
    }



     /**
      * Clears the paint's background color before underlining, so the underlined range draws
      * without the fill left by a background span drawn before it.
      */
     class CustomUnderlineSpan: UnderlineSpan(){
        override fun updateDrawState(ds: TextPaint) {
            ds.bgColor = 0
            super.updateDrawState(ds)
        }
    }

     /**
      * Turns the underline off before setting the fill, so with color 0 (type 0) the range shows
      * neither underline nor highlight from spans drawn before it.
      */
     class CustomBackgroundColorSpan(color: Int): BackgroundColorSpan(color){
        override fun updateDrawState(textPaint: TextPaint) {
            textPaint.isUnderlineText = false
            super.updateDrawState(textPaint)
        }
    }



    inner class CustomQuoteSpan(private val backgroundColor: Int, private val stripeColor: Int,
                                private val stripeWidth: Float, private val gap: Float): LeadingMarginSpan, LineBackgroundSpan {
        override fun getLeadingMargin(first: Boolean): Int {
            // The indent is the stripe plus the gap, truncated, which is 80 px for the values used
            // by `replaceQuoteSpans`.
            return (stripeWidth + gap).toInt()
        }

        override fun drawLeadingMargin(
            c: Canvas,
            p: Paint,
            x: Int,
            dir: Int,
            top: Int,
            baseline: Int,
            bottom: Int,
            text: CharSequence,
            start: Int,
            end: Int,
            first: Boolean,
            layout: Layout
        ) {
            val style: Paint.Style? = p.style
            val color = p.color
            p.apply {
                this.style = Paint.Style.FILL
                this.color = stripeColor
            }
            // `dir` is -1 for right-to-left paragraphs, so the stripe then extends leftward from
            // `x`.
            c.drawRect(x.toFloat(), top.toFloat(), x + dir * stripeWidth, bottom.toFloat(), p)
            // Style and color are restored because the same paint draws the text that follows.
            p.apply {
                this.style = style
                this.color = color
            }
        }

        override fun drawBackground(
            c: Canvas,
            p: Paint,
            left: Int,
            right: Int,
            top: Int,
            baseline: Int,
            bottom: Int,
            text: CharSequence,
            start: Int,
            end: Int,
            lnum: Int
        ) {
            val paintColor = p.color
            p.color = backgroundColor
            // Fills the whole line box in the background color, then restores the paint color.
            c.drawRect(left.toFloat(), top.toFloat(), right.toFloat(), bottom.toFloat(), p)
            p.color = paintColor
        }

    }

    /**
     * Saved form of one highlight: a style number as used by `type`, a start offset and a length
     * in characters.
     */
    class SpanHolder(val type: Int, val start: Int, val length: Int) {

        companion object {
            const val NOCOLOR = 0
            const val UNDERLINE = 1

        }

        /**
         * The keys match those read by `setInitialHighlights`, so this output can be read back in.
         */
        fun toJson(): JSONObject {
            val jsonObj = JSONObject()
            jsonObj.put("type", type)
            jsonObj.put("start", start)
            jsonObj.put("length", length)
            return jsonObj
        }
    }

}
