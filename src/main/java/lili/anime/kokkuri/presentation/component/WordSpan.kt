/*
 * Makes one word of a text clickable. A tap reports the word to the listener and redraws the host
 * view, and the word is never drawn underlined.
 */
package lili.anime.kokkuri.presentation.component

import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View

import lili.anime.kokkuri.presentation.screen.clicklisteners.WordClickListener

class WordSpan(
    private val thisWord: String,
    private val wordClickListener: WordClickListener
) : ClickableSpan() {

    private var textpaint: TextPaint? = null

    override fun onClick(widget: View) {
        wordClickListener.onWordClicked(thisWord)

        changeSpanBgColor(widget = widget)
    }

    override fun updateDrawState(ds: TextPaint) {

        // Only the first paint the framework passes in is kept, and changeSpanBgColor later
        // reapplies the draw state to that stored paint.
        if (textpaint == null) {
            textpaint = ds
        }

        ds.isUnderlineText = false
    }

    private fun changeSpanBgColor(widget: View) {
        textpaint?.let { updateDrawState(it) }
        widget.invalidate()
    }
}
