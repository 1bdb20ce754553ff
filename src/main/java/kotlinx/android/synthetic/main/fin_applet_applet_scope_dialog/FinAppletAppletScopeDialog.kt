/*
 * Extension properties that find each view of the scope dialog's layout by its id in R.id. Every
 * read calls Dialog.findViewById again, so nothing is cached and a property sees only what the
 * dialog holds at that moment. Each property's type is the view type it is read as.
 */
package kotlinx.android.synthetic.main.fin_applet_applet_scope_dialog

import android.app.Dialog
import android.widget.*
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.widget.OrientationListenLayout

/*
 * The views of the layout fin_applet_applet_scope_dialog, looked up by id on the dialog that shows
 * it, as the Kotlin Android Extensions plug-in made them.
 */

val Dialog.root: OrientationListenLayout get() = findViewById(R.id.root)
/**
 * Reading one of these in a loop searches the dialog's view tree each time; keeping the result in
 * a local avoids the repeated lookups.
 */
val Dialog.finTvTitle: TextView get() = findViewById(R.id.finTvTitle)
val Dialog.finTvAppType: TextView get() = findViewById(R.id.finTvAppType)
val Dialog.finTvApply: TextView get() = findViewById(R.id.finTvApply)
val Dialog.finTvDesc: TextView get() = findViewById(R.id.finTvDesc)
val Dialog.finTvDetail: TextView get() = findViewById(R.id.finTvDetail)
val Dialog.finTvAllowUsing: TextView get() = findViewById(R.id.finTvAllowUsing)
val Dialog.finTvAllowBackground: TextView get() = findViewById(R.id.finTvAllowBackground)
val Dialog.finTvAuthNoticeTitle: TextView get() = findViewById(R.id.finTvAuthNoticeTitle)
val Dialog.finTvAuthNotice: TextView get() = findViewById(R.id.finTvAuthNotice)
val Dialog.finIvAvatar: ImageView get() = findViewById(R.id.finIvAvatar)
val Dialog.finIvAuthInfo: ImageView get() = findViewById(R.id.finIvAuthInfo)
val Dialog.finIvAllowUsing: ImageView get() = findViewById(R.id.finIvAllowUsing)
val Dialog.finIvAllowBackground: ImageView get() = findViewById(R.id.finIvAllowBackground)
val Dialog.finIvBack: ImageView get() = findViewById(R.id.finIvBack)
val Dialog.finBtnDeny: Button get() = findViewById(R.id.finBtnDeny)
val Dialog.finBtnAllow: Button get() = findViewById(R.id.finBtnAllow)
val Dialog.finLlLocationBackground: LinearLayout get() = findViewById(R.id.finLlLocationBackground)
val Dialog.finLlButton: LinearLayout get() = findViewById(R.id.finLlButton)
val Dialog.finRlAllowUsing: RelativeLayout get() = findViewById(R.id.finRlAllowUsing)
val Dialog.finRlAllowBackground: RelativeLayout get() = findViewById(R.id.finRlAllowBackground)
val Dialog.finRlAuthNotice: RelativeLayout get() = findViewById(R.id.finRlAuthNotice)
val Dialog.finFlCustom: FrameLayout get() = findViewById(R.id.finFlCustom)
/**
 * The switcher itself, not whichever of its children it currently shows.
 */
val Dialog.finViewSwitcher: ViewSwitcher get() = findViewById(R.id.finViewSwitcher)
