/*
 * Shows a full-screen pager over the MediaViewerData list that start puts in the intent extras.
 * The adapter builds each page on demand: an ImageView for images, and a VideoView with a media
 * controller for videos. Tapping an image closes the activity. A long press, where the item allows
 * it, saves the image to the album on a background thread, then shows the result in a toast on the
 * UI thread. The extra keys are private, so the activity is meant to be opened through start.
 */
package com.syvonix.lib.applet.modules.mediaviewer

import android.app.Activity
import android.app.AlertDialog
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Bundle
import android.os.Environment
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.MediaController
import android.widget.Toast
import android.widget.VideoView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.syvonix.lib.applet.modules.ext.BackgroundExecutor
import com.syvonix.lib.applet.modules.ext.isNetworkUrl
import com.syvonix.lib.applet.modules.imageloader.loadImage
import com.syvonix.lib.applet.utils.MD5Utils
import com.syvonix.lib.applet.utils.MediaStoreUtils
import com.syvonix.lib.applet.utils.MediaType
import java.io.File
import java.net.URL

/**
 * Shows images and videos full screen, one a page, swiped through, opened at the item asked for
 * (previewImage, previewMedia). A long press on an image whose item allows its menu offers to
 * save it to the photo album; a network image is downloaded into the applet's store folder first.
 */
class MediaViewerActivity : Activity() {

    /**
     * Filled in onCreate from the serialised extra. An absent or wrongly typed extra gives an
     * empty list, so the pager shows no pages.
     */
    private lateinit var items: List<MediaViewerData>
    /**
     * Folder for downloaded images; when it is null, saveToAlbum falls back to cacheDir.
     */
    private var storeDirPath: String? = null

    private lateinit var pager: ViewPager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The list arrives as an ArrayList of Serializable MediaViewerData, so the cast cannot be
        // checked at run time; as? turns a mismatch into null.
        @Suppress("UNCHECKED_CAST", "DEPRECATION")
        items = (intent.getSerializableExtra(EXTRA_MEDIA_LIST) as? ArrayList<MediaViewerData>).orEmpty()
        storeDirPath = intent.getStringExtra(EXTRA_STORE_DIR)
        pager = ViewPager(this).apply {
            setBackgroundColor(Color.BLACK)
            adapter = MediaPagerAdapter()
        }
        setContentView(pager)
        // Set after the adapter, and clamped into the list. With 5 items, index 9 becomes 4 and -1
        // becomes 0. With no items, the upper bound is lifted to 0, because coerceIn throws when
        // max is below min.
        pager.currentItem = intent.getIntExtra(EXTRA_INDEX, 0).coerceIn(0, (items.size - 1).coerceAtLeast(0))
    }

    private inner class MediaPagerAdapter : PagerAdapter() {
        override fun getCount(): Int = items.size

        /**
         * The page object that instantiateItem returns is the view itself, so an identity check is
         * enough.
         */
        override fun isViewFromObject(view: View, `object`: Any): Boolean = view === `object`

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val item = items[position]
            // Any type other than TYPE_VIDEO, unknown values included, is shown as an image.
            val view = if (item.type == MediaViewerData.TYPE_VIDEO) videoView(item) else imageView(item)
            container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            return view
        }

        /**
         * Pages that scroll out of range are removed and rebuilt on return, so a video's playback
         * position is not kept.
         */
        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            container.removeView(`object` as View)
        }
    }

    private fun imageView(item: MediaViewerData): View = ImageView(this).apply {
        scaleType = ImageView.ScaleType.FIT_CENTER
        // Network urls load asynchronously. A local path is decoded on the main thread, and
        // decodeFile returns null for a missing or undecodable file, which leaves the page blank.
        if (item.path.isNetworkUrl()) {
            loadImage(this@MediaViewerActivity, this, item.path)
        } else {
            setImageBitmap(BitmapFactory.decodeFile(item.path))
        }
        setOnClickListener { finish() }
        if (item.showMenu) {
            // Returning true consumes the long press, so the click listener does not also fire and
            // close the viewer.
            setOnLongClickListener {
                AlertDialog.Builder(this@MediaViewerActivity)
                    .setItems(arrayOf(SAVE_IMAGE)) { _, _ -> saveToAlbum(item.path) }
                    .show()
                true
            }
        }
    }

    /**
     * Videos get no tap-to-close and no save menu. The VideoView is centred at full width and its
     * natural height, and the controller is anchored to it.
     */
    private fun videoView(item: MediaViewerData): View = FrameLayout(this).apply {
        val video = VideoView(context)
        video.setMediaController(MediaController(context).also { it.setAnchorView(video) })
        video.setVideoPath(item.path)
        addView(video, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, android.view.Gravity.CENTER
        ))
    }

    /** Saves the image at [path] (downloaded into the store folder first when it is a url) to the album. */
    private fun saveToAlbum(path: String) {
        BackgroundExecutor.submit {
            val saved = try {
                val file = if (path.isNetworkUrl()) {
                    // The download is named "store_" plus MD5Utils.md5 of the url, so saving one
                    // url again reuses the same file name.
                    File(storeDirPath ?: cacheDir.absolutePath, "store_" + MD5Utils.md5(path)).apply {
                        // mkdirs creates a missing store folder. Its result is not checked; a
                        // failure shows up when the output stream opens and ends as a failed save.
                        parentFile?.mkdirs()
                        URL(path).openStream().use { input -> outputStream().use { input.copyTo(it) } }
                    }
                } else File(path)
                // The album copy is named from the current millis plus the source's extension,
                // e.g. 123456.png. A file without an extension, such as a store_ download, gets
                // .jpg.
                val name = System.currentTimeMillis().toString() + "." + (file.extension.ifEmpty { "jpg" })
                // The save counts as done only when saveToPublicDirectory returns a non-null
                // result; the target is DCIM/Camera as an image.
                MediaStoreUtils.saveToPublicDirectory(file, this, MediaType.IMAGE, name, Environment.DIRECTORY_DCIM, "Camera") != null
            } catch (e: Exception) {
                // Any download, file or store error becomes a failure toast; nothing is logged.
                false
            }
            // The task runs on the executor, and a toast must be shown from the UI thread, hence
            // runOnUiThread.
            runOnUiThread { Toast.makeText(this, if (saved) SAVED else SAVE_FAILED, Toast.LENGTH_SHORT).show() }
        }
    }

    companion object {
        private const val EXTRA_MEDIA_LIST = "mediaList"
        private const val EXTRA_INDEX = "index"
        private const val EXTRA_STORE_DIR = "storeDirPath"
        private const val SAVE_IMAGE = "保存图片"
        private const val SAVED = "已保存到相册"
        private const val SAVE_FAILED = "保存失败"

        /**
         * Opens the viewer over [activity] on [mediaList], at item [index]; [options] are the start's
         * activity options (null for none), [storeDirPath] the applet's store folder.
         */
        @JvmStatic
        fun start(activity: Activity, mediaList: List<MediaViewerData>, index: Int, options: Bundle?, storeDirPath: String) {
            // The list is copied into an ArrayList so that it travels as a Serializable extra.
            val intent = android.content.Intent(activity, MediaViewerActivity::class.java)
                .putExtra(EXTRA_MEDIA_LIST, ArrayList(mediaList))
                .putExtra(EXTRA_INDEX, index)
                .putExtra(EXTRA_STORE_DIR, storeDirPath)
            // startActivity accepts a null options bundle, which means no special launch options.
            activity.startActivity(intent, options)
        }
    }
}
