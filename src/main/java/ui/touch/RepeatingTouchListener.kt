package ui.touch

import android.os.Handler
import android.view.MotionEvent
import android.view.View

/**
 * A class, that can be used as a TouchListener on any view (e.g. a Button).
 * It cyclically runs a clickListener, emulating keyboard-like behaviour. First
 * click is fired immediately, next one after the initialDelay, and subsequent
 * ones after the repeatInterval.
 *
 * The next repetition is scheduled before the onClick of the current one runs.
 */
class RepeatingTouchListener(// the delay before the first repetition (in milliseconds)
    private val initialDelay: Int,
    // takes over after initialDelay
    private val repeatInterval: Int, private val clickListener: View.OnClickListener?) : View.OnTouchListener
{
    private val handler = Handler()
    // callback for repetitive clicks
    private val repeatRunnable = object : Runnable {
        override fun run()
        {
            handler.postDelayed(this, repeatInterval.toLong())
            clickListener!!.onClick(pressedView)
        }
    }
    // the View that originated the click
    private var pressedView: View? = null

    init
    {
        if (clickListener == null) {
            throw IllegalArgumentException("null runnable")
        }
        if (initialDelay < 0 || repeatInterval < 0) {
            throw IllegalArgumentException("negative interval")
        }
    }

    override fun onTouch(view: View, motionEvent: MotionEvent): Boolean
    {
        when (motionEvent.action) {
            MotionEvent.ACTION_DOWN -> {
                handler.removeCallbacks(repeatRunnable)
                handler.postDelayed(repeatRunnable, initialDelay.toLong())
                pressedView = view
                view.isPressed = true
                clickListener!!.onClick(view)
                return true
            }

            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL
            -> {
                handler.removeCallbacks(repeatRunnable)
                pressedView!!.isPressed = false
                pressedView = null
                return true
            }
        }
        return false
    }
}
