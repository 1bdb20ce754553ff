/*
 * Shows the feedback sub-types for one feedback category and opens the submit screen when one is
 * tapped. The companion start packs the category and applet id into the intent. onCreate applies
 * theme and orientation, inflates the layout and calls initView, which reads those extras back,
 * sets the title and list from the category, and wires a QuestionTypeAdapter binder whose clicks
 * go to FeedBackSubmitActivity.start.
 */
package com.syvonix.lib.applet.modules.feedback

import android.content.Context
import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.modules.ext.buildIntent
import com.syvonix.lib.applet.page.view.NavigationBar
import com.syvonix.lib.applet.utils.OrientationUtil
import com.syvonix.lib.applet.utils.ThemeModeUtil
import com.syvonix.lib.applet.widget.multitype.MultiTypeAdapter

class FeedBackTypeListActivity : BaseFeedBackActivity() {

    companion object {

        /**
         * Sub-types listed when the category is "dysfunction"; the list order is the on-screen row
         * order.
         */
        private val dysfunctionTypes = listOf(
            FeedBackSubType.CANT_OPEN_APP,
            FeedBackSubType.APP_FALL_BACK,
            FeedBackSubType.APP_STUCK,
            FeedBackSubType.WB_SCREE,
            FeedBackSubType.CRASH,
            FeedBackSubType.SURFACE_MIS,
            FeedBackSubType.SURFACE_LOAD_SLOW,
            FeedBackSubType.OTHER
        )

        /**
         * Sub-types listed for every category other than "dysfunction".
         */
        private val complaintTypes = listOf(
            FeedBackSubType.PORNOGRAPHIC,
            FeedBackSubType.ERR_GUIDE,
            FeedBackSubType.HARASS,
            FeedBackSubType.FAKE,
            FeedBackSubType.SMEAR_CAMPAIGN,
            FeedBackSubType.INCONSISTEN_SVR,
            FeedBackSubType.ILLEGAL_CRIME,
            FeedBackSubType.TORT,
            FeedBackSubType.DISINFORMATION,
            FeedBackSubType.COLL_PRI_INFO,
            FeedBackSubType.REPORT_OTHER
        )

        /**
         * The appId is stored under two keys, but initView reads it back only from the
         * "FeedBackAppletActivity" key, so that key name must match there.
         */
        fun start(context: Context, type: String, appId: String) {
            val intent = context.buildIntent(
                FeedBackTypeListActivity::class.java,
                "QUESTION_TYPE" to type,
                "FeedBackAppletActivity" to appId,
                "fin_app_id" to appId
            )
            context.startActivity(intent)
        }
    }

    lateinit var navigationBar: NavigationBar
    lateinit var rvQuestionTypes: RecyclerView

    /**
     * Starts with no binder and no items until initView registers one and sets the list.
     */
    private val typeAdapter = MultiTypeAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ThemeModeUtil.configActivityDarkMode(this, FinAppEnv.finAppConfig.uiConfig)
        OrientationUtil.configOrientation(this)
        setContentView(R.layout.fin_applet_activity_feedback_type_list)
        initStatusBar()
        initView()
    }

    private fun initView() {
        navigationBar = findViewById(R.id.navigationBar)
        rvQuestionTypes = findViewById(R.id.rv_question_types)

        // A missing extra becomes an empty string, which falls to both else branches below: the
        // complaint-and-report title and complaintTypes.
        val type = intent.getStringExtra("QUESTION_TYPE") ?: ""
        val appId = intent.getStringExtra("FeedBackAppletActivity") ?: ""

        when (type) {
            "proSuggestion" -> {
                navigationBar.setTitle(getString(R.string.fin_applet_fdbk_product_suggestions))
            }
            "dysfunction" -> {
                navigationBar.setTitle(getString(R.string.fin_applet_fdbk_abnormal_function))
            }
            else -> {
                navigationBar.setTitle(getString(R.string.fin_applet_fdbk_complaint_and_report))
            }
        }

        rvQuestionTypes.layoutManager = LinearLayoutManager(this)

        // The binder must be registered for FeedBackSubType before items of that class are set;
        // each tap passes the category, appId and the tapped sub-type's name to the submit screen.
        typeAdapter.register(FeedBackSubType::class.java, QuestionTypeAdapter(this) {
            FeedBackSubmitActivity.start(this@FeedBackTypeListActivity, type, appId, it.name)
        })

        // Only "dysfunction" selects dysfunctionTypes; any other value, including "proSuggestion",
        // lists complaintTypes.
        val list = if (type == "dysfunction") {
            dysfunctionTypes
        } else {
            complaintTypes
        }
        typeAdapter.setItems(list)

        rvQuestionTypes.adapter = typeAdapter
    }
}
