/*
 * Shows a full-screen dialog with a transparent background, a title, a message and a
 * fifteen-minute countdown drawn as a DecoView ring. onCreate builds the window and views, then
 * setUpTimer adds a full background track and an empty foreground series and starts an RxJava
 * interval. Each tick recomputes mTimeRemaining, animates the foreground series and rewrites the
 * time label. The dialog dismisses itself at zero, or earlier through the skip button or a touch
 * outside. The subscription is disposed when the window detaches.
 */
package com.daldevel.section_mcq_lsac.custom_views

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.ViewGroup
import android.view.Window
import androidx.appcompat.widget.AppCompatTextView
import com.hookedonplay.decoviewlib.DecoView
import com.hookedonplay.decoviewlib.charts.SeriesItem
import com.hookedonplay.decoviewlib.events.DecoEvent
import com.daldevel.R
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import java.util.concurrent.TimeUnit

class CooldownTimer(context: Context,
                    val title : String,
                    val message : String) : Dialog(context) {
    /**
     * 900 seconds, which is fifteen minutes. Both the ring ranges and the tick arithmetic derive
     * from it.
     */
    private val mMaxTime = 900 // in seconds
    private var mTimerObservable : Disposable? = null
    private var mTimeRemaining : Long = mMaxTime.toLong()
    private val TAG = this.javaClass.simpleName

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)


        // Window features must be requested before setContentView, so this call cannot move below
        // it.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.mcq_cooldown_timer)
        setUpWindow()

        val titleTxtView : AppCompatTextView = findViewById(R.id.titleTextView)
        titleTxtView.text = title

        val subtitleTxtView : AppCompatTextView = findViewById(R.id.subtitleTextView)
        subtitleTxtView.text = message

        setUpTimer()
        findViewById<AppCompatTextView>(R.id.skipBtn).setOnClickListener { dismiss() }
    }


    private fun setUpWindow(){
        this.window!!.setBackgroundDrawableResource(android.R.color.transparent)
        val wlp = this.window!!.attributes
        wlp.height = ViewGroup.LayoutParams.MATCH_PARENT
        wlp.width = ViewGroup.LayoutParams.MATCH_PARENT
        this.window!!.attributes = wlp
        this.setCanceledOnTouchOutside(true)
        this.setCancelable(true)
    }

    private fun setUpTimer() {
        val decoView : DecoView = findViewById(R.id.decoView)

        // The background track spans 0 to mMaxTime and starts already full.
        val seriesItem1 = SeriesItem.Builder(context.resources.getColor(R.color.veryLightPink))
            .setRange(0f, mMaxTime.toFloat(), mMaxTime.toFloat())
            .setInitialVisibility(true)
            .setSpinDuration(500)
            .setLineWidth(50f)
            .build()

        val idx1 = decoView.addSeries(seriesItem1)

        // The foreground series starts at 0 and is driven to negative values by the event below
        // and by each tick.
        val seriesItem = SeriesItem.Builder(context.resources.getColor(R.color.cooldownSeriesItemColor))
            .setRange(0f, mMaxTime.toFloat(), 0f)
            .setInitialVisibility(true)
            .setSpinDuration(500)
            .setLineWidth(15f)
            .build()

        val idx2 = findViewById<DecoView>(R.id.decoView).addSeries(seriesItem)
        // The track is held at its maximum immediately, and 100 ms later the foreground series is
        // moved to minus mMaxTime.
        findViewById<DecoView>(R.id.decoView).addEvent(
            DecoEvent.Builder((mMaxTime).toFloat())
                .setIndex(idx1)
                .setDelay(0)
                .build()
        )
        findViewById<DecoView>(R.id.decoView).addEvent(
            DecoEvent.Builder((mMaxTime * -1).toFloat())
                .setIndex(idx2)
                .setDelay(100)
                .build()
        )
        fireTimer(idx2)
    }

    private fun fireTimer(idx : Int){
        // interval emits 0, 1, 2 and so on, one second apart, starting after the first second. The
        // first tick therefore shows 15:00, and tick 900, about 901 seconds in, reaches zero.
        // Results are observed on the main thread because they touch views.
        mTimerObservable = Observable.interval(1,  TimeUnit.SECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onNext = {
                    mTimeRemaining = mMaxTime - it
                    findViewById<DecoView>(R.id.decoView).addEvent(
                        DecoEvent.Builder((mTimeRemaining * -1).toFloat())
                            .setIndex(idx)
                            .setDelay(0)
                            .setDuration(1300)
                            .setInterpolator { f -> f }
                            .build()
                    )
                    findViewById<AppCompatTextView>(R.id.timerTextContainer).text = translateTimeLongToString(mTimeRemaining)

                    if (mTimeRemaining == 0L)
                        dismiss()
                },
                onError = {
                    Log.e(TAG, "error: ${it.localizedMessage}")
                },
                onComplete = { }
            )
    }

    /**
     * Formats seconds as unpadded minutes and zero-padded seconds. For example, 125 gives "2:05",
     * 900 gives "15:00" and -65 gives "-1:05".
     */
    private fun translateTimeLongToString(_timeLeft : Long) : String {
        var timeLeft = _timeLeft
        val negative = timeLeft < 0
        if (negative) timeLeft *= -1
        val mins = timeLeft / 60
        val minsStr = if (mins < 10) "$mins" else "$mins"
        val secs = timeLeft % 60
        val secsStr = if (secs < 10) "0$secs" else "$secs"
        return "${if (negative) "-" else ""}$minsStr:$secsStr"
    }

    override fun onDetachedFromWindow() {
        mTimerObservable?.dispose()
        super.onDetachedFromWindow()
    }
}
