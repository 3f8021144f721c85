/*
 * Shows a settings popup for one toolbar option, picked by `type`: a highlight picker, a text-size
 * picker or a line-spacing picker. When the popup opens it marks the current choice taken from the
 * shared `McqLsacViewModel`. When the user picks something, the new value is written into that
 * same model, `onClickToolbarOption` is called so the caller can apply it, and the dialog is
 * dismissed. Both reading and writing go through the model object, so the caller must read the
 * model only after the callback runs. Tapping the background closes the dialog and leaves the
 * model unchanged.
 */
package com.daldevel.section_mcq_lsac.custom_views

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatTextView
import com.like.LikeButton
import com.like.OnLikeListener
import com.daldevel.R
import com.daldevel.section_mcq_lsac.helper.McqLsacViewModel
import com.daldevel.section_mcq_lsac.helper.McqLsacViewModel.SettingsOptions

/**
 * `type` decides which panel is shown. `model` is read when the dialog opens and changed when a
 * pick is made. `onClickToolbarOption` takes no arguments, so the caller learns what changed only
 * by reading `model`.
 */
class ToolbarOptionsDialogue(context: Context, val type: SettingsOptions, val model: McqLsacViewModel, val onClickToolbarOption: () -> Unit) : Dialog(context) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Android throws if a window feature is requested after content has been added, so this
        // line must stay ahead of `setContentView`.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_mcq)
        // A tap on the outer layout acts like Back: the dialog closes without writing anything to
        // the model or calling the callback.
        findViewById<LinearLayout>(R.id.rootLayout).setOnClickListener {
            onBackPressed()
        }
        // This block makes visible only the container and pointer that match `type`. All other
        // panels keep the visibility set in the layout.
        when(type){

            SettingsOptions.highlight ->{
                findViewById<ImageView>(R.id.highlightPointer).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.highlightsContainer).visibility = View.VISIBLE
                // The initial marks are set before any like listeners are attached further down,
                // so they cannot trigger a model write or dismiss the dialog. If highlighting is
                // disabled, no button is marked. Codes 0 to 4 map to clear, underline, yellow,
                // pink and orange; any other code marks nothing. For example, enabled with type 3
                // marks only pink.
                if(model.highlightingEnabled){
                    when(model.highlightingType){
                        0 -> findViewById<LikeButton>(R.id.selectorClear).isLiked = true
                        1 -> findViewById<LikeButton>(R.id.selectorUnderline).isLiked = true
                        2 -> findViewById<LikeButton>(R.id.selectorYellow).isLiked = true
                        3 -> findViewById<LikeButton>(R.id.selectorPink).isLiked = true
                        4 -> findViewById<LikeButton>(R.id.selectorOrange).isLiked = true
                    }
                }
            }

            SettingsOptions.textSize ->{
                findViewById<ImageView>(R.id.sizePointer).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.textSizeContainer).visibility = View.VISIBLE
                // The current size is shown by turning its label black. The other labels keep
                // their layout color.
                when(model.textSize){
                    McqLsacViewModel.TextSizeOptions.small -> findViewById<AppCompatTextView>(R.id.selectorSmall).setTextColor(context.resources!!.getColor(android.R.color.black))
                    McqLsacViewModel.TextSizeOptions.default -> findViewById<AppCompatTextView>(R.id.selectorDefault).setTextColor(context.resources!!.getColor(android.R.color.black))
                    McqLsacViewModel.TextSizeOptions.large -> findViewById<AppCompatTextView>(R.id.selectorLarge).setTextColor(context.resources!!.getColor(android.R.color.black))
                    McqLsacViewModel.TextSizeOptions.XL -> findViewById<AppCompatTextView>(R.id.selectorXL).setTextColor(context.resources!!.getColor(android.R.color.black))
                }
            }

            SettingsOptions.lineSpacing -> {
                findViewById<ImageView>(R.id.spacingPointer).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.lineSpacingContainer).visibility = View.VISIBLE
                // Same marking scheme as text size, applied to the three line-spacing labels.
                when(model.lineSpacing){
                    McqLsacViewModel.LineSpacingOptions.default -> findViewById<AppCompatTextView>(R.id.selectorDefaultLine).setTextColor(context.resources!!.getColor(android.R.color.black))
                    McqLsacViewModel.LineSpacingOptions.medium -> findViewById<AppCompatTextView>(R.id.selectorMediumLine).setTextColor(context.resources!!.getColor(android.R.color.black))
                    McqLsacViewModel.LineSpacingOptions.large -> findViewById<AppCompatTextView>(R.id.selectorLargeLine).setTextColor(context.resources!!.getColor(android.R.color.black))
                }
            }

            // For these types no panel is made visible, so the dialog shows only its background.
            // Tapping that background closes it.
            SettingsOptions.dataset, SettingsOptions.pageChange, SettingsOptions.modeChange -> {
            }
        }
        // The five highlight buttons behave like radio buttons. Liking one unlikes the other four,
        // so at most one stays liked. The code stored in each handler must match the mapping used
        // when the dialog opens: underline 1, yellow 2, pink 3, orange 4, clear 0. These listeners
        // are attached whatever `type` is.
        findViewById<LikeButton>(R.id.selectorUnderline).setOnLikeListener(object : OnLikeListener {
            override fun liked(likeButton: LikeButton?) {
                findViewById<LikeButton>(R.id.selectorYellow).isLiked = false
                findViewById<LikeButton>(R.id.selectorPink).isLiked = false
                findViewById<LikeButton>(R.id.selectorOrange).isLiked = false
                findViewById<LikeButton>(R.id.selectorClear).isLiked = false
                model.highlightingEnabled = true
                model.highlightingType = 1
                // The callback runs before `dismiss`, while the model already holds the new type.
                onClickToolbarOption()
                dismiss()
            }

            // Unliking the liked button turns highlighting off but leaves `highlightingType`
            // unchanged. Because nothing is marked while highlighting is disabled, the old type is
            // not shown the next time the dialog opens.
            override fun unLiked(likeButton: LikeButton?) {
                model.highlightingEnabled = false
                onClickToolbarOption()
                dismiss()
            }
        })
        // Yellow is stored as code 2. Apart from its code and the buttons it clears, it follows
        // the underline pattern.
        findViewById<LikeButton>(R.id.selectorYellow).setOnLikeListener(object : OnLikeListener {
            override fun liked(likeButton: LikeButton?) {
                findViewById<LikeButton>(R.id.selectorUnderline).isLiked = false
                findViewById<LikeButton>(R.id.selectorPink).isLiked = false
                findViewById<LikeButton>(R.id.selectorOrange).isLiked = false
                findViewById<LikeButton>(R.id.selectorClear).isLiked = false
                model.highlightingEnabled = true
                model.highlightingType = 2
                onClickToolbarOption()
                dismiss()
            }

            override fun unLiked(likeButton: LikeButton?) {
                model.highlightingEnabled = false
                onClickToolbarOption()
                dismiss()
            }
        })
        // Pink is stored as code 3.
        findViewById<LikeButton>(R.id.selectorPink).setOnLikeListener(object : OnLikeListener {
            override fun liked(likeButton: LikeButton?) {
                findViewById<LikeButton>(R.id.selectorUnderline).isLiked = false
                findViewById<LikeButton>(R.id.selectorYellow).isLiked = false
                findViewById<LikeButton>(R.id.selectorOrange).isLiked = false
                findViewById<LikeButton>(R.id.selectorClear).isLiked = false
                model.highlightingEnabled = true
                model.highlightingType = 3
                onClickToolbarOption()
                dismiss()
            }

            override fun unLiked(likeButton: LikeButton?) {
                model.highlightingEnabled = false
                onClickToolbarOption()
                dismiss()
            }
        })
        // Orange is stored as code 4.
        findViewById<LikeButton>(R.id.selectorOrange).setOnLikeListener(object : OnLikeListener {
            override fun liked(likeButton: LikeButton?) {
                findViewById<LikeButton>(R.id.selectorUnderline).isLiked = false
                findViewById<LikeButton>(R.id.selectorYellow).isLiked = false
                findViewById<LikeButton>(R.id.selectorPink).isLiked = false
                findViewById<LikeButton>(R.id.selectorClear).isLiked = false
                model.highlightingEnabled = true
                model.highlightingType = 4
                onClickToolbarOption()
                dismiss()
            }

            override fun unLiked(likeButton: LikeButton?) {
                model.highlightingEnabled = false
                onClickToolbarOption()
                dismiss()
            }
        })
        // Picking clear does not turn highlighting off. It sets it on with code 0, so only
        // unliking a button sets `highlightingEnabled` to false.
        findViewById<LikeButton>(R.id.selectorClear).setOnLikeListener(object : OnLikeListener {
            override fun liked(likeButton: LikeButton?) {
                findViewById<LikeButton>(R.id.selectorUnderline).isLiked = false
                findViewById<LikeButton>(R.id.selectorYellow).isLiked = false
                findViewById<LikeButton>(R.id.selectorPink).isLiked = false
                findViewById<LikeButton>(R.id.selectorOrange).isLiked = false
                // For example, after liking clear, `highlightingEnabled` is true and
                // `highlightingType` is 0. The next time the dialog opens, clear is marked.
                model.highlightingEnabled = true
                model.highlightingType = 0
                onClickToolbarOption()
                dismiss()
            }

            override fun unLiked(likeButton: LikeButton?) {
                model.highlightingEnabled = false
                onClickToolbarOption()
                dismiss()
            }
        })
        // Text-size labels do not update their own color after a click, because the dialog closes
        // at once. The new selection appears only when the dialog is opened again.
        findViewById<AppCompatTextView>(R.id.selectorSmall).setOnClickListener {
            model.textSize = McqLsacViewModel.TextSizeOptions.small
            onClickToolbarOption()
            dismiss()
        }
        // Each size label writes its own option to `model.textSize`. The order is always assign,
        // notify, dismiss.
        findViewById<AppCompatTextView>(R.id.selectorDefault).setOnClickListener {
            model.textSize = McqLsacViewModel.TextSizeOptions.default
            onClickToolbarOption()
            dismiss()
        }
        findViewById<AppCompatTextView>(R.id.selectorLarge).setOnClickListener {
            model.textSize = McqLsacViewModel.TextSizeOptions.large
            onClickToolbarOption()
            dismiss()
        }
        findViewById<AppCompatTextView>(R.id.selectorXL).setOnClickListener {
            model.textSize = McqLsacViewModel.TextSizeOptions.XL
            onClickToolbarOption()
            dismiss()
        }
        // Line-spacing labels use the same assign, notify, dismiss order, writing to
        // `model.lineSpacing`.
        findViewById<AppCompatTextView>(R.id.selectorDefaultLine).setOnClickListener {
            model.lineSpacing = McqLsacViewModel.LineSpacingOptions.default
            onClickToolbarOption()
            dismiss()
        }
        findViewById<AppCompatTextView>(R.id.selectorMediumLine).setOnClickListener {
            model.lineSpacing = McqLsacViewModel.LineSpacingOptions.medium
            onClickToolbarOption()
            dismiss()
        }
        // Because every handler calls `dismiss`, each opening of the dialog can make at most one
        // pick.
        findViewById<AppCompatTextView>(R.id.selectorLargeLine).setOnClickListener {
            model.lineSpacing = McqLsacViewModel.LineSpacingOptions.large
            onClickToolbarOption()
            dismiss()
        }
    }
}
