/*
 * Shows a centred, untitled dialog whose rating bar starts from an integer score, and reports the
 * chosen score back to a listener. The bar holds half the score, so the value is doubled again on
 * the way out. The listener must be set with setOnBtnClickListener before the user acts, or
 * nothing is reported.
 */
package lili.anime.kokkuri.presentation.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.Window
import android.view.WindowManager
import android.widget.RatingBar
import android.widget.TextView

import lili.anime.kokkuri.R

class AnimeScoreDialog(
    context: Context,
    private var score: Int
) : Dialog(context) {

    interface OnBtnClickListener {
        fun onClick(score: Int)
    }

    private var mOnBtnClickListener: OnBtnClickListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_score)
        window?.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT)
        window?.setGravity(Gravity.CENTER)

        val ratingBarScore = findViewById<RatingBar>(R.id.ratingBarScore)
        // the rating bar shows half of the score
        ratingBarScore.rating = score.toFloat() / 2

        findViewById<TextView>(R.id.btnDialog).setOnClickListener {
            // For example, 3.5 stars becomes 7; toInt drops any fraction left after doubling.
            mOnBtnClickListener?.onClick((findViewById<RatingBar>(R.id.ratingBarScore).rating * 2).toInt())
            dismiss()
        }

        //cancel event
        setOnCancelListener {
            // Cancelling with back or an outside tap still reports the current bar value, the same
            // as the button does.
            mOnBtnClickListener?.onClick((findViewById<RatingBar>(R.id.ratingBarScore).rating * 2).toInt())
            dismiss()
        }
    }

    fun setOnBtnClickListener(onBtnClickListener: OnBtnClickListener) {
        this.mOnBtnClickListener = onBtnClickListener
    }
}
