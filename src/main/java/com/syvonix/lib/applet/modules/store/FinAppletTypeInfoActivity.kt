/*
 * Shows, in one plain text view, why an applet was not opened. start puts the build type into the
 * intent, showError puts the error's title and message, and show joins whichever of these the
 * current intent carries, one per line. Both open the screen as single-top, so a request that
 * arrives while it is on top comes through onNewIntent and replaces the text instead of stacking a
 * second screen.
 */
package com.syvonix.lib.applet.modules.store

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import com.syvonix.lib.applet.model.Error

/**
 * The screen shown instead of an applet that could not be started (a trial or review build the
 * user may not open, a failed check): the build type, then the error's title and message.
 */
class FinAppletTypeInfoActivity : Activity() {

    private lateinit var textView: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        textView = TextView(this)
        setContentView(textView)
        show(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent keeps getIntent in step with what is shown.
        setIntent(intent)
        show(intent)
    }

    private fun show(intent: Intent) {
        // Missing extras are dropped, so a start intent shows only the type and a showError intent
        // only the title and message.
        textView.text = listOfNotNull(
            intent.getStringExtra(EXTRA_TYPE),
            intent.getStringExtra(EXTRA_TITLE),
            intent.getStringExtra(EXTRA_MESSAGE)
        ).joinToString("\n")
    }

    companion object {
        private const val EXTRA_TYPE = "appletType"
        private const val EXTRA_TITLE = "title"
        private const val EXTRA_MESSAGE = "message"

        private fun intent(context: Context, singleTask: Boolean) =
            Intent(context, FinAppletTypeInfoActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                // Starting from a non-activity context needs a new task. The caller can also ask
                // for one: start does so when either single-task or single-process is asked.
                if (context !is Activity || singleTask) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }

        /** Opens the screen for an applet of [appletType]. */
        fun start(context: Context, appletType: String, isSingleTask: Boolean, isSingleProcess: Boolean) {
            context.startActivity(intent(context, isSingleTask || isSingleProcess).putExtra(EXTRA_TYPE, appletType))
        }

        /** Shows [error] on the screen, opening it if it isn't open. */
        fun showError(context: Context, error: Error) {
            context.startActivity(
                intent(context, false)
                    .putExtra(EXTRA_TITLE, error.title)
                    .putExtra(EXTRA_MESSAGE, error.message)
            )
        }
    }
}
