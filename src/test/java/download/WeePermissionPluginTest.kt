/*
 * Robolectric tests for WeePermissionPlugin on the "wee_permission" channel. Each test instance
 * builds a FlutterActivity and an engine with the plugin attached, plays Dart through
 * callFromDart, and reads either the direct reply or the last message the plugin sent back.
 * Requests that open another screen are answered by taking the activity started for a result and
 * passing a result with its request code to the engine's plugin registry. Permission prompts are
 * answered through onRequestPermissionsResult, and downloads run against a local HttpServer that
 * the class starts and stops.
 */
package download

import android.Manifest.permission
import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import android.provider.Settings
import androidx.exifinterface.media.ExifInterface
import com.sun.net.httpserver.HttpServer
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testutil.idleUntil
import java.io.File
import java.net.InetSocketAddress
import java.util.TimeZone
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class WeePermissionPluginTest {
    /**
     * Property initializers run per test instance, so every test gets its own activity, engine and
     * latch.
     */
    private val activity = Robolectric.buildActivity(FlutterActivity::class.java).setup().get()
    private val app = activity.application
    private val engine = FlutterEngine(activity).apply {
        plugins.add(WeePermissionPlugin())
        // Attaching gives the plugin the activity it starts requests from and whose results the
        // registry forwards.
        plugins.attachToActivity(activity)
    }
    private val dart = engine.dartExecutor.binaryMessenger
    /**
     * Set only by serve; stop() does nothing when a test served nothing.
     */
    private var server: HttpServer? = null

    @After
    fun stop() {
        // A delay of 0 stops at once, without waiting for open exchanges to finish.
        server?.stop(0)
    }

    private fun call(method: String, args: Any? = null) = dart.callFromDart("wee_permission", method, args)

    /**
     * Takes the newest message with that method name. Kotlin's last throws if the plugin never
     * sent one, which fails the test.
     */
    private fun sent(method: String) = dart.sentToDart().last { it.method == method }.arguments

    /** What the system activity started for a result answers. */
    private fun answer(resultCode: Int, data: Intent?): Intent {
        // Reading the next started-for-result activity consumes it, so each answer pairs with
        // exactly one request. Its request code routes the result back to the plugin.
        val started = shadowOf(activity).nextStartedActivityForResult
        engine.plugins.onActivityResult(started.requestCode, resultCode, data)
        return started.intent
    }

    private fun jpeg(orientation: Int): ByteArray {
        // Saving EXIF attributes rewrites the file in place, so the returned bytes carry the
        // orientation tag along with a 4×4 image.
        val file = File.createTempFile("exif", ".jpg", app.filesDir)
        file.outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        ExifInterface(file).apply { setAttribute(ExifInterface.TAG_ORIENTATION, "$orientation"); saveAttributes() }
        return file.readBytes()
    }

    @Test
    fun j20_deviceFacts() {
        assertEquals(TimeZone.getDefault().id, call("getTimeZone").value)
        assertEquals("Couple Counter", call("getAppName").value)
        val icon = call("getAppIcon").value as ByteArray
        // Only the first two bytes are compared, which is enough to tell compressed image bytes
        // from a raw bitmap.
        assertEquals(listOf(0xFF.toByte(), 0xD8.toByte()), icon.take(2))
        assertEquals(35, call("getSdkInt").value)
        assertEquals(false, call("hasFlashlight").value)
        // Flash support is read from the package manager's feature list, so declaring the feature
        // flips the answer.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true)
        assertEquals(true, call("hasFlashlight").value)
        // The reply is not checked; the started settings intent must carry this app's package in a
        // package: URI.
        call("openAppSetting")
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals("package:${app.packageName}", settings.dataString)
    }

    @Test
    fun j21_permissions() {
        val requests = listOf(
            Triple("requestStoragePermission", 1996, "storagePermission"),
            Triple("requestCameraPermission", 1997, "cameraPermission"),
            Triple("requestMicrophonePermission", 1998, "microphonePermission"),
            Triple("requestNotificationPermission", 1999, "notificationPermissionResult"))
        for ((method, code, message) in requests) {
            // Each request code is fed back unchanged with every requested permission granted. The
            // plugin must then answer 1 under that request's own message name.
            call(method)
            val request = shadowOf(activity).lastRequestedPermission
            assertEquals(code, request.requestCode)
            val granted = IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED }
            engine.plugins.onRequestPermissionsResult(code, request.requestedPermissions, granted)
            assertEquals(1, sent(message))
        }
        call("requestWriteFileToExternalStorage")
        // This request asks for no prompt here and answers 1 at once.
        assertEquals(1, sent("externalStorageResult"))

        val checks = mapOf(
            "checkStoragePermission" to arrayOf(permission.READ_EXTERNAL_STORAGE, permission.WRITE_EXTERNAL_STORAGE),
            "checkCameraPermission" to arrayOf(permission.CAMERA),
            "checkMicrophonePermission" to arrayOf(permission.RECORD_AUDIO))
        for ((method, permissions) in checks) {
            // Each check is false until its listed permissions are granted, then true.
            assertEquals(false, call(method).value)
            shadowOf(app).grantPermissions(*permissions)
            assertEquals(true, call(method).value)
        }
        call("checkNotificationPermission")
        // Notification checks answer by message rather than by reply: 0 before the grant and 1
        // after it.
        assertEquals(0, sent("notificationPermission"))
        shadowOf(app).grantPermissions(permission.POST_NOTIFICATIONS)
        call("checkNotificationPermission")
        assertEquals(1, sent("notificationPermission"))
        assertEquals(true, call("canWriteFileToExternalStorage").value)
    }

    /** 1 granted; 0 denied with a rationale; without one, 2 at a first-ever denial, else 0 once then 2. */
    @Test
    fun permissionAnswerRule() {
        // This local function shadows the class's answer(). It feeds a permission result rather
        // than an activity result and returns the arguments of the newest message sent to Dart.
        fun answer(code: Int, name: String, granted: Boolean, rationale: Boolean): Any? {
            // The rationale flag is set before the result, since it is what tells a first denial
            // from a later one.
            shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(name, rationale)
            val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
            engine.plugins.onRequestPermissionsResult(code, arrayOf(name), intArrayOf(result))
            return dart.sentToDart().last().arguments
        }
        // The camera's first-ever denial without a rationale gives 2 straight away.
        assertEquals(2, answer(1997, permission.CAMERA, false, false))
        // Traced for the microphone. Granted gives 1, and denied with a rationale gives 0. The
        // next denial without a rationale gives 0, since it is no longer a first-ever denial. The
        // denial after that gives 2.
        assertEquals(listOf(1, 0, 0, 2), listOf(true to false, false to true, false to false, false to false)
            .map { (granted, rationale) -> answer(1998, permission.RECORD_AUDIO, granted, rationale) })
    }

    @Test
    fun j22_folders() {
        // The folder comes back under an app_ prefix with a trailing slash, so dir + name forms
        // each file path below.
        val dir = call("getWorkingDir", "logs").value as String
        assertTrue(dir.endsWith("/app_logs/") && File(dir).isDirectory)
        assertEquals(app.cacheDir.absolutePath + "/", call("getCacheFolder").value)
        val names = listOf("a.pdf", "b.pdf", "c.txt")
        names.forEach { File(dir, it).writeText(it) }
        // Compared as sets, since the listing order is not fixed.
        assertEquals(names.map { dir + it }.toSet(), (call("getFileInFolder", dir).value as List<*>).toSet())
        // Only the files with the pdf type go; c.txt remains.
        call("cleanTypeInFolder", mapOf("path" to dir, "type" to "pdf"))
        assertEquals(listOf("c.txt"), File(dir).list()!!.toList())
        call("cleanFileInFolder", dir)
        assertEquals(0, File(dir).list()!!.size)
    }

    @Test
    fun j23_documents() {
        call("getExternalDocumentFolder", "report.pdf")
        // Prefilled with longer text, so the exact three-byte result below also shows the write
        // replaces the whole file rather than only its start.
        val document = File(app.cacheDir, "report.pdf").apply { writeText("an older, longer draft") }
        val uri = Uri.fromFile(document)
        // The result's data URI is sent back to Dart, as a string, on
        // getExternalDocumentFolderResult.
        val request = answer(Activity.RESULT_OK, Intent().setData(uri))
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.action)
        assertEquals("report.pdf", request.getStringExtra(Intent.EXTRA_TITLE))
        assertEquals(uri.toString(), sent("getExternalDocumentFolderResult"))
        val written = call("writeContentToUri", mapOf("uri" to uri.toString(), "content" to byteArrayOf(1, 2, 3)))
        assertEquals(true, written.value)
        assertArrayEquals(byteArrayOf(1, 2, 3), document.readBytes())
    }

    /** A cancelled document or gallery request answers null; so does a capture returning to a recreated plugin. */
    @Test
    fun cancelledRequestsAnswerNull() {
        // Sent before any pickImage call, so nothing of this plugin instance is waiting for it and
        // the answer is null.
        engine.plugins.onActivityResult(2002, Activity.RESULT_OK, null)
        assertNull(sent("pickImageResult"))
        call("getExternalDocumentFolder", "report.pdf")
        // A cancelled result carries no data, and the plugin still answers, with null.
        answer(Activity.RESULT_CANCELED, null)
        assertNull(sent("getExternalDocumentFolderResult"))
        call("pickImage", mapOf("fromCamera" to false))
        answer(Activity.RESULT_CANCELED, null)
        assertNull(sent("pickImageResult"))
    }

    /**
     * 12288 bytes is exactly three 4096-byte chunks, and the values wrap around through every byte
     * value.
     */
    private val body = ByteArray(12288) { it.toByte() }
    /**
     * A fresh latch per test instance, so a release in one test never affects another.
     */
    private val release = CountDownLatch(1)

    /** Serves [body] in three chunks 250 ms apart; "/slow" waits for [release] before its last chunk. */
    private fun serve(): String {
        // Port 0 lets the system pick a free port, which is read back from address to build the
        // URL.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            executor = Executors.newCachedThreadPool()
            createContext("/") { exchange ->
                if (exchange.requestURI.path == "/missing") {
                    exchange.sendResponseHeaders(404, -1)
                } else try {
                    exchange.sendResponseHeaders(200, body.size.toLong())
                    for (chunk in 0 until 3) {
                        // The slow path blocks before its last chunk for up to 5 s, leaving time
                        // to cancel while the transfer is still open.
                        if (chunk == 2 && exchange.requestURI.path == "/slow") release.await(5, TimeUnit.SECONDS)
                        exchange.responseBody.write(body, chunk * 4096, 4096)
                        exchange.responseBody.flush()
                        Thread.sleep(250)
                    }
                } catch (e: Exception) {
                }
                // Also reached after a failed write, as when the client cancels, since the catch
                // above swallows it.
                exchange.close()
            }
            start()
        }
        return "http://127.0.0.1:${server!!.address.port}"
    }

    private fun download(events: List<Any>, url: String, fileName: String): List<Map<*, *>> {
        call("downloadFile", mapOf("url" to url, "folder" to app.cacheDir.absolutePath, "fileName" to fileName))
        // Keeps only events whose url matches, since one listener gathers the events of every
        // download.
        return events.map { it as Map<*, *> }.filter { it["url"] == url }
    }

    @Test
    fun j24_download() {
        val events = dart.listenFromDart("WeePermissionDownload", null)
        val url = serve() + "/file.bin"
        download(events, url, "file.bin")
        // State 2 marks completion; with chunks 250 ms apart, state 1 progress events arrive
        // first.
        idleUntil { events.any { (it as Map<*, *>)["state"] == 2 } }
        val states = events.map { (it as Map<*, *>)["state"] }
        assertTrue(states.contains(1) && states.last() == 2)
        assertEquals(url, (events.last() as Map<*, *>)["url"])
        val file = File(app.cacheDir, "file.bin")
        // The file holds exactly the served bytes. The check after it resolves each /proc/self/fd
        // entry, skipping entries that runCatching cannot resolve.
        assertArrayEquals(body, file.readBytes())
        // No file descriptor of this process still points at the downloaded file.
        assertFalse(File("/proc/self/fd").listFiles()!!.any { runCatching { it.canonicalPath }.getOrNull() == file.canonicalPath })
    }

    /** A 404 sends an error and keeps no file; a cancelled download sends no done event. */
    @Test
    fun downloadErrorAndCancel() {
        val events = dart.listenFromDart("WeePermissionDownload", null)
        val base = serve()
        download(events, "$base/missing", "missing.bin")
        idleUntil { events.isNotEmpty() }
        // A failed download sends exactly one event: state 3 with progress 0.0.
        assertEquals(mapOf("url" to "$base/missing", "state" to 3, "progress" to 0.0), events.single())
        assertFalse(File(app.cacheDir, "missing.bin").exists())

        download(events, "$base/slow", "slow.bin")
        idleUntil { events.any { (it as Map<*, *>)["state"] == 1 } }
        // Cancelled while the server is held back before the third chunk.
        call("cancelDownload", "$base/slow")
        // Releasing lets the last chunk go out, which would lead to a done event if the cancel had
        // not taken hold.
        release.countDown()
        val end = System.currentTimeMillis() + 1000
        // Idles the looper for a full second, so any late event has time to arrive.
        idleUntil { System.currentTimeMillis() > end }
        // drop(1) skips the 404's error event; every event after it must be progress only.
        assertTrue(events.drop(1).all { (it as Map<*, *>)["state"] == 1 })
    }

    @Test
    fun j25_screenAndLinks() {
        // Each string maps to one requested orientation, with both meaning full sensor.
        mapOf("portrait" to ActivityInfo.SCREEN_ORIENTATION_PORTRAIT,
            "landscape" to ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE,
            "both" to ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR).forEach { (value, orientation) ->
            call("setOrientation", value)
            assertEquals(orientation, activity.requestedOrientation)
        }
        call("openUrl", "https://example.org/terms")
        assertEquals("https://example.org/terms", shadowOf(activity).nextStartedActivity.dataString)

        val market = "market://details?id=${app.packageName}"
        val web = "https://play.google.com/store/apps/details?id=${app.packageName}"
        // With activity checking on, an intent is started only if a resolver is registered for it.
        // At first only the web link resolves, so the plugin falls back to it. Once the store link
        // also resolves, the plugin prefers the store link.
        shadowOf(app).checkActivities(true)
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse(web)),
            listOf(ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "browser"; name = "Browser" } }))
        call("openMyAppGooglePlay")
        assertEquals(web, shadowOf(activity).nextStartedActivity.dataString)
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse(market)),
            listOf(ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "store"; name = "Store" } }))
        call("openMyAppGooglePlay")
        assertEquals(market, shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun j26_images() {
        val photo = jpeg(ExifInterface.ORIENTATION_ROTATE_90)
        // Two content URIs, each served the same rotated JPEG by the shadow content resolver.
        val picked = (1..2).map { Uri.parse("content://com.android.providers.media.documents/document/image%3A$it") }
        picked.forEach { uri -> shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { photo.inputStream() } }
        fun paths() = (sent("pickImageResult") as List<*>).map { File(it as String).readBytes() }

        call("pickImage", mapOf("fromCamera" to false, "count" to 1))
        answer(Activity.RESULT_OK, Intent().setData(picked[0]))
        // The returned path holds the picked bytes unchanged.
        assertArrayEquals(photo, paths().single())

        call("pickImage", mapOf("fromCamera" to false, "count" to 2))
        val several = ClipData.newRawUri(null, picked[0]).apply { addItem(ClipData.Item(picked[1])) }
        // Several images come back in clipData rather than data, and the request itself carries
        // the count as its maximum.
        val request = answer(Activity.RESULT_OK, Intent().apply { clipData = several })
        assertEquals(2, request.getIntExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, 0))
        assertEquals(2, paths().size)

        // A cancelled capture answers null and removes the empty file.
        call("pickImage", mapOf("fromCamera" to true))
        // The capture intent names its output through EXTRA_OUTPUT. That file lies in the cache
        // directory under the URI's last path segment.
        val cancelled = answer(Activity.RESULT_CANCELED, null).getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        assertNull(sent("pickImageResult"))
        assertFalse(File(app.cacheDir, cancelled.lastPathSegment!!).exists())

        call("pickImage", mapOf("fromCamera" to true))
        val capture = shadowOf(activity).peekNextStartedActivityForResult().intent
        val output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        // The photo is written where the capture would have put it, before answering OK with no
        // data.
        File(app.cacheDir, output.lastPathSegment!!).writeBytes(photo)
        answer(Activity.RESULT_OK, null)
        val path = (sent("pickImageResult") as List<*>).single() as String
        assertArrayEquals(photo, File(path).readBytes())
        // The orientation tag written by jpeg() reads back as 90 degrees.
        assertEquals(90, call("checkExifImage", mapOf("path" to path)).value)

        call("shareImage", path)
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val shared = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // Shared through the plugin's file provider, whose authority is the package name plus a
        // fixed suffix and whose path maps the cache folder under /cache.
        assertEquals("${app.packageName}.wee_permission_share_file_provider", shared.authority)
        assertEquals("/cache/${File(path).name}", shared.path)
    }

    @Test
    fun exifRotation() {
        // Normal orientation gives 0, and each rotate tag gives its own angle.
        val degrees = mapOf(ExifInterface.ORIENTATION_ROTATE_90 to 90, ExifInterface.ORIENTATION_ROTATE_180 to 180,
            ExifInterface.ORIENTATION_ROTATE_270 to 270, ExifInterface.ORIENTATION_NORMAL to 0)
        for ((orientation, expected) in degrees) {
            val file = File(app.cacheDir, "o$orientation.jpg").apply { writeBytes(jpeg(orientation)) }
            assertEquals(expected, call("checkExifImage", mapOf("path" to file.path)).value)
        }
    }
}
