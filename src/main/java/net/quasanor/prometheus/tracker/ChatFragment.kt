/*
 * Shows a chat screen that lists stored TextMessage records from Realm and keeps a date header in
 * step with the list as it scrolls. It also turns typed text, camera photos and gallery picks into
 * new TextMessage objects and sends each as a local broadcast. The Realm instance lives from
 * onCreateView to onDestroyView, and onResume builds a fresh list adapter from it. Button click
 * streams are subscribed in onStart and cleared in onStop. A camera capture writes to photoFile,
 * which is set before launch and kept across process death through saved state, so that
 * onActivityResult can read it back.
 */
package net.quasanor.prometheus.tracker

import android.Manifest
import android.app.Activity.RESULT_OK
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.support.v4.app.Fragment
import android.support.v4.content.FileProvider
import android.support.v4.content.LocalBroadcastManager
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ListView
import android.widget.PopupMenu
import android.widget.TextView

import com.jakewharton.rxbinding3.view.clicks
import com.tbruyelle.rxpermissions2.RxPermissions

import io.reactivex.disposables.CompositeDisposable
import io.realm.Realm

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import net.quasanor.prometheus.gelios_tracker_core.MainService
import net.quasanor.prometheus.gelios_tracker_core.model.TextMessage

import org.slf4j.Logger
import org.slf4j.LoggerFactory

class ChatFragment : Fragment() {
    /**
     * Holds the send and attach click subscriptions made in onStart.
     */
    private val viewCompositeSubscription = CompositeDisposable()
    /**
     * Holds the permission-request subscriptions started from the popup menu. onStop clears it
     * too, which disposes a request whose result has not arrived yet, so that result is dropped.
     */
    var compositeSubscription = CompositeDisposable()
    /**
     * Target file of the most recent camera launch. It is set just before the camera starts and
     * read when the result returns.
     */
    var photoFile: File? = null

    /**
     * Null before onCreateView, so every use goes through safe calls.
     */
    private var storage: Realm? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The camera app may outlive this process; the photo's file comes back with the state.
        photoFile = savedInstanceState?.getSerializable("photoFile") as File?
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putSerializable("photoFile", photoFile)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        // Each getDefaultInstance here is paired with the close in onDestroyView. Realm counts
        // instances, and every one that is opened must be closed.
        storage = Realm.getDefaultInstance()

