/*
 * Extension helpers for Android views. They add up layout offsets through the parent chain to
 * place a view relative to an ancestor, and keep one pending delayed callback per view in a view
 * tag so that a new post replaces the old one. They also count how many lines a TextView's text
 * needs at a given width, by building a StaticLayout from the view's own text settings, and find
 * which line the cursor is on.
 */
package com.syvonix.lib.applet.modules.ext

import android.graphics.Point
import android.os.Build
import android.text.Layout
import android.text.StaticLayout
import android.text.TextDirectionHeuristics
import android.view.View
import android.widget.TextView
import androidx.annotation.RequiresApi
import com.syvonix.lib.applet.R

internal fun View.isVisible() = this.visibility == View.VISIBLE

fun View.getRelativePositionTo(viewId: Int): Point {
    return Point(getRelativeLeftTo(viewId), getRelativeTopTo(viewId))
}

/**
 * Adds this view's top to each ancestor's top, climbing until the direct parent has the given id.
 * For example, a view at top 10 inside a parent at top 20 whose parent is the target gives 10 + 20
 * = 30. Only parents are checked against the id, not this view itself. If no ancestor matches, the
 * sum runs up to the root, where the parent is no longer a View.
 */
fun View.getRelativeTopTo(viewId: Int): Int {
    val view = this
    return if (view.parent is View) {
        if ((view.parent as View).id == viewId) {
            view.top
        } else {
            view.top + (view.parent as View).getRelativeTopTo(viewId)
        }
    } else {
        view.top
    }
}

/**
 * Same parent walk as getRelativeTopTo, adding left offsets instead of top offsets.
 */
fun View.getRelativeLeftTo(viewId: Int): Int {
    val view = this
    return if (view.parent is View) {
        if ((view.parent as View).id == viewId) {
            view.left
        } else {
            view.left + (view.parent as View).getRelativeLeftTo(viewId)
        }
    } else {
        view.left
    }
}

/**
 * Cancelling first means at most one remembered runnable is pending per view, so calling again
 * restarts the delay rather than queuing a second callback.
 */
internal fun View.postDelayWithRemember(delayMillis: Long, callback: Runnable) {
    val view = this
    cancelRememberedPostDelayed()
    val runnable = Runnable {
        // The tag is cleared before the callback runs, so a later cancel finds nothing to remove
        // and a callback that posts again is not cancelled by its own run.
        view.setTag(R.id.fin_applet_delay_runnable, null)
        callback.run()
    }
    view.setTag(R.id.fin_applet_delay_runnable, runnable)
    view.postDelayed(runnable, delayMillis)
}

internal fun View.cancelRememberedPostDelayed() {
    val view = this
    // The safe cast yields null when the tag is unset or holds something else, making the cancel a
    // no-op.
    val runnable = view.getTag(R.id.fin_applet_delay_runnable) as? Runnable
    if (runnable != null) {
        view.removeCallbacks(runnable)
        view.setTag(R.id.fin_applet_delay_runnable, null)
    }
}

internal fun TextView.getTextLineCount(maxWidth: Int): Int {
    // Compound padding is subtracted so the layout width matches the text area. For example,
    // maxWidth 300 with paddings of 20 and 20 leaves 260.
    val width = maxWidth - compoundPaddingLeft - compoundPaddingRight
    val layout = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        createLayoutWithBuilder(width)
    } else {
        @Suppress("DEPRECATION")
        createLayout(width)
    }
    var lineCount = layout.lineCount
    // getMaxLines() returns -1 when the limit is not given in lines
    if (maxLines in 0..(lineCount - 1)) {
        lineCount = maxLines
    }
    return lineCount
}

@RequiresApi(Build.VERSION_CODES.M)
private fun TextView.createLayoutWithBuilder(width: Int): StaticLayout {
    // Copies the view's spacing, padding, break and hyphenation settings so the measured line
    // count matches what the TextView would lay out. A maxLines of -1 is passed as
    // Integer.MAX_VALUE, meaning no limit.
    val builder = StaticLayout.Builder.obtain(text, 0, text.length, paint, width)
        .setAlignment(Layout.Alignment.ALIGN_NORMAL)
        .setTextDirection(TextDirectionHeuristics.FIRSTSTRONG_LTR)
        .setLineSpacing(lineSpacingExtra, lineSpacingMultiplier)
        .setIncludePad(includeFontPadding)
        .setBreakStrategy(breakStrategy)
        .setHyphenationFrequency(hyphenationFrequency)
        .setMaxLines(if (maxLines == -1) Integer.MAX_VALUE else maxLines)

    // setJustificationMode exists only from API 26.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        builder.setJustificationMode(justificationMode)
    }
    if (ellipsize != null && keyListener == null) {
        // For ellipsize, use the static layout builder.
        builder.setEllipsize(ellipsize)
            .setEllipsizedWidth(width)
    }
    return builder.build()
}

@Suppress("DEPRECATION")
private fun TextView.createLayout(width: Int): StaticLayout {
    // The pre-API-23 constructor takes no line limit, break strategy or hyphenation setting, and
    // ellipsizes at the full width whenever ellipsize is set.
    return StaticLayout(
        text,
        0,
        text.length,
        paint,
        width,
        Layout.Alignment.ALIGN_NORMAL,
        lineSpacingMultiplier,
        lineSpacingExtra,
        includeFontPadding,
        ellipsize,
        width
    )
}

/**
 * Returns the 1-based line of the cursor, or -1 if there is no selection or no layout yet.
 */
fun TextView.getCursorLine(): Int {
    val start = selectionStart
    if (start == -1) {
        return -1
    }
    val textLayout = layout ?: return -1
    // getLineForOffset is 0-based, so a cursor on the second line returns 2.
    return textLayout.getLineForOffset(start) + 1
}
