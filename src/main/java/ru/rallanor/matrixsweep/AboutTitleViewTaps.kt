/*
 * Turns a double tap on the about title view into its click; onDown accepts every touch so
 * detection continues.
 */
package ru.rallanor.matrixsweep

import android.view.GestureDetector
import android.view.MotionEvent

internal class AboutTitleViewTaps(private val view: MainActivity.AboutTitleView) :
    GestureDetector.SimpleOnGestureListener() {
    override fun onDown(event: MotionEvent): Boolean = true

    override fun onDoubleTap(event: MotionEvent): Boolean {
        view.performClick()
        return true
    }
}