        return inflater.inflate(R.layout.fragment_chat, container, false)
    }

    override fun onDestroyView() {
        // The adapter's results come from this instance, so the list must not be read once the
        // view is destroyed.
        storage?.close()
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
        // Logs the number of stored messages, or "null" when storage is not open.
        logger.debug("MESSAGES: " + storage?.where(TextMessage::class.java)?.count())
        // A new adapter over all stored messages is set on every resume. The results come from
        // findAll with no sort, so the list shows Realm's default order.
        requireView().findViewById<ListView>(R.id.msgListView).adapter = MessagesAdapter(
                this.context!!,
                storage?.where(TextMessage::class.java)?.findAll(),
                object : MessagesAdapter.OnShowFirstItemListener {
                    override fun onShowItem(message: TextMessage) {
                        logger.debug(message.toString())
                        // message.time is in seconds. Multiplying by 1000 gives milliseconds for
                        // Date, e.g. 1500000000 becomes 1500000000000. The result is formatted in
                        // the device's default date style.
                        requireView().findViewById<TextView>(R.id.current_date)
                                .text = SimpleDateFormat.getDateInstance().format(Date(message.time * 1000))
                    }
                })
        // The adapter reports the message at the top of the list as it scrolls.
        requireView().findViewById<ListView>(R.id.msgListView).setOnScrollListener(
                requireView().findViewById<ListView>(R.id.msgListView).adapter as MessagesAdapter)

        // The scroll callback may not fire until the user scrolls, so the header is filled here
        // from the first visible item. If that item is null, time falls back to 0 and the header
        // shows the epoch date.
        if (requireView().findViewById<ListView>(R.id.msgListView).adapter.count > 0) {
            // message time is stored in seconds
            val s = SimpleDateFormat.getDateInstance().format(Date(((requireView().findViewById<ListView>(R.id.msgListView).adapter as MessagesAdapter).getItem(requireView().findViewById<ListView>(R.id.msgListView).firstVisiblePosition)?.time
                    ?: 0L) * 1000))
            requireView().findViewById<TextView>(R.id.current_date).text = s
        }
    }

    override fun onStart() {
        super.onStart()

        // The filter drops clicks while the field is empty, so an empty message is never sent.
        // Text made only of spaces still passes.
        viewCompositeSubscription.add(
                requireView().findViewById<ImageButton>(R.id.sendMessageButton)!!.clicks()
                        .filter { requireView().findViewById<EditText>(R.id.messageEditText)!!.text?.toString()!!.length > 0 }
                        .subscribe {
                            // The time is in seconds, matching the conversion the header uses.
                            val msg = TextMessage().apply {
                                time = System.currentTimeMillis() / 1000
                                type = "client"
                                text = requireView().findViewById<EditText>(R.id.messageEditText)!!.text.toString()
                                isDelivered = false
                            }

                            // The action is the app's package name and the flags carry
                            // MainService.BROADCAST_PROVIDER. Text messages go under the extra
                            // "message"; photos use "photo" instead.
                            val intent = Intent(context?.packageName).
                                    setFlags(MainService.BROADCAST_PROVIDER).
                                    putExtra("message", msg)
                            LocalBroadcastManager.getInstance(context!!).sendBroadcast(intent)
                            // Clearing the field after the broadcast makes the filter block repeat
                            // sends until new text is typed.
                            requireView().findViewById<EditText>(R.id.messageEditText)!!.setText("")
                        }

        )

        // Each click builds a new PopupMenu anchored on the attach button.
        viewCompositeSubscription.add(
                requireView().findViewById<ImageButton>(R.id.attachPhotoButton)!!.clicks()
                        .subscribe {
                            PopupMenu(context, requireView().findViewById<ImageButton>(R.id.attachPhotoButton)!!).apply {
                                setOnMenuItemClickListener(object : PopupMenu.OnMenuItemClickListener {
                                    override fun onMenuItemClick(item: MenuItem): Boolean {
                                        return when (item.itemId) {
                                            R.id.action_create_photo -> {
                                                // The camera permission is requested through
                                                // RxPermissions. A denial arrives as granted ==
                                                // false and does nothing; the error callback only
                                                // logs.
                                                compositeSubscription.add(RxPermissions(this@ChatFragment)
                                                        .request(Manifest.permission.CAMERA)
                                                        .subscribe({ granted ->
                                                            if (granted) {
                                                                Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
                                                                    // If no activity can handle the capture intent,
                                                                    // nothing happens.
                                                                    if (resolveActivity(context?.packageManager) != null) {
                                                                        // Create the File where the photo should go

                                                                        addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                                                                        // The intent flags alone may not reach every camera
                                                                        // app. That is why the loop below grants the URI
                                                                        // explicitly to each package that matches the
                                                                        // intent.
                                                                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

                                                                        // Set before launch so onActivityResult knows where
                                                                        // the image was written. Each launch gets a new
                                                                        // timestamped name.
                                                                        photoFile = generateImagePath()
                                                                        // The authority string must match a FileProvider
                                                                        // declared by the app. getUriForFile throws if the
                                                                        // file lies outside that provider's configured
                                                                        // paths.
                                                                        val photoURI = FileProvider.getUriForFile(context!!,
                                                                                "net.quasanor.prometheus.tracker.provider", photoFile!!)
                                                                        putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                                                                        context?.packageManager?.queryIntentActivities(this, PackageManager.MATCH_DEFAULT_ONLY)?.forEach { resolveInfo ->
                                                                            val packageName = resolveInfo.activityInfo.packageName
                                                                            // The same read and write grant is applied to every
                                                                            // candidate camera package.
                                                                            context?.grantUriPermission(packageName, photoURI, Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                                                        }
                                                                        // Launching through the fragment sends the result to
                                                                        // this fragment's onActivityResult.
                                                                        startActivityForResult(this, REQUEST_IMAGE_CAMERA_CAPTURE)
                                                                    }
                                                                }
                                                            }
                                                        }, { e ->
                                                            logger.debug("CAMERA permission denied")
                                                        }))
                                                // Returning true marks the menu item as handled.
                                                true
                                            }
                                            // The gallery pick requests WRITE_EXTERNAL_STORAGE
                                            // first, then opens ACTION_PICK limited to images.
                                            R.id.action_load_photo -> {
                                                compositeSubscription.add(RxPermissions(this@ChatFragment)
                                                    .request(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                                    .subscribe({ granted ->
                                                        if (granted) {
                                                            Intent(Intent.ACTION_PICK).also { intent ->
                                                                // Sets the type as image/*. This ensures only components of type image are selected
                                                                intent.type = "image/*"
                                                                // Launching the Intent
                                                                startActivityForResult(intent, REQUEST_IMAGE_GALLERY_CAPTURE)
                                                            }
                                                        }
                                                    }, { e ->
                                                        logger.debug("WRITE_EXTERNAL_STORAGE permission denied")
                                                    }))
                                                true
                                            }
                                            else -> {
                                                logger.debug("Unknown item menu")
                                                // Returning false leaves an unknown item unhandled.
                                                false
                                            }
                                        }
                                    }
                                })

                                // The listener is set before show, so the first tap is handled.
                                inflate(R.menu.popupmenu)
                                show()
                            }
                        }
        )
    }

    override fun onStop() {
        // clear rather than dispose, so the same CompositeDisposables accept new requests and
        // clicks after the next start.
        compositeSubscription.clear()
        viewCompositeSubscription.clear()
        super.onStop()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only RESULT_OK is acted on, so cancelled captures and picks send nothing.
        if (requestCode == REQUEST_IMAGE_CAMERA_CAPTURE) {
            if (resultCode == RESULT_OK) {
                val msg = TextMessage().apply {
                    time = System.currentTimeMillis() / 1000
                    type = "client"
                    // The name and path come from photoFile. If photoFile is null, both fields are
                    // null and the message is still broadcast.
                    text = photoFile?.name
                    path = photoFile?.path
                    isDelivered = false
                }
                logger.debug("CAPTURE IMG => ${photoFile?.path}")
                val intent = Intent(context?.packageName).setFlags(MainService.BROADCAST_PROVIDER).putExtra("photo", msg)
                LocalBroadcastManager.getInstance(context!!).sendBroadcast(intent)
            }
        }
        else if (requestCode == REQUEST_IMAGE_GALLERY_CAPTURE) {
            if (resultCode == RESULT_OK) {
                val imageUri: Uri? = data?.data
                // The data column can be empty, as for images kept in the cloud.
                val path = imageUri?.let { getRealPathFromURI(it) }
                if (path != null) {

                    // The file name is the part after the last slash, e.g.
                    // /storage/emulated/0/DCIM/a.jpg gives a.jpg.
                    logger.debug("LOAD IMG => path => ${path} name =>${path.split("/").last()}")

                    val msg = TextMessage().apply {
                        time = System.currentTimeMillis() / 1000
                        type = "client"
                        text = path.split("/").last()
                        this.path = path
                        isDelivered = false
                    }

                    val intent = Intent(context?.packageName).
                            setFlags(MainService.BROADCAST_PROVIDER).
                            putExtra("photo", msg)
                    LocalBroadcastManager.getInstance(context!!).sendBroadcast(intent)

                }
                else logger.error("LOAD IMG => path => null!!!")

            }
        }


    }

    /**
     * Only builds the path; the file itself is created by whatever writes to it. The directory is
     * created by getImagesDirectory.
     */
    fun generateImagePath(): File {
        val image_name = generateImageName("ch_photo", "jpeg")
        return File(getImagesDirectory(), image_name)
    }

    private fun generateImageName(title: String, imgType: String): String {
        // Locale.ENGLISH keeps the digits ASCII whatever the device locale, giving names like
        // ch_photo_dd-MM-yyyy-HH-mm-ss.jpeg.
        val formatter = SimpleDateFormat("dd-MM-yyyy-HH-mm-ss", Locale.ENGLISH)
        // Names have one-second resolution, so two made within the same second are identical.
        return title + "_" + formatter.format(Date()) + "." + imgType
    }

    private fun getImagesDirectory(): File {
        // Points to DCIM/Camera under the public external storage directory.
        val dir = "${Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).path}/Camera"
        val tmpDir = File(dir)
        // mkdirs returns false when the directory already exists, so isDirectory tells an existing
        // folder from a real failure. A failure is only logged, and the File is returned anyway.
        if (!tmpDir.mkdirs() && !tmpDir.isDirectory) {
            logger.debug("mkdir: Directory not created")
        }
        return tmpDir

    }

    /**
     * Reads the DATA column of the first row that the media store returns for the URI.
     */
    private fun getRealPathFromURI(contentUri: Uri): String? {
        val proj = arrayOf(MediaStore.Images.Media.DATA)
        // managedQuery ties the cursor to the activity's lifecycle.
        val cursor = activity?.managedQuery(contentUri, proj, null, null, null)
        // Throws if the activity is gone, the query returns no cursor, or the DATA column is
        // missing; an empty DATA column gives null.
        val column_index = cursor!!.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
        cursor.moveToFirst()
        return cursor.getString(column_index)
    }

    companion object {
        /**
         * These codes tell the camera and gallery launches apart in onActivityResult.
         */
        var REQUEST_IMAGE_CAMERA_CAPTURE = 1
        var REQUEST_IMAGE_GALLERY_CAPTURE = 2

        /**
         * The logger is named by the class's simple name.
         */
        val logger: Logger = LoggerFactory.getLogger(ChatFragment::class.java.simpleName)

        /**
         * Factory method to create a new instance of this fragment.
         *
         * @return A new instance of fragment ChatFragment.
         */
        @JvmStatic
        fun newInstance(): ChatFragment {
            // No arguments are set, so the fragment needs nothing from the caller.
            return ChatFragment()
        }
    }
}
