/*
 * Binds FeedBackImageItem entries for the feedback image list. An entry with isImage set shows its
 * picture and a delete control, while any other entry shows the add placeholder without delete. A
 * tap on the picture goes to itemClick for both kinds, and a tap on delete goes to deleteClick,
 * leaving the caller to decide what each does.
 */
package com.syvonix.lib.applet.modules.feedback

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.modules.ext.singleClick
import com.syvonix.lib.applet.modules.imageloader.loadImage
import com.syvonix.lib.applet.widget.multitype.ItemViewBinder

class ImageListAdapter(
    private val context: Context,
    private val itemClick: (data: FeedBackImageItem) -> Unit,
    private val deleteClick: (data: FeedBackImageItem) -> Unit
) : ItemViewBinder<FeedBackImageItem, ImageListAdapter.ImageViewHolder>() {

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): ImageViewHolder {
        val itemView = inflater.inflate(R.layout.fin_applet_activity_feedback_img_item, parent, false)
        return ImageViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: ImageViewHolder, item: FeedBackImageItem) {
        if (item.isImage) {
            loadImage(context, holder.image, item.imagePath)
            // Delete is shown and wired only for real images; the placeholder branch hides it so
            // it can't be deleted.
            holder.deleteButton.visibility = View.VISIBLE
            holder.deleteButton.singleClick(500L) {
                deleteClick(item)
            }
        } else {
            holder.image.setImageResource(R.drawable.fin_applet_fdbk_sdk_group_detail_addmember)
            holder.deleteButton.visibility = View.GONE
        }
        // Set on every bind, so a recycled holder reports the item it now shows rather than an
        // earlier one.
        holder.image.singleClick(500L) {
            itemClick(item)
        }
    }

    /**
     * Looks up both views once per holder, so binding does no view search.
     */
    class ImageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val image = itemView.findViewById<ImageView>(R.id.tv_img)
        val deleteButton = itemView.findViewById<View>(R.id.ll_delete)
    }
}
