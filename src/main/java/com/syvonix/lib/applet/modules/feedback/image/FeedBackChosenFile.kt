package com.syvonix.lib.applet.modules.feedback.image

import java.io.File

/** An image picked for feedback: its [file], and whether it is over the 10 MB limit. */
class FeedBackChosenFile(val file: File, val isOversized: Boolean)
