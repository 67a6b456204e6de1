/*
 * Runs a media picker screen that pages recent images from MediaStore into a grid. It also scans
 * every image in the background to build an album list, and can show a paged video list or the
 * images of one folder. On confirm it turns the selection into files: GIFs are resized, images are
 * compressed or copied, and videos can be compressed behind a progress dialog with a skip button.
 * The resulting paths go back to the caller in the result Intent. Two counters drop stale work:
 * requestId guards image page queries and generation guards album scans. reloadAll must run first,
 * because it resets the shared path lists and maps before either query starts.
 */
package ak.im.ui.activity

import ak.application.AKApplication
import ak.im.R
import ak.im.ContactTypes
import ak.im.module.ImageFolder
import ak.im.module.LogStepEvent
import ak.im.module.MediaBasicInfo
import ak.im.sdk.manager.AKeyManager
import ak.im.sdk.manager.UserManager
import im.ui.view.FolderPopupWindow
import im.ui.view.ImageGridAdapter
import ak.im.uitls.AKCCheckPoint
import app.im.utils.AkeyChatUtils
import app.im.utils.FileUtil
import app.im.utils.ImageCompressUtil
import app.im.utils.Log
import app.im.utils.MediaFileUtil
import app.im.utils.NormalLogDispatcher
import app.im.utils.ServerTimeUtil
import app.im.utils.StringUtils
import ak.view.AKeyPGDialog
import config.OneKeyLoginConfig
import databinding.ActivityImageGridViewBinding
import display.DisplayUtils
import event.PhotoEvent
import gif.GifResizer

import android.annotation.SuppressLint
import android.content.ContentResolver
import android.content.ContentUris
import android.content.Intent
import android.database.Cursor
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.AbsListView
import android.widget.Button
import android.widget.GridView
import android.widget.TextView

import androidx.annotation.OptIn
import androidx.core.content.ContextCompat
import androidx.media3.common.util.UnstableApi
import androidx.media3.transformer.ProgressHolder
import androidx.media3.transformer.Transformer

import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.doAsync

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.Collections
import java.util.Comparator
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicInteger

/**
 * 选择图片的 view
 */
