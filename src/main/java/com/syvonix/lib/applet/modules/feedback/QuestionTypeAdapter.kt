/*
 * Binds FeedBackSubType values as text rows, resolving each title from its titleRes through
 * getLocalResString and sending a tap anywhere on the row to itemClick with that sub-type.
 */
package com.syvonix.lib.applet.modules.feedback

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.modules.ext.getLocalResString
import com.syvonix.lib.applet.modules.ext.singleClick
import com.syvonix.lib.applet.widget.multitype.ItemViewBinder

class QuestionTypeAdapter(
    private val context: Context,
    private val itemClick: (data: FeedBackSubType) -> Unit
) : ItemViewBinder<FeedBackSubType, QuestionTypeAdapter.QuestionTypeViewHolder>() {

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): QuestionTypeViewHolder {
        val itemView = inflater.inflate(R.layout.fin_applet_activity_feedback_type_item, parent, false)
        return QuestionTypeViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: QuestionTypeViewHolder, item: FeedBackSubType) {
        holder.title.text = context.getLocalResString(item.titleRes)
        // The listener is replaced on each bind, so a recycled row reports its current sub-type;
        // 500L is passed as singleClick's interval.
        holder.itemView.singleClick(500L) {
            itemClick(item)
        }
    }

    /**
     * Finds the title TextView once, when the holder is created.
     */
    class QuestionTypeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val title = itemView.findViewById<TextView>(R.id.tv_question_type)
    }
}
