/*
 * Exercises the chat end to end under Robolectric: text sent to and received from a local test
 * server, photos picked from a gallery, and camera photos sent in parts. Two helpers take the
 * place of device parts: a shadow that decodes a real file as the bitmap for a uri, and a content
 * provider that reports the path carried in a uri's "path" parameter. Results are checked in the
 * Realm store, the message list and the lines the server received.
 */
package net.quasanor.prometheus.tracker

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ListView
import android.widget.TextView

import io.realm.Realm

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Random

import net.quasanor.prometheus.gelios_tracker_core.model.TextMessage

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowPopupMenu

/** The host's image loading, which Robolectric fakes with a blank image, reading the file. */
@Implements(MediaStore.Images.Media::class)
class ShadowImagesMedia {
    companion object {
        @JvmStatic
        @Implementation
        fun getBitmap(resolver: ContentResolver, uri: Uri): Bitmap =
                File(uri.path!!).readBytes().let { BitmapFactory.decodeByteArray(it, 0, it.size) }
    }
}

/** The gallery's images, each with the file path that its address gives, or none. */
class GalleryProvider : ContentProvider() {
    override fun onCreate() = true
    /**
     * Gives one row in the DATA column; with no "path" query parameter the value is null, which is
     * the case the second gallery pick checks.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?,
                       sortOrder: String?) =
            MatrixCursor(arrayOf(MediaStore.Images.Media.DATA)).apply { addRow(arrayOf(uri.getQueryParameter("path"))) }
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
class ChatTest : TrackerTest() {

    /**
     * Gives all stored messages, read again from the default Realm on each call.
     */
    private fun messages(): List<TextMessage> = Realm.getDefaultInstance().where(TextMessage::class.java).findAll()