@OptIn(UnstableApi::class)
class ImageGridViewActivity : SwipeBackActivity(), FolderPopupWindow.OnImageDirSelected {
    companion object {
        private const val TAG = "ImageGridViewActivity"
        private const val PREF_IMAGE_GRID_METRICS = "image_grid_metrics"
        private const val KEY_SLOW_LOAD_SLS_TIME = "image_grid_slow_load_sls"
        /**
         * 24 * 60 * 60 * 1000 ms is 86,400,000 ms, one day; reportSlowFirstPage sends at most one
         * slow-load metric per interval.
         */
        private const val SLOW_LOAD_SLS_INTERVAL = 24 * 60 * 60 * 1000L
        /**
         * Non-final folder snapshots reach the UI at most once per 300 ms; a final snapshot skips
         * this limit.
         */
        private const val SNAPSHOT_THROTTLE_MS = 300L
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The window feature is requested before super.onCreate and before setContentView, because
        // Android rejects it once content has been added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        binding = ActivityImageGridViewBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Kept for createFolderPopupWindow, which sizes the album popup to 70% of this height.
        screenHeight = iBaseActivity.screenHeight
        if (null != intent) {
            // purpose decides the selection limit, which title views are hidden, and how the
            // confirm button builds its result.
            purpose = intent.getStringExtra("purpose")
        }

        // When this extra is true, the permission tip is shown with two tappable parts: one asks
        // for access again and one opens app settings.
        val readPermission = intent.getBooleanExtra("READ_MEDIA_VISUAL_USER_SELECTED", false)
        binding.tvPermissionTip.visibility = if (readPermission) View.VISIBLE else View.GONE
        val grantAgainText = StringUtils.getString(context, R.string.manager_choose_img_2)
        val settingsText = StringUtils.getString(context, R.string.manager_choose_img_4)
        val prefix = StringUtils.getString(context, R.string.manager_choose_img_1)

        val orAllowAllText = StringUtils.getString(context, R.string.manager_choose_img_3)

        // The tip is four localized pieces joined in order; the tappable ranges are found later
        // with indexOf on this joined text.
        val fullText = prefix + grantAgainText + orAllowAllText + settingsText
        val ssb = SpannableString(fullText)
        // A black span over the whole text sets the base color; the two clickable spans then
        // recolor their own ranges in updateDrawState.
        ssb.setSpan(
            ForegroundColorSpan(resources.getColor(R.color.black)),
            0,
            fullText.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        val colorClicked = resources.getColor(R.color.btn_login_beep)
        // The span covers the first occurrence of grantAgainText in fullText.
        val grantAgainStart = fullText.indexOf(grantAgainText)
        ssb.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                // Asks for media permissions again; when the request emits on the main thread,
                // reloadAll rebuilds both the image page and the album list.
                AkeyChatUtils.getRequestWriteAndReadPermissionsAgain(iBaseActivity.rxPermissions)
                    .observeOn(AndroidSchedulers.mainThread())
                    .`as`(bindAutoDispose())
                    .subscribe(Consumer {
                        Log.i(TAG, "getRequestWriteAndReadPermissionsAgain granted, reload images+album")
                        reloadAll()
                    })
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                // Clickable parts take the highlight color with no underline, unlike the default
                // link look.
                ds.color = colorClicked
                ds.isUnderlineText = false
            }

        }, grantAgainStart, grantAgainStart + grantAgainText.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        // indexOf finds the first place settingsText occurs in the joined text, as with the range
        // above.
        val settingsStart = fullText.indexOf(settingsText)
        ssb.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                // Opens the system settings for the app and closes the picker, so the user must
                // open it again once access is changed.
                AkeyChatUtils.gotoApplicationSetting()
                finish()
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.color = colorClicked
                ds.isUnderlineText = false
            }

        }, settingsStart, settingsStart + settingsText.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        // Without LinkMovementMethod the TextView would not pass touches to the ClickableSpans,
        // and neither tappable part would respond.
        binding.tvPermissionTip.movementMethod = LinkMovementMethod.getInstance()
        binding.tvPermissionTip.text = ssb

        // The configured image limit is the default. "add_emoticon" sets it to 0, and the
        // limited-pick purpose reads "maxNum" from the intent, with 8 when the extra is absent.
        maxSelectCount = OneKeyLoginConfig.imgMsgMultiLimit()
        when (purpose) {
            null -> {}
            "add_emoticon" -> maxSelectCount = 0
            ContactTypes.PURPOSE_PICK_IMAGE_LIMITED -> maxSelectCount = intent.getIntExtra("maxNum", 8)

            else -> maxSelectCount = OneKeyLoginConfig.imgMsgMultiLimit()
        }
        // These two localized labels are both the display names and the map keys of the two
        // built-in folders, so changing them changes which folder counts as "all pictures" or
        // "videos".
        allPicName = StringUtils.getString(context, R.string.picture_recently)
        allVideoName = StringUtils.getString(context, R.string.video_msg_x)
        folderTitle = allPicName
        currentFolderKey = folderTitle
        // The EventBus registration is paired with unregister in onDestroy; selection changes from
        // the adapter and the preview screen reach this activity through it.
        register()
        initView()
        bindListeners()
        // The header colors are applied again each time the security mode changes.
        iBaseActivity.registerSecurityChangedListener { applyTheme() }
        reloadAll()
    }

    override fun onDestroy() {
        // Raising both counters makes any running album scan stop at its next row, and makes any
        // pending image page result be dropped on arrival.
        generation.incrementAndGet()
        requestId.incrementAndGet()
        // Pending snapshot publishes are removed so that publishPending never touches views after
        // destroy.
        uiHandler.removeCallbacksAndMessages(null)
        pendingSnapshot = null
        snapshotScheduled = false
        super.onDestroy()
        unregister()
        iBaseActivity.dismissPGDialog()
        cancelProgressPoll()
        // Cancels any video compression still running, so its transformer does not keep going
        // after the screen is gone.
        transformer?.cancel()
        compressVideoDialog?.dismiss()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Request code 17 is the preview screen started by the right title button.
        if (resultCode == RESULT_OK && requestCode == 17) {
            val id = data?.getStringExtra("add_emoticon")
            // When the preview returns the literal "add_emoticon" as the value of that extra, the
            // confirm button is clicked in code so the usual emoticon path runs; otherwise the
            // preview's Intent is passed on to the caller unchanged.
            if ("add_emoticon" == id) {
                confirmButton?.performClick()
            } else {
                setResult(RESULT_OK, data)
                finish()
            }

        }
    }

    private lateinit var binding: ActivityImageGridViewBinding
    private var backButton: View? = null
    private var titleView: TextView? = null
    private var gridView: GridView? = null
    private var rightButtonView: TextView? = null
    private var confirmButton: Button? = null
    private var currentFolderDir: File? = null
    private var imageAdapter: ImageGridAdapter? = null
    private var folderPopup: FolderPopupWindow? = null
    private var purpose: String? = null
    private var compressVideoDialog: AKeyPGDialog? = null
    private var allPicName = ""
    private var allVideoName = ""
    /**
     * 99 is only a starting value; onCreate always replaces it.
     */
    private var maxSelectCount = 99
    /**
     * This same list object is handed to FolderPopupWindow, so applyFolderSnapshot clears and
     * refills it in place and then notifies the popup.
     */
    private val folders = ArrayList<ImageFolder>()
    /**
     * Caches file path to content Uri. Page queries and folder queries fill it on IO threads, and
     * resolveImageUri reads it, so it has to be a concurrent map.
     */
    private val imageUris = ConcurrentHashMap<String, Uri>()
    /**
     * Increased for each new album scan and in onDestroy; each scan and snapshot carries the value
     * it started with, and a mismatch discards its output.
     */
    private val generation = AtomicInteger(0)
    /**
     * Increased by reloadAll and onDestroy; each image page query checks that its captured id is
     * still current.
     */
    private val requestId = AtomicInteger(0)
    /**
     * Main-thread handler that runs publishRunnable for throttled folder snapshots.
     */
    private val uiHandler = Handler(Looper.getMainLooper())
    private val publishRunnable = Runnable { publishPending() }
    @Volatile
    private var pendingSnapshot: FolderSnapshot? = null
    @Volatile
    private var snapshotScheduled = false
    @Volatile
    private var lastPublishTime = 0L
    /**
     * Set by reloadAll and cleared after the first page arrives, so only the first page after each
     * reload is timed.
     */
    private var firstPageStartTime = 0L
    private fun initView() {
        backButton = findViewById(R.id.tv_title_back)
        titleView = findViewById(R.id.image_tv_title_lh)
        rightButtonView = findViewById(R.id.image_btn_right_lh)
        confirmButton = findViewById(R.id.button_confirm)
        gridView = findViewById(R.id.image_grid_view)
        gridView?.setOnScrollListener(LoadMoreScrollListener(object : LoadMoreScrollListener.LoadMoreCallback {
            override fun execute() {
                // map is keyed by currentFolderKey: allPicName, allVideoName or a folder's
                // directory path.
                val currentFolder = map[currentFolderKey]
                Log.i(
                    TAG,
                    "xyz load more ${loadedImagePaths.size}_${loadedVideoPaths.size}，" + "size is ${currentFolder?.count},needDropSize is $needDropSize"
                )
                if (currentFolderKey == allVideoName) {
                    // Rows skipped as non-mp4 never reach loadedVideoPaths, so they are added back
                    // to compare with the total. Example: 40 loaded + 5 dropped = 45 < 60 total,
                    // so one more page is queried.
                    val offsetCheck = loadedVideoPaths.size + needDropSize
                    if (offsetCheck < currentFolder!!.count) {
                        queryVideo()
                        return
                    }
                }
                // A full last page means more rows may follow. With a page size of 50, 150 loaded
                // rows starts a query at offset 150, while 130 loaded rows means the last page was
                // short and nothing more is loaded.
                if (currentFolderKey == allPicName && (loadedImagePaths.size % getImagePageNum() == 0)) {
                    ensureStorageAndQuery()
                }
            }
        }))
        // Screens 720 px wide or wider get 4 grid columns; narrower ones get 3.
        if (iBaseActivity.screenWidth >= 720) {
            gridView?.numColumns = 4
        } else {
            gridView?.numColumns = 3
        }
        // QR-code picking hides the preview button; limited picking hides the "original" checkbox,
        // so images are always compressed there.
        if ("select_a_qr_code_img" == purpose) {
            DisplayUtils.gone(rightButtonView)
        }
        if (ContactTypes.PURPOSE_PICK_IMAGE_LIMITED == purpose) {
            DisplayUtils.gone(binding.cbOriginal)
        }
        Log.i(TAG, "mPurpose:$purpose")
    }

    private fun bindListeners() {
        backButton?.setOnClickListener {
            finish()
        }

        rightButtonView?.setOnClickListener {
            // The preview needs at least one selected item; an empty selection only shows a toast
            // at the end.
            val selected = imageAdapter?.selectedImagePathList
            if (selected != null && selected.size != 0) {
                // The selection, purpose and checkbox are read on the main thread, so
                // buildPreviewLaunchData on the IO thread uses fixed values even if the user keeps
                // tapping.
                val paths = ArrayList(selected)
                val currentPurpose = purpose
                val originalChecked = binding.cbOriginal.isChecked
                Flowable.fromCallable {
                    buildPreviewLaunchData(paths, currentPurpose, originalChecked)
                }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).`as`(
                    bindAutoDispose()
                ).subscribe(Consumer { data ->
                    if (isFinishing || isDestroyed) {
                        return@Consumer
                    }
                    val previewIntent = Intent(this@ImageGridViewActivity, ImageSelectPreviewActivity::class.java)
                    previewIntent.putExtra("purpose", data.purpose)
                    previewIntent.putStringArrayListExtra("photodata", data.paths)
                    // Uri extras are added only when at least one image resolved to a content Uri,
                    // and video extras only when a video is selected.
                    if (data.uris.size > 0) {
                        previewIntent.putParcelableArrayListExtra("photodata_uri", data.uris)
                        previewIntent.putStringArrayListExtra("photodata_uri_path", data.uriPaths)
                    }
                    if (data.videos.size > 0) {
                        previewIntent.putStringArrayListExtra("videodata", data.videos)
                        previewIntent.putStringArrayListExtra("videothumbdata", data.videoThumbs)
                    }
                    previewIntent.putExtra("is_original", data.originalChecked)
                    // Request code 17 is what onActivityResult checks for when the preview
                    // returns.
                    startActivityForResult(previewIntent, 17)
                }, Consumer {
                    Log.i(TAG, "preview resolve uri failed: ${it.message}")
                })
                return@setOnClickListener
            }
            iBaseActivity.showToast(R.string.choose_and_picture_preview)
        }

        // The confirm button starts disabled; refreshView enables it once something is selected.
        confirmButton?.isEnabled = false
        confirmButton?.setOnClickListener {
            // An emoticon needs exactly one existing file no larger than EMOTICON_MAX_SIZE; any
            // other selection falls through to the normal send path below.
            if ("add_emoticon" == purpose) {
                val list = imageAdapter?.selectedImagePathList
                if (list != null && list.size == 1) {
                    val selectedImg = File(list[0])
                    if (selectedImg.exists()) {
                        if (selectedImg.length() > ContactTypes.EMOTICON_MAX_SIZE) {
                            iBaseActivity.showToast(StringUtils.getString(context, R.string.emoticon_choose_out))
                        } else {
                            val intent = Intent()
                            intent.putExtra("add_emoticon", selectedImg.absolutePath)
                            setResult(RESULT_OK, intent)
                            finish()
                        }

                        return@setOnClickListener
                    }
                }
            }
            if ("select_a_qr_code_img" == purpose) {
                // QR scanning accepts a single image only; a larger selection shows a toast and
                // nothing is sent.
                if (imageAdapter!!.selectedImagePathList.size > 1) {
                    iBaseActivity.dismissPGDialog()
                    iBaseActivity.showToast(StringUtils.getString(context, R.string.only_a_qr_img_for_scan))
                    return@setOnClickListener
                }
            }

            val imgs = imageAdapter?.selectedImagePathList ?: arrayListOf()
            val paths = ArrayList(imgs)
            var hasVideo = false
            // A selected path counts as a video only if it is a key in videoInfoMap, which holds
            // the mp4 rows loaded by the video query.
            for (item in paths) {
                val videoInfo = videoInfoMap[item]
                if (null != videoInfo) {
                    hasVideo = true
                    break
                }
            }
            // The server check on video thumbnails runs only when a video is selected and the
            // check is switched on; every other case sends straight away.
            if (paths.isNotEmpty() && hasVideo && AkeyChatUtils.needCheckChatImage()) {
                checkChatImages(paths)
            } else {
                sendImages(paths)
            }
        }

        binding.tvFolderName.setOnClickListener {
            // The album popup opens below the bottom bar with its own animation style.
            folderPopup!!.animationStyle = R.style.anim_popup_dir
            folderPopup!!.showAsDropDown(binding.bottomBar, 0, 0)
        }
    }

    private fun createFolderPopupWindow() {
        // Example: a screen height of 2000 px gives a popup 1400 px high.
        val mHeight = (screenHeight * 0.7).toInt()
        folderPopup = FolderPopupWindow(
            ViewGroup.LayoutParams.MATCH_PARENT,
            mHeight,
            folders,
            LayoutInflater.from(this@ImageGridViewActivity.applicationContext).inflate(R.layout.popupwindow_list_layout, null)
        )
        // This activity receives the album chosen in the popup through selected().
        folderPopup?.setOnImageDirSelected(this@ImageGridViewActivity)
    }

    private fun isSupportedImage(path: String?): Boolean {
        if (path == null) return false
        // Matching is by file extension with English lowercasing, so "IMG.JPG" passes and the
        // device's locale cannot change the result.
        val lowerPath = path.lowercase(Locale.ENGLISH)
        var supported = lowerPath.endsWith(".jpg")
            || lowerPath.endsWith(".png")
            || lowerPath.endsWith(".gif")
            || lowerPath.endsWith(".jpeg")
            || lowerPath.endsWith(".webp")
            || lowerPath.endsWith(".bmp")
        val sdkInt = Build.VERSION.SDK_INT
        // HEIC/HEIF are accepted only above Android Q (API 30+), and AVIF only above S (API 32+).
        // Example: "a.heic" is accepted on API 30 but not on API 29.
        if (sdkInt > Build.VERSION_CODES.Q) {
            supported = supported
                || lowerPath.endsWith(".heic")
                || lowerPath.endsWith(".heif")
            if (sdkInt > Build.VERSION_CODES.S) {
                supported = supported || lowerPath.endsWith(".avif")
            }
        }
        return supported
    }

    private fun parentDir(path: String): String {
        // Example: "/sdcard/DCIM/a.jpg" gives "/sdcard/DCIM"; "a.jpg" and "/a.jpg" both give "",
        // and addToFolderMap then skips the row.
        val slashIndex = path.lastIndexOf('/')
        return if (slashIndex > 0) path.substring(0, slashIndex) else ""
    }

    /**
     * Holds one video row from dealVideoCursor. queryImageAlbumPage also uses it for image rows,
     * putting the path in thumbPath and date_added in add.
     */
    class VideoInfo {
        var filePath = ""
        var mimeType = ""
        var thumbPath = ""
        var title = ""
        var duration = ""
        var add = ""
        var uri: Uri? = null
        var id: Long = 0L

        override fun toString(): String {
            return "VideoInfo(filePath='$filePath', mimeType='$mimeType', thumbPath='$thumbPath', title='$title', duration='$duration', add='$add', uri=$uri, id=$id)"
        }
    }

    /**
     * Immutable data handed from the album scan thread to the main thread; its folders are copies,
     * so the scan can keep counting without changing what is shown.
     */
    private data class FolderSnapshot(
        val generation: Int,
        val folders: List<ImageFolder>,
        val allImageCount: Int,
        val videoFolder: ImageFolder?,
        val final: Boolean,
    )

    /**
     * Everything the preview Intent needs, built off the main thread because resolving image Uris
     * may query MediaStore.
     */
    private data class PreviewLaunchData(
        val paths: ArrayList<String>,
        val uris: ArrayList<Uri>,
        val uriPaths: ArrayList<String>,
        val videos: ArrayList<String>,
        val videoThumbs: ArrayList<String>,
        val purpose: String?,
        val originalChecked: Boolean,
    )

    private fun buildPreviewLaunchData(
        paths: List<String>,
        purpose: String?,
        originalChecked: Boolean,
    ): PreviewLaunchData {
        val videos = ArrayList<String>()
        val videoThumbnailPaths = ArrayList<String>()
        val previewUris = ArrayList<Uri>()
        val previewUriPaths = ArrayList<String>()

        paths.forEach { path ->
            val videoInfo = videoInfoMap[path]
            if (null != videoInfo) {
                videos.add(videoInfo.filePath)
                videoThumbnailPaths.add(path)
            } else {
                val uri = resolveImageUri(path)
                if (null != uri) {
                    previewUriPaths.add(path)
                    previewUris.add(uri)
                }
            }
        }

        return PreviewLaunchData(
            paths = ArrayList(paths),
            uris = previewUris,
            uriPaths = previewUriPaths,
            videos = videos,
            videoThumbs = videoThumbnailPaths,
            purpose = purpose,
            originalChecked = originalChecked,
        )
    }

    /**
     * Counts video rows that dealVideoCursor rejected. It is added to the query offset so later
     * pages skip past those rows instead of reading them again.
     */
    private var needDropSize = 0

    private var screenHeight = 0

    /**
     * Counts supported image rows across all page queries; resetState does not reset it.
     */
    internal var totalCount = 0

    private fun reloadAll() {
        // Raising requestId first makes a page query still in flight drop its result instead of
        // mixing old rows into the cleared lists.
        requestId.incrementAndGet()
        resetState()
        firstPageStartTime = System.currentTimeMillis()
        iBaseActivity.showPGDialog(null, StringUtils.getString(context, R.string.loading_image))
        if (allPicName.isNotEmpty()) {
            folderTitle = allPicName
            currentFolderKey = folderTitle
            binding.tvFolderName.text = allPicName
        }
        // albumImagePaths was just cleared, so the grid goes blank until the first page arrives.
        imageAdapter?.refreshData(null, albumImagePaths, true, videoInfoMap)
        // The first image page and the full album scan run at the same time; the page fills the
        // grid, and the scan fills the folder list and the all-pictures count.
        ensureStorageAndQuery()
        reloadAlbumAsync()
    }

    private fun ensureStorageAndQuery() {
        // Without mounted external storage nothing is queried; a toast shows and the loading
        // dialog is dismissed.
        if (Environment.getExternalStorageState() != Environment.MEDIA_MOUNTED) {
            iBaseActivity.showToast(R.string.no_find_storge)
            iBaseActivity.dismissPGDialog()
            return
        }
        loadImagesAsync()
    }

    private fun reloadAlbumAsync() {
        // The new generation also stops any earlier scan, because shouldStopAlbumScan sees the
        // changed value at its next row.
        val gen = generation.incrementAndGet()
        doAsync {
            getAllAlbum(gen)
        }
    }

    private fun resetState() {
        loadedImagePaths.clear()
        albumImagePaths.clear()
        videoInfos.clear()
        imageUris.clear()
        // first = true lets the next page set the all-pictures folder cover again.
        first = true
        loadedVideoPaths.clear()
        videoInfoMap.clear()
        needDropSize = 0
    }

    private fun refreshAdapter() {
        // The first page creates the adapter over albumImagePaths itself; later pages are appended
        // to that same list, so a notify is enough.
        val adapter = imageAdapter
        if (adapter == null) {
            imageAdapter = ImageGridAdapter(
                applicationContext, albumImagePaths,
                R.layout.grid_item, null, true,
                maxSelectCount, null
            )
            gridView?.adapter = imageAdapter
        } else {
            adapter.notifyDataSetChanged()
        }
    }

    private fun refreshView() {
        val adapter = imageAdapter ?: run {
            Log.w(TAG, "adapter is null")
            return
        }

        val imgs = adapter.selectedImagePathList ?: run {
            Log.w(TAG, "ic_user_selected is null")
            return
        }
        val n = imgs.size
        // No selection shows the folder title and hides the confirm button. Example: 3 selected
        // items show the "choose 3" title and a visible "ensure 3" button.
        if (n == 0) {
            titleView!!.text = folderTitle
            confirmButton!!.isEnabled = false
            DisplayUtils.gone(confirmButton)
        } else {
            titleView!!.text = StringUtils.getString(context, R.string.choose_picture_x, n)
            DisplayUtils.visible(confirmButton)
            confirmButton!!.isEnabled = true
            confirmButton!!.text = StringUtils.getString(context, R.string.ensure_x_x, n)
        }
    }

    private fun reportSlowFirstPage(elapsed: Long) {
        // Only first pages slower than 3000 ms are reported, and at most once per
        // SLOW_LOAD_SLS_INTERVAL of server time kept in private prefs; a stored 0 means never
        // reported.
        if (elapsed <= 3000L) return
        try {
            val sp = getSharedPreferences(PREF_IMAGE_GRID_METRICS, MODE_PRIVATE)
            val now = ServerTimeUtil.getRightTime()
            val lastReport = sp.getLong(KEY_SLOW_LOAD_SLS_TIME, 0L)
            if (lastReport > 0 && now - lastReport < SLOW_LOAD_SLS_INTERVAL) return

            sp.edit().putLong(KEY_SLOW_LOAD_SLS_TIME, now).apply()
            // Example: 4200 ms sends 4200 as both "tt" and "cost"; 35000 ms sends "tt" 29999 and
            // "cost" 35000. Any error while reporting is only logged.
            AKCCheckPoint.aliyunLog(
                mapOf(
                    "t" to "image_grid_slow",
                    "tt" to elapsed.coerceAtMost(29999).toString(),
                    "cost" to elapsed.toString(),
                    "page" to getImagePageNum().toString()
                ),
                AKCCheckPoint.AKCSLSLogTopic.AKCSLSLogTopic_METRIC.value
            )
        } catch (ex: Throwable) {
            Log.i(TAG, "reportSlowFirstPage failed: ${ex.message}")
        }
    }


    private fun scheduleSnapshot(snapshot: FolderSnapshot) {
        // The newest snapshot always replaces the pending one, so a delayed run shows the latest
        // state, not the one that queued it.
        pendingSnapshot = snapshot
        // A final snapshot cancels any delayed run and is posted at once, so the end result is
        // never held back by the limit.
        if (snapshot.final) {
            uiHandler.removeCallbacks(publishRunnable)
            snapshotScheduled = false
            uiHandler.post(publishRunnable)
            return
        }
        val now = SystemClock.uptimeMillis()
        val elapsed = now - lastPublishTime
        // Example: last publish at 1000 ms and now 1100 ms gives 100 ms elapsed, so one run is
        // delayed by 200 ms; snapshots arriving before then only replace pendingSnapshot.
        if (elapsed >= SNAPSHOT_THROTTLE_MS) {
            uiHandler.removeCallbacks(publishRunnable)
            snapshotScheduled = false
            uiHandler.post(publishRunnable)
        } else if (!snapshotScheduled) {
            snapshotScheduled = true
            uiHandler.postDelayed(publishRunnable, SNAPSHOT_THROTTLE_MS - elapsed)
        }
    }

    private fun publishPending() {
        // The flag is cleared first, so a snapshot arriving during or after this run can queue a
        // new one.
        snapshotScheduled = false
        val snapshot = pendingSnapshot ?: return
        // Snapshots from an older scan, or arriving after finish or destroy, are dropped without
        // touching the UI.
        if (snapshot.generation != generation.get()) return
        if (isFinishing || isDestroyed) return
        applyFolderSnapshot(snapshot)
        lastPublishTime = SystemClock.uptimeMillis()
        // Only a final snapshot clears pendingSnapshot; a non-final one stays until a newer
        // snapshot replaces it.
        if (snapshot.final) {
            pendingSnapshot = null
        }
    }

    private fun publishSnapshot(
        generation: Int,
        folderSnapshot: Map<String, ImageFolder>,
        scanned: Int,
        videoFolder: ImageFolder?,
        isFinal: Boolean,
    ) {
        // Runs on the scan thread and stops early once the scan is stale, before copying any
        // folders.
        if (generation != this.generation.get()) return
        val snapshot = FolderSnapshot(
            generation = generation,
            folders = folderSnapshot.values.map { copyFolder(it) },
            allImageCount = scanned,
            videoFolder = videoFolder?.let { copyFolder(it) },
            final = isFinal
        )
        scheduleSnapshot(snapshot)
    }

    private fun copyFolder(folder: ImageFolder): ImageFolder {
        // Copies dir, name, firstImagePath and count into a new object, so the scan's live folders
        // and the shown ones never share objects.
        val copy = ImageFolder()
        copy.dir = folder.dir
        copy.name = folder.name
        copy.firstImagePath = folder.firstImagePath
        copy.count = folder.count
        return copy
    }

    private fun applyFolderSnapshot(snapshot: FolderSnapshot) {
        // The all-pictures folder object is taken out before clearing, so the cover set by
        // onImagePageLoaded survives the rebuild.
        val previousAllPicFolder = map[allPicName]
        folders.clear()
        map.clear()
        allImageCount = snapshot.allImageCount

        // Its count always becomes the scanned total; the cover falls back to the first scanned
        // folder's cover only when none is set yet.
        val allPicFolder = previousAllPicFolder ?: ImageFolder().apply { name = allPicName }
        allPicFolder.apply {
            name = allPicName
            dir = allPicName
            count = snapshot.allImageCount
            if (firstImagePath.isNullOrEmpty()) {
                firstImagePath = snapshot.folders.firstOrNull()?.firstImagePath
                    ?: previousAllPicFolder?.firstImagePath
            }
        }
        // Order in the popup is all pictures, then videos if any, then scanned folders in the
        // order the cursor first met them.
        folders.add(allPicFolder)
        map[allPicName] = allPicFolder

        snapshot.videoFolder?.let { videoFolder ->
            videoFolder.name = allVideoName
            videoFolder.dir = allVideoName
            folders.add(videoFolder)
            map[allVideoName] = videoFolder
        }

        snapshot.folders.forEach { folder ->
            folders.add(folder)
            // Folders with a null or empty dir are listed but not put in the map, so they cannot
            // become currentFolderKey.
            folder.dir?.takeIf { it.isNotEmpty() }?.let { dir -> map[dir] = folder }
        }

        val popup = folderPopup
        if (null == popup) {
            // The popup is created once something exists to show; afterwards the same list is
            // changed in place and the popup is only notified.
            if (hasImages || snapshot.folders.isNotEmpty()) {
                createFolderPopupWindow()
            }
        } else {
            popup.notifyDataSetChanged()
        }
    }

    private fun getVideoFrame(retriever: MediaMetadataRetriever): Bitmap {
        // On API 27+ one sync frame near 1 µs is scaled to 480x640; older versions scale the full
        // frame. A null frame falls back to the default video thumbnail.
        val bitmap = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            retriever.getScaledFrameAtTime(1, MediaMetadataRetriever.OPTION_CLOSEST_SYNC, 480, 640)
        } else {
            MediaFileUtil.zoomBitmap(retriever.getFrameAtTime(1), 480, 640)
        }
        return bitmap ?: MediaFileUtil.getDefaultVideoThumbnail(this)
    }

    private fun ensureVideoThumb(item: VideoInfo, retriever: MediaMetadataRetriever): String {
        // Failures return "" instead of throwing, so the thumbnail list for the check keeps one
        // entry per video.
        val path = FileUtil.getVideoThumbById(item.thumbPath, item.filePath)
        return try {
            dealVideoThumb(path, item.filePath, retriever)
        } catch (ex: Throwable) {
            Log.i(TAG, "ensureVideoThumbForCheck failed: ${ex.message}")
            ""
        }
    }

    private fun sendImages(paths: ArrayList<String>) {
        val mediaVideoThumbs = ArrayList<String>()
        val mediaVideos = ArrayList<String>()
        // 非原图且开启视频压缩时才压缩视频
        val needCompress = OneKeyLoginConfig.videocompress_enable() && !binding.cbOriginal.isChecked
        // Counts selected videos only when compression is on. Example: 3 items with 2 videos gives
        // 2 and the hint "(0/2-0%)"; with compression off it gives 0 and the plain wait text.
        val needCompressVideoNum = paths.count { videoInfoMap[it] != null && needCompress }
        val hint = if (needCompressVideoNum > 0) {
            compressProgressText(0, needCompressVideoNum, 0)
        } else {
            StringUtils.getString(context, R.string.please_wait)
        }
        // showPgDialog replaces compressVideoDialog, so showCompressDialog then adds the skip
        // button to this new dialog.
        showPgDialog(hint)
        if (needCompressVideoNum > 0) {
            showCompressDialog(needCompressVideoNum)
        }
        Flowable.just("load").map {
            // All file work runs on an IO thread; on success the paths are returned to the caller,
            // and on error only the dialog closes.
            prepareSelectedMedia(paths, needCompress, mediaVideos, mediaVideoThumbs, needCompressVideoNum)
        }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).`as`(bindAutoDispose())
            .subscribe(Consumer { photosPath ->
                finishWithResult(mediaVideos, mediaVideoThumbs, photosPath)
            }, Consumer {
                dismissDialogOnError(it)
            })
    }

    private fun prepareSelectedMedia(
        paths: List<String>,
        needCompress: Boolean,
        mediaVideos: ArrayList<String>,
        mediaVideoThumbs: ArrayList<String>,
        needCompressVideoNum: Int,
    ): ArrayList<String> {
        val photosPath = ArrayList<String>()
        val gifPath = ArrayList<String>()
        var finishedCompressVideoCount = 0

        // Items are handled one at a time, in selection order, on this IO thread.
        paths.forEach { path ->
            Log.i("xyzpath", path)
            val mmr = MediaMetadataRetriever()
            val file = File(path)
            try {
                // A GIF goes into both lists as its cached copy; being in gifPath makes
                // dealImgNotOrig leave it uncompressed.
                if (MediaFileUtil.isGifImage(file)) {
                    val akGif = dealGif(file)
                    gifPath.add(akGif)
                    photosPath.add(akGif)
                    return@forEach
                }

                // Anything not in videoInfoMap is an image and goes to dealImage untouched here.
                val item = videoInfoMap[path]
                if (null == item) {
                    photosPath.add(path)
                    return@forEach
                }

                val logId = NormalLogDispatcher.initKey()
                NormalLogDispatcher.getInstance().onStepFinished(LogStepEvent(logId))
                if (needCompress) {
                    // This call blocks the IO thread until the compression ends, fails or is
                    // skipped, so videos are compressed one after another.
                    compressVideoFor(item, logId, finishedCompressVideoCount, needCompressVideoNum)
                    finishedCompressVideoCount++
                    runOnUiThread {
                        val finished = finishedCompressVideoCount
                        // Progress shows the finished count; only when it reaches the total does
                        // the percent read 100. Example: after 1 of 2 the text reads "1/2-0%".
                        updateCompressProgress(
                            finished,
                            needCompressVideoNum,
                            if (finished >= needCompressVideoNum) 100 else 0
                        )
                    }
                } else {
                    val originVideoInfo = MediaFileUtil.getVideoBasicInfo(item.filePath)
                    NormalLogDispatcher.getInstance().onStepFinished(
                        LogStepEvent(logId).put("is_original", 1).put("origin_size", originVideoInfo.size)
                            .put("origin_width", originVideoInfo.width)
                            .put("origin_height", originVideoInfo.height)
                            .put("origin_format", originVideoInfo.mimeType)
                            .put("output_size", originVideoInfo.size)
                            .put("output_width", originVideoInfo.width)
                            .put("output_height", originVideoInfo.height)
                            .put("output_format", originVideoInfo.mimeType)
                            .put("res", 0)
                    )
                }
                Log.i(TAG, "video path is ${item.filePath}")
                val videoThumbById = FileUtil.getVideoThumbById(item.thumbPath, item.filePath)
                // Uses the stored or MediaStore thumbnail when present; otherwise takes a frame
                // from the video, then may compress the result.
                val thumbPath = dealVideoThumb(videoThumbById, item.filePath, mmr)
                val videoThumbBasicInfo = MediaFileUtil.getImageFileBasicInfo(thumbPath)
                if (videoThumbBasicInfo != null) {
                    NormalLogDispatcher.getInstance().onStepFinished(
                        LogStepEvent(logId)
                            .put("thumb_size", videoThumbBasicInfo.size)
                            .put("thumb_format", videoThumbBasicInfo.mimeType)
                            .put("thumb_width", videoThumbBasicInfo.width)
                            .put("thumb_height", videoThumbBasicInfo.height)
                    )
                }

                NormalLogDispatcher.getInstance().onStepFinished(LogStepEvent(logId, true).clear())

                // The video is added only with its thumbnail, so the two lists stay aligned.
                mediaVideos.add(item.filePath)
                mediaVideoThumbs.add(thumbPath)
            } catch (ex: Exception) {
                // A failing item is logged and left out; the remaining items are still handled.
                ex.printStackTrace()
            } finally {
                mmr.release()
            }
        }
        // GIFs and images now go through dealImage, which picks compression or copying by the
        // "original" checkbox and purpose.
        return dealImage(gifPath, photosPath)
    }

    private fun checkChatImages(paths: ArrayList<String>) {
        // Only videos need the check; with none selected this falls straight through to
        // sendImages.
        val videoKeys = paths.filter { videoInfoMap[it] != null }
        if (videoKeys.isEmpty()) {
            sendImages(paths)
            return
        }
        iBaseActivity.showPGDialog(R.string.please_wait)
        // Thumbnails are made on IO. The check then runs on them one after another; with results
        // the send goes on, and on failure a toast is shown and nothing is sent.
        Flowable.fromCallable {
            prepareVideoThumbsForCheck(videoKeys)
        }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).`as`(bindAutoDispose())
            .subscribe(Consumer { thumbs ->
                AkeyChatUtils.checkChatImagesSequential(thumbs, { checkResults ->
                    sendSelectedImages(paths, checkResults)
                }, {
                    iBaseActivity.dismissPGDialog()
                    showCheckFailedToast()
                })
            }, Consumer {
                Log.i(TAG, "prepare video thumb for check failed: ${it.message}")
                iBaseActivity.dismissPGDialog()
                // If thumbnails cannot be prepared, everything is sent without the check.
                sendImages(paths)
            })
    }

    private fun prepareVideoThumbsForCheck(videoKeys: List<String>): ArrayList<String> {
        val thumbs = ArrayList<String>(videoKeys.size)
        // One retriever serves every video and is released once at the end; errors from release
        // are ignored.
        val retriever = MediaMetadataRetriever()
        try {
            for (key in videoKeys) {
                // Keys missing from videoInfoMap are skipped, so the list can be shorter than
                // videoKeys.
                val item = videoInfoMap[key] ?: continue
                thumbs.add(ensureVideoThumb(item, retriever))
            }
        } finally {
            try {
                retriever.release()
            } catch (ex: Throwable) {
            }
        }
        return thumbs
    }

    private fun sendSelectedImages(paths: ArrayList<String>, checkResults: ArrayList<String>?) {
        iBaseActivity.dismissPGDialog()
        // Only the number of results is used, not their contents. Images are always kept, and
        // videos are kept in order while results remain. Example: 3 videos and 2 results keep the
        // first two videos and drop the third.
        val checkSize = checkResults?.size ?: 0
        var index = 0
        val pathNeedSend = ArrayList<String>()
        paths.forEach {
            val videoInfo = videoInfoMap[it]
            if (null != videoInfo) {
                if (index < checkSize) {
                    pathNeedSend.add(it)
                    index++
                }
            } else {
                pathNeedSend.add(it)
            }
        }
        // If nothing is left, the dialog has already been dismissed and no result is returned.
        if (pathNeedSend.isEmpty()) {
            return
        }
        sendImages(pathNeedSend)
    }

    private fun showCheckFailedToast() {
        iBaseActivity.showToast(R.string.check_video_failed_hint)
    }

    /**
     * 在主线程启动压缩，并在后台线程等待压缩结束
     */
    private fun compressVideoFor(item: VideoInfo, logId: String, index: Int, needCompressVideoNum: Int) {
        // 0 means running, 1 success, -1 failure and -2 skipped by the user; only the first
        // compareAndSet away from 0 counts.
        val state = AtomicInteger(0)
        // Released by finishCompressInternal or by the skip button, which lets this IO thread
        // continue.
        val latch = CountDownLatch(1)
        val dest = FileUtil.getNewCompressFilePath(item.filePath)
        Log.i(
            "compressVideo",
            "start file is ${File(item.filePath).length()}"
        )

        runOnUiThread {
            startCompressVideo(state, latch, item, dest, logId, index, needCompressVideoNum)
        }

        try {
            latch.await()
        } catch (ex: InterruptedException) {
            ex.printStackTrace()
            // An interrupted wait is marked as failure unless another result was already set, and
            // the original file is then sent.
            state.compareAndSet(0, -1)
        }

        // After a skip, item.filePath was never changed, so the original video is sent; the log
        // records this fallback.
        if (state.get() == -2) {
            NormalLogDispatcher.getInstance().onStepFinished(
                LogStepEvent(logId).put("fallback", 2).put("res", 2).put("msg", "cancel by user ,direct send")
            )
        }
    }

    private fun startCompressVideo(
        state: AtomicInteger,
        latch: CountDownLatch,
        item: VideoInfo,
        dest: String,
        logId: String,
        index: Int,
        needCompressVideoNum: Int,
    ) {
        // These fields let the dialog's skip button reach the current compression's state and
        // latch.
        compressState = state
        compressLatch = latch
        val newTransformer = MediaFileUtil.compressVideo(
            this,
            item.filePath,
            dest,
            false,
            CompressListener(dest, item, logId, this, state, latch, index, needCompressVideoNum),
            logId
        )
        transformer = newTransformer
        // If no transformer could be made, the compression ends at once as failure, which releases
        // the waiting IO thread.
        if (newTransformer == null) {
            finishCompressInternal(state, -1, latch, index, needCompressVideoNum)
        } else {
            startProgressPoll(newTransformer, state, index, needCompressVideoNum)
        }
    }

    private fun finishWithResult(mediaVideos: ArrayList<String>, mediaVideoThumbs: ArrayList<String>, photosPath: ArrayList<String>) {
        compressVideoDialog?.dismiss()
        val intent = Intent()
        // "videoUrl" and "videoThumbUrl" are filled in step by prepareSelectedMedia, so the same
        // index means the same video.
        intent.putStringArrayListExtra("imageUrl", photosPath)
        if (mediaVideos.size >= 0) {
            intent.putStringArrayListExtra("videoUrl", mediaVideos)
            intent.putStringArrayListExtra("videoThumbUrl", mediaVideoThumbs)
        }
        setResult(RESULT_OK, intent)
        finish()
    }

    private fun dismissDialogOnError(throwable: Throwable) {
        // An error only closes the compress dialog; the picker stays open for another try.
        compressVideoDialog?.dismiss()
    }

    /**
     * Fires load-more when scrolling stops with the last item visible, judging by the last
     * position and its on-screen y.
     */
    class LoadMoreScrollListener(var call: LoadMoreCallback) : AbsListView.OnScrollListener {
        interface LoadMoreCallback {
            fun execute()
        }

        var lastVisiblePosition = 0

        var lastVisiblePositionY = 0
        /**
         * The first idle stop at the bottom, with both position and y changed, fires and remembers
         * them. A second idle with both the same fires again and then resets. Any other case only
         * resets the remembered values to 0.
         */
        override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                if (view.lastVisiblePosition == (view.count - 1)) {
                    val lastView = view.getChildAt(view.childCount - 1)
                    val location = intArrayOf(0, 0)
                    if (lastView != null) {
                        lastView.getLocationOnScreen(location)
                        val y = location[1]
                        if (view.lastVisiblePosition != lastVisiblePosition && lastVisiblePositionY != y) {
                            lastVisiblePosition = view.lastVisiblePosition
                            lastVisiblePositionY = y
                            call.execute()
                            return
                        }
                        if (view.lastVisiblePosition == lastVisiblePosition && lastVisiblePositionY == y) {
                            call.execute()
                        }
                    }
                }
                lastVisiblePosition = 0
                lastVisiblePositionY = 0
            }
        }

        /**
         * All the work happens in onScrollStateChanged; this callback does nothing.
         */
        override fun onScroll(
            view: AbsListView?,
            firstVisibleItem: Int,
            visibleItemCount: Int,
            totalItemCount: Int
        ) {
        }
    }

    /**
     * Keys are allPicName, allVideoName and folder directory paths; applyFolderSnapshot and
     * onImagePageLoaded write it.
     */
    private val map = HashMap<String, ImageFolder>()
    /**
     * Set while one video compresses and cleared by finishCompressInternal, so a late tap on skip
     * finds null and does nothing.
     */
    private var compressState: AtomicInteger? = null
    private var compressLatch: CountDownLatch? = null
    /**
     * Total scanned image count from the last applied snapshot, used as the all-pictures count.
     */
    private var allImageCount = 0
    private var folderTitle: String? = null
    private var currentFolderKey: String? = null
    /**
     * Becomes true after an image page loads; applyFolderSnapshot then creates the popup even when
     * no folders were scanned.
     */
    private var hasImages = false

    /**
     * Created when first needed; the progress poll posts on it.
     */
    private var mainHandler: Handler? = null
    private var progressRunnable: Runnable? = null
    private var transformer: Transformer? = null

    private fun loadImagesAsync() {
        // The id is captured on the main thread; onImagePageLoaded drops the result if a reload
        // raised it in the meantime.
        val myId = requestId.get()
        iBaseActivity.dismissAlertDialog()
        iBaseActivity.showPGDialog(null, StringUtils.getString(context, R.string.loading_image))
        Flowable.just("query").map {
            queryImageAlbumPage(myId)
        }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).`as`(bindAutoDispose())
            .subscribe(Consumer { result ->
                onImagePageLoaded(myId, result)
            }, Consumer {
                it.printStackTrace()
                iBaseActivity.dismissPGDialog()
            })
    }

    private fun queryImageAlbumPage(myId: Int): Triple<Boolean, String?, List<String>> {
        // Also checked before querying, inside the row loop and after the loop, so a stale request
        // stops early.
        if (!isCurrentRequest(myId)) return Triple(false, null, emptyList())

        val start = System.currentTimeMillis()
        // videoInfos is a buffer for this page only; it is cleared on each page, and the grid's
        // data lives in albumImagePaths.
        videoInfos.clear()
        // API 29+ passes limit and offset as query arguments; older versions append "LIMIT
        // offset,count" to the sort order. Both sort by date added, newest first.
        val cursor = if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            val uri = MediaStore.Images.Media.getContentUri("external")
            val selectionArge = Bundle()
            selectionArge.putString(ContentResolver.QUERY_ARG_SQL_SELECTION, "mime_type like ? ")
            selectionArge.putStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS, arrayOf("image/%"))
            selectionArge.putStringArray(ContentResolver.QUERY_ARG_SORT_COLUMNS, arrayOf(MediaStore.Images.ImageColumns.DATE_ADDED))
            selectionArge.putInt(ContentResolver.QUERY_ARG_SORT_DIRECTION, ContentResolver.QUERY_SORT_DIRECTION_DESCENDING)
            selectionArge.putInt(ContentResolver.QUERY_ARG_LIMIT, getImagePageNum())
            // The offset counts every row read so far, supported or not, so pages line up with
            // cursor rows.
            selectionArge.putInt(ContentResolver.QUERY_ARG_OFFSET, loadedImagePaths.size)
            contentResolver.query(uri, null, selectionArge, null)
        } else {
            //获取图片cursor
            contentResolver.query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                null,
                MediaStore.Images.Media.MIME_TYPE + " like ? ",
                arrayOf("image/%"), MediaStore.Images.Media.DATE_ADDED + " DESC LIMIT " + loadedImagePaths.size + "," + getImagePageNum()
            )
        }
        Log.i(TAG, "query consume time:" + (System.currentTimeMillis() - start))
        try {
            // A null cursor throws here and lands in the catch, which returns an empty page.
            val it = cursor!!
            val idIndex = it.getColumnIndex("_id")
            while (it.moveToNext()) {
                if (!isCurrentRequest(myId)) {
                    return Triple(false, null, emptyList())
                }
                val dateAdded = it.getLong(it.getColumnIndex("date_added"))
                val path = it.getString(it.getColumnIndex("_data"))
                // Example: 50 rows with 3 unsupported add 50 here but only 47 to the page, so the
                // next query starts at offset 50.
                loadedImagePaths.add(path!!)
                // 检查此图片是否被支持
                if (!isSupportedImage(path)) {
                    Log.i(TAG, "unSupport type ,ignore")
                    continue
                }
                if (idIndex >= 0 && path.isNotEmpty()) {
                    val imageId = it.getLong(idIndex)
                    if (imageId > 0L) {
                        // The Uri cached now saves a MediaStore lookup later in resolveImageUri.
                        imageUris[path] = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageId)
                    }
                }
                val info = VideoInfo()
                info.thumbPath = path
                info.add = dateAdded.toString()
                videoInfos.add(info)
                totalCount++
            }
        } catch (ex: Throwable) {
            Log.d(TAG, ex.message)
            ex.printStackTrace()
        } finally {
            cursor?.close()
        }

        if (!isCurrentRequest(myId)) return Triple(false, null, emptyList())

        if (videoInfos.size > 1) {
            // Sorts the page again by the date strings, newest first, using plain string
            // comparison.
            videoInfos.sortWith(ImageSortComparator())
        }

        // The page goes to the adapter's list on the main thread, in onImagePageLoaded.
        val page = videoInfos.map { it.thumbPath }
        var topImagePath: String? = null
        // Only the first page after a reset supplies the all-pictures cover.
        if (first && videoInfos.isNotEmpty()) {
            topImagePath = videoInfos[0].thumbPath
        }

        Log.i(TAG, "consume time:" + (System.currentTimeMillis() - start))
        return Triple(true, topImagePath, page)
    }

    private fun onImagePageLoaded(myId: Int, result: Triple<Boolean, String?, List<String>>) {
        if (!isCurrentRequest(myId)) return
        // false marks an aborted or stale query; nothing in the UI changes.
        if (!result.first) return
        hasImages = result.first
        // The first page creates or updates the all-pictures folder. allImageCount may still be 0
        // here, until a scan snapshot sets the real count.
        if (result.second != null && first) {
            first = false
            val mAllPicFolder: ImageFolder = map[allPicName] ?: ImageFolder()
            mAllPicFolder.name = allPicName
            mAllPicFolder.dir = allPicName
            mAllPicFolder.firstImagePath = result.second
            mAllPicFolder.count = allImageCount
            //如果文件夹已存在则不需要再添加一次
            if (!map.containsKey(allPicName)) {
                folders.add(0, mAllPicFolder)
            }
            map.put(allPicName, mAllPicFolder)
        }
        // Timed only once per reload, because firstPageStartTime is zeroed right after.
        if (firstPageStartTime > 0L) {
            val elapsed = System.currentTimeMillis() - firstPageStartTime
            Log.i(TAG, "ImageGrid first-page dismiss cost: $elapsed ms")
            reportSlowFirstPage(elapsed)
            firstPageStartTime = 0L
        }
        iBaseActivity.dismissPGDialog()
        // The page is appended on the main thread to the list the adapter shows.
        albumImagePaths.addAll(result.third)
        refreshAdapter()
        val popup = folderPopup
        if (null == popup) {
            createFolderPopupWindow()
        } else {
            popup.notifyDataSetChanged()
        }
    }

    private fun queryImagesInFolder(folderPath: String): List<String> {
        val result = mutableListOf<String>()
        // Example: "/sdcard/DCIM/" matches "/sdcard/DCIM/a.jpg", giving "a.jpg".
        // "/sdcard/DCIM/Camera/b.jpg" is skipped as a subfolder file.
        val prefix = folderPath.trimEnd('/') + "/"
        var cursor: Cursor? = null
        try {
            cursor = contentResolver.query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                arrayOf(MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID),
                "mime_type like ?  AND _data LIKE ?",
                arrayOf("image/%", "$prefix%"),
                MediaStore.Images.Media.DATE_ADDED + " DESC"
            )
            if (cursor != null) {
                val pathIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
                val idIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID)
                while (cursor.moveToNext()) {
                    val path = cursor.getString(pathIndex) ?: continue
                    if (!path.startsWith(prefix)) continue
                    val fileName = path.substring(prefix.length)
                    if (fileName.isEmpty() || fileName.contains('/')) continue
                    // Returns bare file names; selected() gives the adapter the folder path next
                    // to them.
                    result.add(fileName)
                    val contentId = cursor.getLong(idIndex)
                    if (contentId > 0) {
                        imageUris[path] = ContentUris.withAppendedId(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            contentId
                        )
                    }
                }
            }
        } catch (ex: Throwable) {
            Log.i(TAG, "getAlbum MediaStore failed, fallback listFiles: ${ex.message}")
            return listFilesInFolder(folderPath)
        } finally {
            cursor?.close()
        }
        // A failed or empty query falls back to listing the directory itself.
        if (result.isEmpty()) {
            return listFilesInFolder(folderPath)
        }
        return result
    }

    private fun listFilesInFolder(path: String): List<String> {
        val result = mutableListOf<String>()
        val mDirFile = File(path)
        if (!mDirFile.exists()) {
            return result
        }
        // Only supported image extensions are listed; the names are returned newest-modified
        // first.
        mDirFile.listFiles { dir, filename ->
            this.isSupportedImage(dir.absolutePath + File.separator + filename)
        }?.also {
            val files = mutableListOf<File>()
            it.forEach { file ->
                files.add(file)
            }
            Collections.sort(files, FileModifiedComparator())
            files.forEach {
                result.add(it.name)
            }
        }

        return result
    }

    class FileModifiedComparator : Comparator<File> {
        /**
         * Null or missing files sort first; existing ones sort by lastModified, newest first.
         * Example: a at 100 and b at 200 gives compare(a, b) = 1, so b comes first.
         */
        override fun compare(o1: File?, o2: File?): Int {
            val n1 = o1?.exists()?.not() ?: true
            val n2 = o2?.exists()?.not() ?: true
            if (n1 && n2) {
                return 0
            }
            if (n1) {
                return -1
            }
            if (n2) {
                return 1
            }
            return (o2!!.lastModified()).compareTo(o1!!.lastModified())
        }
    }

    private class ImageSortComparator : Comparator<VideoInfo> {
        override fun compare(o1: VideoInfo, o2: VideoInfo): Int {
            // Descending by the string value of add, compared as text rather than as numbers.
            return o2.add.compareTo(o1.add)
        }
    }

    /**
     * 为gif文件生成缓存文件
     */
    @Throws(IOException::class)
    fun dealGif(file: File): String {
        // The cache name is cache path + "gif_" + server time + "_" + the original name, so
        // repeated sends of one GIF get separate files.
        val cache = StringBuffer()
        cache.append(FileUtil.getGlobalCachePath()).append("gif_")
            .append(ServerTimeUtil.getRightTime())
            .append("_").append(file.name)
        val bitmapWH = MediaFileUtil.readBitmapSize(file.absolutePath)
        val maxEdge = Math.max(bitmapWH[0], bitmapWH[1])
        // Larger GIFs are passed to GifResizer with a 150x150 bound. Example: 300x200 is resized,
        // while 120x90 is only copied.
        if (maxEdge > 150) {
            val start = ServerTimeUtil.getRightTime()
            try {
                GifResizer.resizeGif(
                    FileInputStream(file),
                    FileOutputStream(File(cache.toString())),
                    150,
                    150
                )
            } catch (ex: Throwable) {
                Log.i(TAG, "resizeGif failed ,${file.path},reason is ${ex.message}")
                ex.printStackTrace()
            }
            Log.i("EmoticonManager", "cost time is " + (ServerTimeUtil.getRightTime() - start) + ",for resize gif")
        }
        // When no resized file exists, because none was needed or resizing failed, the original is
        // copied so the returned path always names a cache file.
        if (!FileUtil.isFileExist(cache.toString())) {
            Log.i(TAG, "copy file for gif")
            FileUtil.copyFile(file, cache.toString())
        }
        return cache.toString()
    }

    /**
     * 遍历列表中的文件
     */
    fun dealImage(gifPath: ArrayList<String>, photosPath: ArrayList<String>): ArrayList<String> {
        val result = ArrayList<String>()
        // Non-original sends compress each image; GIFs stay unchanged because dealImgNotOrig
        // checks gifPath. QR picking always takes the other branch.
        if (!binding.cbOriginal.isChecked && "select_a_qr_code_img" != purpose) {
            for (imgPath in photosPath) {
                val key = NormalLogDispatcher.initKey()
                val akcImgPath = dealImgNotOrig(gifPath, imgPath, key)
                Log.i(TAG, "send img exist:" + File(akcImgPath).exists())
                result.add(akcImgPath)
            }
        } else {
            // On Android Q and earlier the original paths are returned unchanged.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
                return photosPath
            }
            for (imgPath in photosPath) {
                val key = NormalLogDispatcher.initKey()
                // Newer versions copy each image through its content Uri into the cache, convert
                // it to JPEG there, and log thumbnail and size details for non-GIFs.
                val akcImgPath = dealImgUri(imgPath)
                val basicInfo = MediaFileUtil.getImageFileBasicInfo(akcImgPath)
                val isGif = basicInfo.mimeType.contains("gif")
                MediaFileUtil.changeImageToJpg(akcImgPath, false)
                if (!isGif) {
                    dealImageThumb(akcImgPath, key)
                    NormalLogDispatcher.getInstance().onStepFinished(
                        LogStepEvent(key).put("file_type", 0).put("is_original", 1)
                            .put("origin_size", basicInfo.size)
                            .put("origin_format", basicInfo.mimeType)
                            .put("origin_width", basicInfo.width)
                            .put("origin_height", basicInfo.height).put("res", 0)
                    )

                    val outInfo = MediaFileUtil.getImageFileBasicInfo(akcImgPath)
                    if (outInfo.size > 0) {
                        NormalLogDispatcher.getInstance().onStepFinished(
                            LogStepEvent(key, true)
                                .put("output_size", outInfo.size)
                                .put("output_format", outInfo.mimeType)
                                .put("output_width", outInfo.width)
                                .put("output_height", outInfo.height).clear()
                        )
                    }
                }
                result.add(akcImgPath)
            }
        }
        return result
    }

    /**
     * 为图片生成缩略图并记录缩略图信息
     */
    fun dealImageThumb(akcImgPath: String, key: String) {
        // The thumbnail details are logged only when a thumbnail was produced.
        val info = AkeyChatUtils.generateAKImageThumbNew(akcImgPath)
        if (null != info) {
            val thumbImageInfo = MediaFileUtil.getImageFileBasicInfo(info.thumbnailPath)
            NormalLogDispatcher.getInstance().onStepFinished(
                LogStepEvent(key).put("thumb_size", thumbImageInfo.size)
                    .put("thumb_format", thumbImageInfo.mimeType)
                    .put("thumb_width", thumbImageInfo.width)
                    .put("thumb_height", thumbImageInfo.height)
            )
        }
    }

    /**
     * 处理非原图从相册中选中的图片
     */
    fun dealImgNotOrig(gifPath: ArrayList<String>, imgPathIn: String, key: String): String {
        var imgPath = imgPathIn
        // 如果这个图片是gif，则直接跳过
        var errorMsg = ""
        // GIFs come back unchanged; any other failure also returns the original path, because
        // imgPath changes only after the output exists.
        if (!gifPath.contains(imgPath)) {
            var akcSaveImgPath: String
            var res = 0
            try {
                akcSaveImgPath = StringBuilder(FileUtil.getImagePathByWith(UserManager.getInstance().userMe.name))
                    .append(ServerTimeUtil.getRightTime())
                    .append("_")
                    .append(File(imgPath).name).toString()
                File(FileUtil.getImagePathByWith(UserManager.getInstance().userMe.name)).mkdirs()
                NormalLogDispatcher.getInstance().onStepFinished(LogStepEvent(key).put("file_type", "0").put("is_original", "0"))
                val inBasicInfo = MediaFileUtil.getImageFileBasicInfo(imgPath)
                NormalLogDispatcher.getInstance().onStepFinished(
                    LogStepEvent(key).put("origin_size", inBasicInfo.size).put("origin_format", inBasicInfo.mimeType).put("origin_width", inBasicInfo.width)
                        .put("origin_height", inBasicInfo.height)
                )
                // With akcjpg on, the output goes to a compress path; if that leaves no non-empty
                // file, the older compressor writes the same path and res becomes 1.
                if (OneKeyLoginConfig.akcjpg_enable()) {
                    akcSaveImgPath = FileUtil.getNewCompressFilePath(imgPath)
                    MediaFileUtil.compressImageNew(akcSaveImgPath, imgPath)
                    if (!FileUtil.isNonEmptyFileExists(akcSaveImgPath)) {
                        errorMsg = "new compress failed"
                        res = 1
                        Log.i(TAG, "compress img failed,reason is file not exist,file is $imgPath")
                        ImageCompressUtil.compress(imgPath, 1.0, 1.0, akcSaveImgPath)
                    }
                    dealImageThumb(akcSaveImgPath, key)
                } else {
                    // With akcjpg off, the older compressor writes the timestamped path built
                    // above, and res is 1.
                    res = 1
                    errorMsg = "akcjpg_enable false"
                    ImageCompressUtil.compress(imgPath, 1.0, 1.0, akcSaveImgPath)
                }
                NormalLogDispatcher.getInstance()
                    .onStepFinished(LogStepEvent(key).put("fallback", res).put("fallback_res", res).put("res", res))
                if (FileUtil.isFileExist(akcSaveImgPath)) {
                    val outBasicInfo = MediaFileUtil.getImageFileBasicInfo(akcSaveImgPath)
                    NormalLogDispatcher.getInstance().onStepFinished(
                        LogStepEvent(key).put("output_size", outBasicInfo.size).put("output_format", outBasicInfo.mimeType)
                            .put("output_width", outBasicInfo.width).put("output_height", outBasicInfo.height)
                    )
                    imgPath = akcSaveImgPath
                } else {
                    // A missing output is thrown inside this try, so the catch logs it as errorMsg
                    // and the original path is sent.
                    throw NullPointerException("file not exist")
                }
            } catch (ex: Throwable) {
                ex.printStackTrace()
                errorMsg = ex.message ?: "throwable"
                Log.i(TAG, "compress img failed,reason is " + ex.message + ",file is " + imgPath)
            } finally {
                // The finally block always sends the closing log step, with the error text or "".
                NormalLogDispatcher.getInstance().onStepFinished(
                    LogStepEvent(key, true).put("msg", errorMsg).clear()
                )
            }
        }
        return imgPath

    }

    /***
     * 通过 MediaStore uri 把图片复制到缓存目录
     */
    fun dealImgUri(path: String): String {
        // Without a content Uri the path is returned unchanged; on copy failure the original path
        // is returned as well.
        val uri = resolveImageUri(path) ?: return path
        var resultPath = path
        try {
            // The cache file is named after the source file; any existing file with that name is
            // deleted before the copy.
            val tempPath = "${FileUtil.getGlobalCachePath()}${File(path).name}"
            Log.i(TAG, "tempPath is $tempPath")
            val tempFile = File(tempPath)
            tempFile.parentFile?.mkdirs()
            if (tempFile.exists()) {
                Log.i(TAG, "tempPath delete ")
                tempFile.delete() // 清除原有缓存文件
            }
            FileUtil.copyFile(contentResolver.openInputStream(uri), tempPath)
            resultPath = tempPath
        } catch (ex: Throwable) {
            Log.i(TAG, "copyFile failed,path is $path , reason is ${ex.message}")
        }
        return resultPath
    }

    /**
     * 处理接收到的 cursor
     * @param cursor        指针
     */
    fun dealVideoCursor(cursor: Cursor, colPath: Int, colMimeType: Int, colName: Int, idIndex: Int): VideoInfo? {
        var result: VideoInfo? = null
        // Any exception returns null without counting a drop.
        try {
            val info = VideoInfo()
            info.filePath = cursor.getString(colPath)
            info.mimeType = cursor.getString(colMimeType)
            info.title = cursor.getString(colName)
            // DATE_TAKEN is read if present; a missing column or value leaves add empty.
            info.add =
                try {
                    cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.VideoColumns.DATE_TAKEN)) ?: ""
                } catch (ex: Throwable) {
                    ""
                }
            val durationMs = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.VideoColumns.DURATION))
            info.duration = formatDuration(durationMs ?: "")
            val id = cursor.getLong(idIndex)
            Log.d("xyz", "id is $id")
            info.uri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id)
            // Below Android Q the thumbnail path comes from the MediaStore thumbnail table; on
            // newer versions it stays "" and dealVideoThumb makes one later.
            val thumbPath = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                getVedioThumbnail(id.toString())
            } else {
                ""
            }
            info.id = id
            info.thumbPath = thumbPath
            Log.debug(TAG, "video infos:$info")
            // Only mp4 rows with a positive id are kept and keyed by file path. Other rows raise
            // needDropSize so the next page's offset skips past them.
            if ("video/mp4" == info.mimeType && info.id > 0L) {
                videoInfoMap[info.filePath] = info
                result = info
            } else {
                needDropSize++
            }
        } catch (ex: Throwable) {
            ex.printStackTrace()
        }

        return result
    }

    fun dealVideoThumb(thumbPathIn: String, filePath: String, mmr: MediaMetadataRetriever): String {
        var thumbPath = thumbPathIn
        // An existing non-empty thumbnail is reused. Otherwise a frame is taken from the video and
        // saved as JPEG at that path.
        if (!FileUtil.isNonEmptyFileExists(thumbPath)) {
            mmr.setDataSource(filePath)
            ImageCompressUtil.saveBitmapFile(getVideoFrame(mmr), thumbPath, Bitmap.CompressFormat.JPEG)
        }
        if (OneKeyLoginConfig.akcjpg_enable()) {
            val akcImgPath = FileUtil.getNewCompressFilePath(thumbPath)
            MediaFileUtil.compressImageNew(akcImgPath, thumbPath)
            // The compressed copy is used only when FileUtil says its path is valid; otherwise the
            // uncompressed thumbnail is returned.
            if (FileUtil.checkPathValid(akcImgPath)) {
                thumbPath = akcImgPath
            }
        }
        return thumbPath
    }

    /**
     * method desc：把视频的时间格式进行转换
     */
    fun formatDuration(duration: String): String {
        try {
            // Milliseconds become zero-padded HH:MM:SS. Example: "3725000" is 3725 s, giving
            // "01:02:05". Non-numeric input returns "".
            val millisecond = Integer.parseInt(duration)
            val s = millisecond / 1000 % 60
            val minute = millisecond / 1000 / 60 % 60
            val hour = millisecond / 1000 / 60 / 60

            var sStr = s.toString() + ""
            var mStr = minute.toString() + ""
            var hStr = hour.toString() + ""

            if (sStr.length < 2) {
                sStr = "0$sStr"
            }

            if (mStr.length < 2) {
                mStr = "0$mStr"
            }

            if (hStr.length < 2) {
                hStr = "0$hStr"
            }

            return "$hStr:$mStr:$sStr"
        } catch (ex: Throwable) {
            ex.stackTrace
        }

        return ""
    }

    /**
     * Runs on a background thread. The video folder is read once, each image batch publishes a
     * partial snapshot, and a final snapshot always follows, even after an abort.
     */
    @SuppressLint("Range")
    fun getAllAlbum(gen: Int = generation.get()) {
        val start = System.currentTimeMillis()
        val folderSnapshot = linkedMapOf<String, ImageFolder>()
        val videoFolder = queryLatestVideoFolder()
        val scanned = queryImagesInAlbum(folderSnapshot) { scannedCount ->
            publishSnapshot(gen, folderSnapshot, scannedCount, videoFolder, isFinal = false)
        }
        publishSnapshot(gen, folderSnapshot, scanned, videoFolder, isFinal = true)
        Log.i(
            TAG,
            "getAllAlbum cost time: ${System.currentTimeMillis() - start} ms, " +
                "total images: $scanned, folders: ${folderSnapshot.size}, generation: $gen"
        )
    }

    private fun queryImagesInAlbum(folderSnapshot: MutableMap<String, ImageFolder>, onBatch: (Int) -> Unit): Int {
        val uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        val projection = arrayOf(MediaStore.Images.Media.DATA, MediaStore.Images.Media.BUCKET_DISPLAY_NAME)
        val selection = MediaStore.Images.Media.MIME_TYPE + " like ? "
        val args = arrayOf("image/%")
        // Batches match the page size, and never drop below 1, which guards the modulo below.
        // Example: 50 gives snapshots at 50, 100, 150 rows.
        val batchSize = getImagePageNum().coerceAtLeast(1)
        // The stop check compares against the generation read when the scan starts.
        val gen = generation.get()
        var result = 0
        var cursor: Cursor? = null
        try {
            // No sort order is given, so folders appear in the order the provider returns the
            // rows.
            cursor = contentResolver.query(uri, projection, selection, args, null)
            if (cursor == null) {
                return result
            }
            val dataIdx = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
            val bucketIdx = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME)
            var scanned = 0
            while (cursor.moveToNext() && !shouldStopAlbumScan(gen, scanned, false)) {
                // Rows with no path or no parent directory are skipped and do not count as
                // scanned.
                if (!addToFolderMap(folderSnapshot, cursor.getString(dataIdx), cursor.getString(bucketIdx))) {
                    continue
                }
                scanned++
                if (scanned % batchSize != 0) {
                    continue
                }
                Log.i(
                    TAG,
                    "getAllAlbum batch: scanned=$scanned, folders=${folderSnapshot.size}"
                )
                onBatch(scanned)
                if (shouldStopAlbumScan(gen, scanned, true)) {
                    break
                }
            }
            // The count is kept only after the loop ends; an exception leaves the result at 0.
            result = scanned
        } catch (ex: Exception) {
            Log.e(TAG, "getAllAlbum error: ${ex.message}")
            ex.printStackTrace()
        } finally {
            cursor?.close()
        }
        return result
    }

    private fun shouldStopAlbumScan(
        generation: Int,
        scanned: Int,
        afterBatch: Boolean,
    ): Boolean {
        // A scan is stale once generation has moved on, through a new scan or onDestroy;
        // afterBatch only changes the log message.
        if (generation == this.generation.get()) return false

        if (afterBatch) {
            Log.i(TAG, "getAllAlbum aborted after batch")
        } else {
            Log.i(
                TAG,
                "getAllAlbum aborted, generation=$generation->${this.generation.get()}, scanned=$scanned"
            )
        }
        return true
    }

    private fun queryLatestVideoFolder(): ImageFolder? {
        return try {
            // Limited picking shows no video folder.
            if (ContactTypes.PURPOSE_PICK_IMAGE_LIMITED == purpose) {
                return null
            }
            val cursor = contentResolver.query(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                arrayOf(MediaStore.Video.Media.DATA, MediaStore.Video.Media._ID),
                MediaStore.Video.Media.MIME_TYPE + " like ? ",
                arrayOf("video/%"),
                MediaStore.Video.Media.DATE_ADDED + " DESC"
            ) ?: return null
            cursor.use {
                val count = it.count
                if (count > 0 && it.moveToFirst()) {
                    val path = it.getString(it.getColumnIndex(MediaStore.Video.Media.DATA))
                    ImageFolder().apply {
                        name = allVideoName
                        dir = allVideoName
                        firstImagePath = path
                        this.count = count
                    }
                } else {
                    null
                }
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
            null
        }
    }

    private fun addToFolderMap(
        targetMap: MutableMap<String, ImageFolder>,
        path: String?,
        bucketName: String?,
    ): Boolean {
        if (!isNonEmpty(path)) return false
        val dirPath = parentDir(path!!)
        if (dirPath.isEmpty()) return false
        val folderName = if (bucketName.isNullOrEmpty()) "root" else bucketName
        // The first path met in a directory becomes its cover; the bucket name is the label, or
        // "root" when missing.
        val folder = targetMap.getOrPut(dirPath) {
            ImageFolder().apply {
                dir = dirPath
                name = folderName
                firstImagePath = path
                count = 0
            }
        }
        folder.count = folder.count + 1
        return true
    }

    private fun isNonEmpty(s: String?): Boolean {
        return !s.isNullOrEmpty()
    }

    private fun isCurrentRequest(id: Int): Boolean {
        // True only for the newest page request.
        return id == requestId.get()
    }

    /**
     * 视频缩略图。
     *
     * 可以精确地按照视频Id来获取对应的视频缩略图
     *
     * @param videoId        视频Id
     */
    fun getVedioThumbnail(videoId: String): String {
        try {
            // Any query error gives "", which dealVideoThumb handles by making a thumbnail from
            // the video.
            return queryVideoThumbnail(videoId)
        } catch (ex: Throwable) {
            ex.printStackTrace()
        }
        return ""
    }

    private fun queryVideoThumbnail(videoId: String): String {
        // The id comes from the cursor's numeric _ID and is matched against video_id; only the
        // first row's path is read.
        val cursor = contentResolver.query(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, arrayOf(MediaStore.Video.Thumbnails.DATA), "video_id=$videoId",
            null, null)
        var thumbnailPath = ""
        if (null != cursor && cursor.moveToFirst()) {
            thumbnailPath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA))
        }
        cursor?.close()
        return thumbnailPath
    }

    /**
     * Set true by resetState and false after the first page sets the all-pictures cover.
     */
    private var first = true
    /**
     * Every image row read so far, supported or not; its size is the next page offset.
     */
    private var loadedImagePaths = ArrayList<String>()
    /**
     * Paths of kept videos, in query order; the videos view shows this list.
     */
    private var loadedVideoPaths = ArrayList<String>()
    /**
     * Full paths shown in the all-pictures view; pages are appended to this list and the adapter
     * reads it.
     */
    private var albumImagePaths = ArrayList<String>()
    private var videoInfos = ArrayList<VideoInfo>()
    /**
     * Keyed by video file path; a selection path in this map is handled as a video everywhere
     * else.
     */
    private var videoInfoMap = HashMap<String, VideoInfo>()

    /**
     * 获取视频cursor
     */
    fun getVideoCursor(): Cursor? {
        // The offset skips kept and dropped rows alike. Example: 30 kept + 4 dropped starts the
        // next page at row 34.
        return if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            val uri = MediaStore.Video.Media.getContentUri("external")
            val selectionArge = Bundle()
            selectionArge.putString(ContentResolver.QUERY_ARG_SQL_SELECTION, "mime_type like ? ")
            selectionArge.putStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS, arrayOf("video/%"))
            selectionArge.putStringArray(ContentResolver.QUERY_ARG_SORT_COLUMNS, arrayOf(MediaStore.Video.VideoColumns.DATE_ADDED))
            selectionArge.putInt(ContentResolver.QUERY_ARG_SORT_DIRECTION, ContentResolver.QUERY_SORT_DIRECTION_DESCENDING)
            selectionArge.putInt(ContentResolver.QUERY_ARG_LIMIT, getVideoPageNum())
            selectionArge.putInt(ContentResolver.QUERY_ARG_OFFSET, videoInfoMap.size + needDropSize)
            contentResolver.query(uri, null, selectionArge, null)
        } else {
            contentResolver.query(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                null,
                MediaStore.Video.Media.MIME_TYPE + " like ? ",
                arrayOf("video/%"), MediaStore.Video.VideoColumns.DATE_ADDED + " DESC LIMIT " + (videoInfoMap.size + needDropSize) + "," + getVideoPageNum()
            )
        }
    }

    /**
     * 视频(图片)专辑列表弹出后点击事件
     */
    override fun selected(folder: ImageFolder) {
        // The two built-in folders are matched by display name, and any other folder by its
        // directory path.
        val folderKey = if (this.allPicName == folder.name) {
            this.allPicName
        } else if (allVideoName == folder.name) {
            allVideoName
        } else {
            folder.dir
        }
        // Choosing the current folder again only closes the popup.
        if (currentFolderKey == folderKey) {
            folderPopup?.dismiss()
            return
        }
        folderTitle = folder.name
        currentFolderKey = folderKey
        // Called before the data changes, so the title shows the new folder's name whenever
        // nothing is selected.
        refreshView()
        if (allPicName == folder.name) {
            imageAdapter?.refreshData(null, albumImagePaths, true, videoInfoMap)
            binding.tvFolderName.text = folder.name
            folderPopup?.dismiss()
        } else if (allVideoName == folder.name) {
            // Does not reset the video lists, so each switch to videos loads one more page past
            // what is already loaded.
            queryVideo()
            binding.tvFolderName.text = folder.name
            folderPopup?.dismiss()
        } else {
            folderPopup?.dismiss()
            binding.tvFolderName.text = folder.name
            currentFolderDir = File(folder.dir)
            val dir = folder.dir
            iBaseActivity.showPGDialog(null, StringUtils.getString(context, R.string.loading_image))
            // The folder's images are read on IO. If the user picked another folder meanwhile, the
            // result is dropped after the dialog closes.
            Flowable.just(dir).map { key ->
                queryImagesInFolder(key)
            }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).`as`(
                bindAutoDispose()
            ).subscribe(Consumer { selectedList ->
                iBaseActivity.dismissPGDialog()
                if (currentFolderKey != dir) {
                    return@Consumer //已经切换到别的文件夹则不需要再刷新
                }
                val adapter = imageAdapter
                if (null == adapter) {
                    imageAdapter = ImageGridAdapter(
                        applicationContext, selectedList,
                        R.layout.grid_item, currentFolderDir!!.absolutePath, false, maxSelectCount
                    )
                    gridView?.adapter = imageAdapter
                } else {
                    // Folder views pass the directory with bare file names and false, unlike the
                    // all-pictures view, which passes full paths with true.
                    adapter.refreshData(currentFolderDir!!.absolutePath, selectedList, false, videoInfoMap)
                }
            }, Consumer {
                iBaseActivity.dismissPGDialog()
                it.printStackTrace()
            })
        }
    }

    fun getAllImageNum(): Int = allImageCount
    fun setAllImageNum(allImageNum: Int) { allImageCount = allImageNum }
    fun getMap(): HashMap<String, ImageFolder> = map
    fun getAllPicName(): String = allPicName
    fun setAllPicName(allPicName: String) { this.allPicName = allPicName }
    fun getAllVideoName(): String = allVideoName
    fun setAllVideoName(allVideoName: String) { this.allVideoName = allVideoName }
    fun getImageUris(): ConcurrentHashMap<String, Uri> = imageUris
    /**
     * Videos page with the same configured size as images.
     */
    fun getVideoPageNum(): Int = getImagePageNum()

    fun register() {
        // Must be paired with unregister, as in onCreate and onDestroy.
        EventBus.getDefault().register(this)
    }
    fun unregister() {
        EventBus.getDefault().unregister(this)
    }

    /**
     * 处理数据的变化
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: PhotoEvent) {
        // The selection is rebuilt from the checked entries, and the first entry's isSource sets
        // the "original" checkbox.
        val list = event.photos!!
        val selectList = ArrayList<String>()
        list.forEach {
            if (it.isChecked) {
                selectList.add(it.originalPath)
            }
        }
        if (list.size > 0) {
            binding.cbOriginal.isChecked = list[0].isSource
        }
        imageAdapter?.setSelectedImage(selectList)
        imageAdapter?.notifyDataSetChanged()
        refreshView()
    }

    /**
     * Refreshes the title and confirm button when the adapter reports a change.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: ImageGridAdapter.RefreshEvent) {
        refreshView()
    }

    /**
     * Looks in imageUris first, then queries MediaStore for a row whose _data equals the path and
     * caches the Uri. Returns null for an empty path, no row, an id of 0 or less, or any error.
     */
    @SuppressLint("Range")
    fun resolveImageUri(path: String?): Uri? {
        if (path.isNullOrEmpty()) return null
        imageUris[path]?.let { return it }
        var c: Cursor? = null
        try {
            val uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            c = contentResolver.query(uri, arrayOf(MediaStore.Images.Media._ID), "${MediaStore.Images.Media.DATA}=?", arrayOf(path), null)
            if (c?.moveToFirst() == true) {
                val imageId = c.getLong(c.getColumnIndexOrThrow(MediaStore.Images.Media._ID))
                if (imageId > 0L) {
                    return ContentUris.withAppendedId(uri, imageId).also {
                        imageUris[path] = it
                    }
                }
            }
        } catch (ex: Throwable) {
            Log.i(TAG, "resolveImageUri failed, path=$path, reason=${ex.message}")
        } finally {
            c?.close()
        }
        return null
    }

    fun queryVideo() {
        val start = System.currentTimeMillis()
        iBaseActivity.dismissAlertDialog()
        iBaseActivity.showPGDialog(null, StringUtils.getString(context, R.string.loading_image))
        // The page is read on IO; either way the loading dialog closes on the main thread.
        Flowable.just("query").map {
            queryVideoPage(start)
        }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).`as`(bindAutoDispose()).subscribe(Consumer {
            onVideosLoaded(it)
        }, Consumer {
            onError(it)
        })
    }

    private fun queryVideoPage(start: Long): Boolean {
        try {
            Log.debug(
                TAG,
                " DESC LIMIT " + (videoInfoMap.size + needDropSize) +
                    "," + getVideoPageNum()
            )
            // A null cursor skips the loop; each row goes through dealVideoCursor, and only kept
            // rows reach loadedVideoPaths.
            getVideoCursor()?.use {
                val pathIndex = it.getColumnIndexOrThrow(MediaStore.Video.Media.DATA)
                val mimeTypeCol = it.getColumnIndexOrThrow(MediaStore.Video.Media.MIME_TYPE)
                val colName = it.getColumnIndexOrThrow(MediaStore.Video.Media.TITLE)
                val idIndex = it.getColumnIndexOrThrow(MediaStore.Video.Media._ID)
                if (it.moveToFirst()) {
                    do {
                        val info = dealVideoCursor(it, pathIndex, mimeTypeCol, colName, idIndex)
                        info?.let { infoV ->
                            loadedVideoPaths.add(infoV.filePath)
                        }
                    } while (it.moveToNext())
                }
            }
            Log.i(TAG, "queryVideo cost time is ${System.currentTimeMillis() - start}")
        } catch (ex: Throwable) {
            ex.printStackTrace()
            Log.d(TAG, ex.message)
        }
        Log.d(TAG, "query video size is " + loadedVideoPaths.size + ", drop size is:$needDropSize")
        // Always returns true; errors are only logged.
        return true
    }

    /**
     * Each callback logs its details and then moves to the main thread before
     * finishCompressInternal, where the result state changes.
     */
    private class CompressListener(
        val dest: String,
        val item: VideoInfo,
        val logId: String,
        val activity: ImageGridViewActivity,
        val state: AtomicInteger,
        val latch: CountDownLatch,
        val index: Int,
        val needCompressVideoNum: Int,
    ) : MediaFileUtil.VideoCompressListener {
        override fun onCompressSuccess(outputPath: String, inputBasicInfo: MediaBasicInfo, outputBasicInfo: MediaBasicInfo) {
            Log.i("compressVideo", "end: done, out=${File(outputPath).length()}")
            NormalLogDispatcher.getInstance().onStepFinished(
                LogStepEvent(logId)
                    .put("is_original", 0)
                    .put("output_size", outputBasicInfo.size)
                    .put("output_width", outputBasicInfo.width)
                    .put("output_height", outputBasicInfo.height)
                    .put("output_format", outputBasicInfo.mimeType)
                    .put("origin_width", inputBasicInfo.width)
                    .put("origin_height", inputBasicInfo.height)
                    .put("origin_format", inputBasicInfo.mimeType)
            )
            activity.runOnUiThread {
                // The compressed file replaces the original only if no skip or failure was
                // recorded first.
                if (state.get() == 0) {
                    item.filePath = dest
                }
                activity.finishCompressInternal(state, 1, latch, index, needCompressVideoNum)
            }
        }

        override fun onCompressDidNotStart() {
            NormalLogDispatcher.getInstance().onStepFinished(
                LogStepEvent(logId).put("fallback", 1)
                    .put("res", 1)
                    .put("msg", "fallback by not start")
            )
            activity.runOnUiThread {
                // A compression that never started counts as failure (-1); the original video is
                // sent.
                activity.finishCompressInternal(state, -1, latch, index, needCompressVideoNum)
            }
        }

        override fun onCompressFailure(inputBasicInfo: MediaBasicInfo, outputBasicInfo: MediaBasicInfo, e: Exception) {
            Log.e("compressVideo", "fallback: error -> send original", e)
            NormalLogDispatcher.getInstance().onStepFinished(
                LogStepEvent(logId)
                    .put("is_original", 0)
                    .put("fallback", 1)
                    .put("res", 1)
                    .put("msg", e.message ?: "")
                    .put("fallback_res", 1)
                    .put("origin_size", inputBasicInfo.size)
                    .put("origin_format", inputBasicInfo.mimeType)
                    .put("origin_width", inputBasicInfo.width)
                    .put("origin_height", inputBasicInfo.height)
                    .put("output_size", outputBasicInfo.size)
                    .put("output_format", outputBasicInfo.mimeType)
                    .put("output_width", outputBasicInfo.width)
                    .put("output_height", outputBasicInfo.height)
            )
            activity.runOnUiThread {
                activity.finishCompressInternal(state, -1, latch, index, needCompressVideoNum)
            }
        }
    }

    private class ProgressPollRunnable(
        val state: AtomicInteger,
        val transformer: Transformer,
        val holder: ProgressHolder,
        val activity: ImageGridViewActivity,
        val index: Int,
        val needCompressVideoNum: Int,
        val handler: Handler,
    ) : Runnable {
        override fun run() {
            // Stops polling once the compression has any result.
            if (state.get() != 0) {
                activity.cancelProgressPoll()
                return
            }
            // Progress is shown only when the transformer reports it; polling repeats every 200 ms
            // on the main handler.
            if (transformer.getProgress(holder) == Transformer.PROGRESS_STATE_AVAILABLE) {
                activity.updateCompressProgress(index, needCompressVideoNum, holder.progress)
            }
            handler.postDelayed(this, 200)
        }
    }

    fun setCompressVideoDialog(dialog: AKeyPGDialog?) {
        compressVideoDialog = dialog
    }

    fun getCompressVideoDialog(): AKeyPGDialog? = compressVideoDialog

    fun setMainHandler(m: Handler?) {
        mainHandler = m
    }

    fun getMainHandler(): Handler? = mainHandler

    fun setProgressRunnable(p: Runnable?) {
        progressRunnable = p
    }

    fun getProgressRunnable(): Runnable? = progressRunnable

    fun setNeedDropSize(n: Int) {
        needDropSize = n
    }

    fun isFirst(): Boolean = first

    fun setFirst(f: Boolean) {
        first = f
    }

    fun getNeedDropSize(): Int = needDropSize

    fun getImagePageNum(): Int = OneKeyLoginConfig.imgAlbumPageNum()

    fun showPgDialog(hint: String) {
        // Creates a new dialog that cannot be cancelled by back or outside taps; leaving it is
        // only possible through the skip button or the end of sending.
        compressVideoDialog = AKeyPGDialog(this)
        compressVideoDialog?.setCanceledOnTouchOutside(false)
        compressVideoDialog?.setCancelable(false)
        compressVideoDialog?.setHintText(hint)
        compressVideoDialog?.show()
    }

    private fun startProgressPoll(transformer: Transformer, state: AtomicInteger, index: Int, needCompressVideoNum: Int) {
        // Any earlier poll is removed first, so only the current video's progress shows.
        val handler = mainHandler ?: Handler(Looper.getMainLooper()).also { mainHandler = it }
        cancelProgressPoll()
        val runnable = ProgressPollRunnable(state, transformer, ProgressHolder(), this, index, needCompressVideoNum, handler)
        progressRunnable = runnable
        handler.post(runnable)
    }

    private fun cancelProgressPoll() {
        progressRunnable?.let { mainHandler?.removeCallbacks(it) }
        progressRunnable = null
    }

    private fun compressProgressText(index: Int, total: Int, percents: Int): String {
        // Example: (1, 3, 150) gives "（1/3-100%）"; negative numbers show as 0.
        val p = percents.coerceIn(0, 100)
        val header = StringUtils.getString(this, R.string.lng_video_compressing)
        return header + "\n" +
            "（${index.coerceAtLeast(0)}/${total.coerceAtLeast(0)}-$p%）"
    }

    private fun updateCompressProgress(index: Int, total: Int, percents: Int) {
        compressVideoDialog?.setHintText(compressProgressText(index, total, percents))
    }

    /**
     * 压缩视频时在弹层上显示跳过压缩按钮
     */
    private fun showCompressDialog(needCompressVideoNum: Int) {
        // Also clears any poll left from an earlier send.
        if (mainHandler == null) mainHandler = Handler(Looper.getMainLooper())
        cancelProgressPoll()
        compressVideoDialog?.setShowCancelBtn(true)
        compressVideoDialog?.setCancelListener({
            cancelProgressPoll()
            transformer?.apply { cancel() }
            transformer = null
            // 设置为“请求取消压缩”
            if (compressState?.compareAndSet(0, -2) == true) {
                compressLatch?.countDown()
            }
        }, StringUtils.getString(this, R.string.lng_skip_video_compress))

        updateCompressProgress(0, needCompressVideoNum, 0)
    }

    /**
     * 结束当前视频的压缩；state 为 0 时才生效（-1 失败，-2 用户取消）
     */
    private fun finishCompressInternal(
        state: AtomicInteger,
        res: Int,
        latch: CountDownLatch,
        index: Int,
        needCompressVideoNum: Int,
    ) {
        // A late callback after a skip, or after another result, changes nothing.
        if (!state.compareAndSet(0, res)) {
            return
        }
        // The progress poll, transformer and the fields used by the skip button are cleared before
        // the latch is released.
        cancelProgressPoll()
        transformer = null
        compressState = null
        compressLatch = null
        // This shows the video as done. With index = 0 of 2 videos, the text becomes 1/2-100%.
        updateCompressProgress((index + 1).coerceAtMost(needCompressVideoNum), needCompressVideoNum, 100)
        latch.countDown()
    }

    private fun onVideosLoaded(v: Boolean?) {
        iBaseActivity.dismissPGDialog()
        if (null == imageAdapter) {
            // Videos share the grid adapter class; videoInfoMap marks which items are videos.
            imageAdapter = ImageGridAdapter(
                applicationContext,
                loadedVideoPaths, R.layout.grid_item, null, true, maxSelectCount, videoInfoMap
            )
            gridView?.adapter = imageAdapter
        } else {
            Log.i(TAG, "video path size is ${loadedVideoPaths.size}")
            imageAdapter?.refreshData(null, loadedVideoPaths, true, videoInfoMap)
        }
    }

    private fun onError(throwable: Throwable) {
        iBaseActivity.dismissPGDialog()
    }

    private fun applyTheme() {
        // The header uses the unsecure colors only when security mode is off and the app has
        // logged in; otherwise it uses the secure colors.
        val isUnsecure = !AKeyManager.isSecurity() && AKApplication.isAppHadLogin()
        findViewById<View?>(R.id.main_head)?.setBackgroundColor(
            ContextCompat.getColor(
                this,
                if (isUnsecure) {
                    R.color.unsec_title_unpress
                } else {
                    R.color.sec_title_unpress
                }
            )
        )
        backButton?.setBackgroundResource(if (isUnsecure) R.drawable.unsec_title_selector else R.drawable.sec_title_selector)
        rightButtonView?.setBackgroundResource(if (isUnsecure) R.drawable.unsec_title_selector else R.drawable.sec_title_selector)
        titleView?.setTextColor(
            ContextCompat.getColor(
                this,
                if (isUnsecure) R.color.unsec_title_txt_color else R.color.sec_title_txt_color
            )
        )
        rightButtonView?.setTextColor(
            ContextCompat.getColor(
                this,
                if (isUnsecure) R.color.unsec_title_txt_color else R.color.sec_title_txt_color
            )
        )
    }

}
