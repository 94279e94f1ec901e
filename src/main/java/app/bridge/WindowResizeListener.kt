/*
 * Sets the dialog window to each animated height while keeping full width (-1 is match parent),
 * and skips frames while the dialog has no window.
 */
package app.bridge

import android.animation.ValueAnimator

internal class WindowResizeListener(val host: ServerPickerDialog) : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(animation: ValueAnimator) {
        val window = host.dialog.window
        if (window != null) {
            val newHeight = animation.animatedValue as Int
            window.setLayout(-1, newHeight)
        }
    }
}