    /** Picks an item of the attach menu and gives the request that it starts. */
    private fun MainActivity.attach(item: Int): Intent {
        // The menu item is clicked through the shadow's listener, and idle lets the app start its
        // request before the intent is read.
        findViewById<ImageButton>(R.id.attachPhotoButton).performClick()
        val menu = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.findItem(item))
        idle()
        return shadowOf(this).nextStartedActivityForResult.intent
    }

    @Test
    fun sentTextIsStoredSentMarkedDeliveredAndListed() {
        val activity = launch()
        val server = server()
        startTracking(server)
        val input = activity.findViewById<EditText>(R.id.messageEditText)
        val send = activity.findViewById<ImageButton>(R.id.sendMessageButton)
        send.performClick()
        idle()
        assertTrue(messages().isEmpty())

        // The text holds a ';', which must go out unchanged after the id field.
        input.setText("on my way; 5 min")
        send.performClick()
        idleUntil { server.received("#M#").size == 1 }
        val sent = server.received("#M#")[0]
        assertTrue(sent.endsWith(";on my way; 5 min"))
        assertEquals("", input.text.toString())
        val message = messages().single()
        assertEquals("client", message.type)
        assertFalse(message.isDelivered)

        // The answer carries the id taken from the sent line and result 1, which marks the message
        // delivered.
        server.send("#AM#${idOf(sent)};1")
        idleUntil { messages().single().isDelivered }
        val list = activity.findViewById<ListView>(R.id.msgListView)
        assertEquals(1, list.adapter.count)
        // The date header shows the day of the message's id, read as seconds.
        assertEquals(SimpleDateFormat.getDateInstance().format(Date(idOf(sent) * 1000)),
                activity.findViewById<TextView>(R.id.current_date).text.toString())
    }

    @Test
    fun serverMessageIsStoredAcknowledgedAndListed() {
        val activity = launch()
        val server = server()
        startTracking(server)

        // Only the first ';' ends the id, so the text keeps its own ';'.
        server.send("#M#1700000000;meet; at the gate")
        idleUntil { server.received("#AM#").isNotEmpty() }
        // The client answers with the same id and result 1.
        assertEquals("#AM#1700000000;1", server.received("#AM#").single())
        idleUntil { messages().isNotEmpty() }
        val message = messages().single()
        assertEquals("meet; at the gate", message.text)
        assertEquals("server", message.type)
        assertTrue(message.isDelivered)
        assertEquals(1, activity.findViewById<ListView>(R.id.msgListView).adapter.count)

        // A repeated message is stored once, and the next one still arrives.
        server.send("#M#1700000000;meet; at the gate")
        server.send("#M#1700000060;here")
        idleUntil { messages().size == 2 }
        assertEquals(listOf("meet; at the gate", "here"), messages().map { it.text })
    }

    @Test
    fun galleryPhotoGoesUnderItsFileNameAndOneWithoutAPathIsSkipped() {
        val activity = launch()
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // Registers GalleryProvider under the authority "gallery", which the picked uris name.
        Robolectric.buildContentProvider(GalleryProvider::class.java).create("gallery")
        val photos = received(1)
        fun pick(image: String) {
            val request = activity.attach(R.id.action_load_photo)
            shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent().setData(Uri.parse(image)))
            idle()
        }

        // The message's text is the file name, and its path is the full path from the provider.
        pick("content://gallery/images/1?path=/sdcard/DCIM/IMG_1.jpg")
        val photo = photos.single().getParcelableExtra<TextMessage>("photo")!!
        assertEquals(listOf("IMG_1.jpg", "/sdcard/DCIM/IMG_1.jpg"), listOf(photo.text, photo.path))
        pick("content://gallery/images/2")
        assertEquals(1, photos.size)
    }

    /**
     * NATIVE graphics really encode and decode the JPEG, so the file's size and part count are
     * real.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(shadows = [ShadowImagesMedia::class])
    fun photosGoOneAfterAnotherInPartsOf4095BytesEachAfterTheAnswerToTheOneBefore() {
        val activity = launch()
        val server = server()
        startTracking(server)
        // On a device the public folders lie in external storage; the host keeps them apart.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath())
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // A camera activity that resolves lets the app start the capture request.
        val camera = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "camera"; name = "Camera" } }
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera)
        // A fixed seed gives the same noisy pixels on each run, and the noise keeps the JPEG large
        // enough to need more than one part.
        val random = Random(1)

        fun takePhoto(): File {
            val request = activity.attach(R.id.action_create_photo)
            // The camera writes its photo where the app asked.
            val photo = File(activity.supportFragmentManager.fragments.filterIsInstance<ChatFragment>().single().photoFile!!.path)
            assertEquals(photo.name, request.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!.lastPathSegment)
            photo.outputStream().use {
                // 200 × 200 = 40,000 random pixels, compressed at quality 100.
                Bitmap.createBitmap(IntArray(200 * 200) { random.nextInt() }, 200, 200, Bitmap.Config.ARGB_8888)
                        .compress(Bitmap.CompressFormat.JPEG, 100, it)
            }
            // The result carries no data; the app finds the photo in the file it named.
            shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null)
            return photo
        }

        /** Answers each part after the first [sent] but the last, checking that none goes before its answer. */
        fun receiveParts(photo: File, sent: Int = server.received("#I#").size): List<String> {
            // By default sent is the number of headers already received, so the indices below
            // start at this photo's first header.
            idleUntil { server.received("#I#").size == sent + 1 }
            // Dropping "#I#" leaves size, part, last index, id and file name, in that order.
            val header = server.received("#I#")[sent].substring(3).split(";")
            // Parts count from index 0, so a last index of 9 means 10 parts.
            val parts = header[2].toInt() + 1
            assertTrue(parts > 1)
            assertEquals(photo.name, header[4])
            for (part in 1 until parts) {
                // After 600 ms the count must be unchanged, because the next part waits for the
                // answer to this one.
                Thread.sleep(600)
                assertEquals(sent + part, server.received("#I#").size)
                // A part's answer names the photo's id, the part's index and result 1.
                server.send("#AI#${header[3]};${part - 1};1")
                idleUntil { server.received("#I#").size == sent + part + 1 }
            }
            // Every part but the last holds 4095 bytes; the last one holds the rest, from 1 to
            // 4095.
            assertEquals(List(parts - 1) { 4095 }, server.photoParts.drop(sent).dropLast(1))
            assertTrue(server.photoParts.last() in 1..4095)
            server.send("#AI#${header[3]};${parts - 1};1")
            return header
        }

        val first = takePhoto()
        val header = receiveParts(first)
        // Answers to every part do not mark the photo delivered; the two-field answer for the
        // whole photo does.
        assertFalse(messages().single().isDelivered)
        server.send("#AI#${header[3]};1")
        idleUntil { messages().single().isDelivered }
        assertEquals(first.path, messages().single().path)

        // The next photo goes once the first is done (the sender sees its last answer within
        // 500 ms); refused, it goes again with the photo timer.
        Thread.sleep(600)
        val second = takePhoto()
        val secondHeader = receiveParts(second)
        server.send("#AI#${secondHeader[3]};0")
        Thread.sleep(600)
        val sent = server.received("#I#").size
        // 300000 ms = 5 minutes moves the photo timer, which sends the refused photo again under
        // the same first header.
        advance(300000)
        assertEquals(secondHeader, receiveParts(second, sent))
        server.send("#AI#${secondHeader[3]};1")
        idleUntil { messages().all { it.isDelivered } }
        // Both photos end delivered, each keeping its own file path, in time order.
        assertEquals(listOf(first.path, second.path), messages().sortedBy { it.time }.map { it.path })
    }
}
