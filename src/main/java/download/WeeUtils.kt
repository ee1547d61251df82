/*
 * Stateless helpers that each serve one Dart call for WeePermissionPlugin, reading its context,
 * activity, event sink, download list and storage request code. Permission checks go through
 * ContextCompat, and folder helpers act directly on java.io.File. downloadFile tracks each
 * DownloadTask in the plugin's list from its start until its completion callback removes it.
 */
package download

import android.Manifest.permission
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.provider.Settings
import androidx.core.content.ContextCompat
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel.Result
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.util.TimeZone

/**
 * Helpers of [WeePermissionPlugin]. Each takes the plugin and, where Dart sends arguments, its call:
 * a single value is read as `call.arguments`, several as `call.argument("name")`.
 */
object WeeUtils {

    /** Reads no arguments: the device's time zone id, e.g. "Europe/Paris". */
    fun getTimeZone(plugin: WeePermissionPlugin): String {
        return TimeZone.getDefault().id
    }

    /** Reads no arguments; opens this app's page in the system settings. */
    fun openAppSetting(plugin: WeePermissionPlugin) {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.fromParts("package", plugin.appContext.packageName, null))
        // With no activity attached, the settings page is not opened and nothing is reported.
        plugin.activity?.startActivity(intent)
    }

    /** The drawable drawn on a bitmap of its own size (a BitmapDrawable gives its bitmap). */
    fun drawableToBitmap(drawable: Drawable): Bitmap {
        if (drawable is BitmapDrawable && drawable.bitmap != null) {
            return drawable.bitmap
        }
        // Drawables without an intrinsic size report -1, as a ColorDrawable does, so such a
        // drawable becomes a 1 by 1 bitmap.
        val bitmap = Bitmap.createBitmap(drawable.intrinsicWidth.coerceAtLeast(1),
            drawable.intrinsicHeight.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // Bounds match the bitmap, so the drawable is drawn to fill it.
        drawable.setBounds(0, 0, canvas.width, canvas.height)
        drawable.draw(canvas)
        return bitmap
    }

    /** Reads no arguments: true when reading and writing external storage are both granted. */
    fun checkStoragePermission(plugin: WeePermissionPlugin): Boolean {
        // all needs every permission granted, so one denial gives false.
        return arrayOf(permission.READ_EXTERNAL_STORAGE, permission.WRITE_EXTERNAL_STORAGE).all {
            ContextCompat.checkSelfPermission(plugin.appContext, it) == PackageManager.PERMISSION_GRANTED
        }
    }

    /** Reads no arguments; asks for both storage permissions, answered to Dart as "storagePermission". */
    fun requestStoragePermission(plugin: WeePermissionPlugin) {
        // This needs an attached activity; the request code lets the plugin match the permission
        // result to this request.
        plugin.activity!!.requestPermissions(
            arrayOf(permission.READ_EXTERNAL_STORAGE, permission.WRITE_EXTERNAL_STORAGE),
            plugin.storageRequestCode
        )
    }

    /** Reads the sub-folder name (`call.arguments`); its path, created if needed, ends in "/". */
    fun getWorkingDir(plugin: WeePermissionPlugin, call: MethodCall): String {
        return plugin.getDirPath(plugin.appContext, call.arguments as String)
    }

    /** Reads no arguments: true when the camera is granted. */
    fun checkCameraPermission(plugin: WeePermissionPlugin): Boolean {
        return ContextCompat.checkSelfPermission(plugin.appContext, permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED
    }

    /**
     * Reads "uri" (a document URI) and "content" (the file's bytes), writes the bytes there and
     * answers true, or an error when the URI can't be written.
     */
    fun writeContentToUri(plugin: WeePermissionPlugin, call: MethodCall, result: Result) {
        try {
            val uri = Uri.parse(call.argument<String>("uri"))
            // Mode "wt" truncates first, so no tail of longer old content remains. A null stream
            // from the resolver becomes an exception caught below.
            plugin.appContext.contentResolver.openOutputStream(uri, "wt")!!.use {
                it.write(call.argument<ByteArray>("content"))
            }
            result.success(true)
        } catch (e: Exception) {
            // The error code is the method name, and the message comes from the exception.
            result.error("writeContentToUri", e.message, null)
        }
    }

    /** Reads the folder path (`call.arguments`) and deletes the files in it. */
    fun cleanFileInFolder(plugin: WeePermissionPlugin, call: MethodCall) {
        // Only direct children are removed, and a subfolder is deleted only when empty. A path
        // that is not a folder gives null and deletes nothing.
        File(call.arguments as String).listFiles()?.forEach { it.delete() }
    }

    /** Reads "path" (a folder) and "type" (an extension without the dot, e.g. "pdf"); deletes those files. */
    fun cleanTypeInFolder(plugin: WeePermissionPlugin, call: MethodCall) {
        val type = call.argument<String>("type")
        // The extension is compared exactly, so type "pdf" deletes a.pdf but not b.PDF, and a
        // missing type matches no file.
        File(call.argument<String>("path")!!).listFiles()?.filter { it.extension == type }?.forEach { it.delete() }
    }

    /** Reads the folder path (`call.arguments`); the paths of its files. */
    fun getFileInFolder(plugin: WeePermissionPlugin, call: MethodCall): List<String> {
        // Subfolders are left out, and a missing folder gives an empty list.
        return File(call.arguments as String).listFiles()?.filter { it.isFile }?.map { it.absolutePath } ?: listOf()
    }

    /**
     * Reads "url", "folder" (where to save) and "fileName". A url already downloading is not started
     * again. Progress, done and error go to the event sink on the main thread as DownloadProgress maps.
     */
    fun downloadFile(plugin: WeePermissionPlugin, call: MethodCall) {
        val url = call.argument<String>("url")!!
        fun send(state: DownloadState, progress: Double) {
            // With no event sink set, the update is dropped.
            plugin.eventSink?.success(DownloadProgress(url, state, progress).toMap())
        }
        // Progress and completion switch to Dispatchers.Main because a Flutter event sink must be
        // called on the platform thread.
        val task = DownloadTask(url, call.argument<String>("folder")!!, call.argument<String>("fileName")!!,
            { progress -> withContext(Dispatchers.Main) { send(DownloadState.PROGRESS, progress) } },
            { success, _ ->
                withContext(Dispatchers.Main) {
                    // A cancelled task is no longer in the list: it sends nothing.
                    if (plugin.downloadTasks.removeAll { it.getUrl() == url }) {
                        // Success sends DONE with 100.0; failure sends ERROR with 0.0.
                        if (success) send(DownloadState.DONE, 100.0) else send(DownloadState.ERROR, 0.0)
                    }
                }
            })
        // The check uses DownloadTask's equality and runs before adding, so a task already listed
        // is dropped without starting.
        if (plugin.downloadTasks.contains(task)) return
        plugin.downloadTasks.add(task)
        // The download runs in a new scope on Dispatchers.IO, so this call returns at once.
        CoroutineScope(Dispatchers.IO).launch { task.download() }
    }
}
