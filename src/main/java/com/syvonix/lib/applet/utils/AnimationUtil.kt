/*
 * Provides two ways to slide a view: view animations that move only its drawing by its own height,
 * and value animators that change its top margin so that the layout itself moves. The margin
 * animations need layout params that carry margins.
 */
package com.syvonix.lib.applet.utils

import android.animation.Animator
import android.animation.ValueAnimator
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.TranslateAnimation

/** The tab bar's slide animations. */
class AnimationUtil {

    companion object {

        /** Slides a view up from below its place into it. */
        fun createShowAnimation(duration: Long): TranslateAnimation =
            TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 0f).apply { this.duration = duration }

        /** Slides a view down out of its place. */
        fun createHideAnimation(duration: Long): TranslateAnimation =
            TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 1f).apply { this.duration = duration }

        /** Moves [view]'s top margin from [from] (negative: above its place) to 0. */
        fun animateShow(view: View, from: Int, duration: Long, listener: Animator.AnimatorListener?) =
            animateTopMargin(view, from, 0, duration, listener)

        /** Moves [view]'s top margin from 0 to [to] (negative: up out of its place). */
        fun animateHide(view: View, to: Int, duration: Long, listener: Animator.AnimatorListener?) =
            animateTopMargin(view, 0, to, duration, listener)

        /**
         * Runs an int animator from from to to and writes each value into topMargin; a view whose
         * params carry no margins does not move, but the listener still gets its start and end
         * callbacks.
         */
        private fun animateTopMargin(view: View, from: Int, to: Int, duration: Long, listener: Animator.AnimatorListener?) {
            ValueAnimator.ofInt(from, to).apply {
                this.duration = duration
                addUpdateListener {
                    (view.layoutParams as? ViewGroup.MarginLayoutParams)?.let { params ->
                        params.topMargin = it.animatedValue as Int
                        // Needed because changing the params object in place does not by itself
                        // trigger a layout pass.
                        view.requestLayout()
                    }
                }
                listener?.let { addListener(it) }
                start()
            }
        }
    }
}
