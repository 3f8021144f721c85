/*
 * Builds horizontal ProgressBars stacked in one RelativeLayout, so bars added later draw on top of
 * earlier ones. getOverlapView seeds the data with the maximum plus two empty layers, inflates one
 * bar per entry and animates the bottom bar to full. Values in data are scaled by
 * smoothingMultiplier and stored as running sums. updateBarSync shifts a layer together with the
 * layers beneath it, while updateBar and updateBarNoAnim set a single bar.
 */
package com.daldevel.section_mcq_lsac.custom_views

import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.PorterDuff
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.ProgressBar
import android.widget.RelativeLayout
import com.daldevel.R

class MultiColorProgressCustomView(private val context : Context, private val barHeight : Int) {

    private val bars = ArrayList<RelativeLayout>()
    private val data = ArrayList<Int>()
    /**
     * Progress is scaled by 1000 so integer progress animations move in fine steps instead of
     * visible jumps.
     */
    private val smoothingMultiplier = 1000
    private val progressBarColors : Array<Int> = arrayOf( R.color.veryLightPink, R.color.veryLightPink,R.color.app_theme_color )

    fun getOverlapView(maxProgress : Int) : View {

        // A zero maximum is replaced by 100, so no bar gets max 0.
        val cProgress = if (maxProgress == 0) 100 else maxProgress

        val temp : ArrayList<Int> = ArrayList()
        temp.add(cProgress)
        temp.add(0)

        temp.add(0)

        data.clear()
        bars.clear()
        setData(temp)


        val wrapper = RelativeLayout(context)

        for (i in 0 until data.size) {
            val totalBar = LayoutInflater.from(context).inflate(R.layout.bar_chart_custom_view, wrapper, false) as RelativeLayout

            totalBar.layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
            val progressBar = totalBar.findViewById<ProgressBar>(R.id.ProgressBar)

            progressBar.layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
            progressBar.layoutParams.height = pxFromDp(context, barHeight.toFloat())
            progressBar.max = data[0]
            progressBar.secondaryProgress = data[i]

            // mutate gives this bar its own drawable state, so the color filter does not tint
            // other bars inflated from the same resource.
            val progressDrawable = progressBar.progressDrawable.mutate()
            progressDrawable.setColorFilter(context.resources.getColor(progressBarColors[i % 4]), PorterDuff.Mode.SRC_IN)
            progressBar.progressDrawable = progressDrawable


            totalBar.findViewById<View>(R.id.label).visibility = View.GONE

            bars.add(totalBar)
            wrapper.addView(totalBar)
        }

        // The bottom bar is animated to cProgress * 1000, which equals its max, so it ends fully
        // filled.
        updateBar(0, cProgress)

        return wrapper
    }

    /**
     * Scales by the horizontal physical dpi rather than the density. For example, 8 dp on a 320
     * xdpi screen gives 16 px.
     */
    fun pxFromDp(context: Context, dp: Float): Int { return Math.round(dp * (context.resources.displayMetrics.xdpi / 160)) }

    /**
     * Turns [a, b, c] into scaled values [a*1000, (b+c)*1000, b*1000]. It prepends running sums
     * over a trailing zero and then drops that zero. The seed [50, 0, 0] therefore gives [50000,
     * 0, 0].
     */
    private fun setData(temp : ArrayList<Int>){
        if (temp.size == 0)
            return

        data.add(0)// temporary base value for the stacking sums, removed below
        for (i in 1 until temp.size) {
            data.add(0, temp[i] * smoothingMultiplier + data[0])//1000 is in there to smooth the animation
        }
        data.add(0, temp[0] * smoothingMultiplier)//1000 is in there to smooth the animation
        data.removeAt(data.size -1 )
    }

    /**
     * Moves every bar from 1 up to position by the same difference, keeping their gaps. Bar 0 is
     * never touched, and an out-of-range position does nothing. With data [50000, 0, 0],
     * updateBarSync(2, 10) sets data[1] and data[2] to 10000 and animates both.
     */
    fun updateBarSync(position : Int, valueTo : Int){
        val update = valueTo * smoothingMultiplier
        if (position < data.size && position < bars.size) {

            val difference = update - data[position]
            for (i in 1..position) {
                data[i] = data[i] + difference
                val temp = data[i]
                val bar = bars[i].findViewById<ProgressBar>(R.id.ProgressBar)
                setProgressAnimate(temp, bar)
            }
        }
    }

    private fun setProgressAnimate(progressTo : Int, progressBar : ProgressBar?, duration: Long = 1500) {
        if (progressBar != null) {
            val animation = ObjectAnimator.ofInt(progressBar, "progress", progressBar.progress, progressTo)
            animation.duration = duration
            animation.interpolator = DecelerateInterpolator()
            animation.start()
        }
    }

    fun updateBar(position : Int, progressTo: Int, duration: Long = 1500){
        if (duration == 0.toLong()) {
            updateBarNoAnim(position, progressTo)
            return
        }
        val update = progressTo * smoothingMultiplier
        if (position < bars.size  && position > -1) {
            val progressBar = bars[position].findViewById<ProgressBar>(R.id.ProgressBar)
            setProgressAnimate(update, progressBar, duration)
        }
    }

    fun updateBarNoAnim(position : Int, progressTo: Int){
        val update = progressTo * smoothingMultiplier
        if (position < bars.size && position > -1) {
            val progressBar = bars[position].findViewById<ProgressBar>(R.id.ProgressBar)
            progressBar.progress = update
        }
    }
    /**
     * There is no range check here, so position must index a bar built by getOverlapView.
     */
    fun setBarColor(position : Int, color : Int){
        val progressBar = bars[position].findViewById<ProgressBar>(R.id.ProgressBar)
        val progressDrawable = progressBar.progressDrawable.mutate()
        progressDrawable.setColorFilter(context.resources.getColor(color), PorterDuff.Mode.SRC_IN)
        val progressBar2 = bars[position].findViewById<ProgressBar>(R.id.ProgressBar)
        progressBar2.progressDrawable = progressDrawable
    }
}
