/*
 * Bridges a Flutter app to Android features over the "wee_permission" method channel: runtime
 * permission requests and checks, file and folder helpers, gallery picking and camera capture,
 * sharing, store and URL links, screen orientation and EXIF rotation. Calls arrive in
 * onMethodCall. Simple queries answer through the call's Result, while permission requests and
 * activity launches answer later from onRequestPermissionsResult or onActivityResult, by invoking
 * a named method back on the same channel. Those two callbacks tell requests apart by the private
 * request codes and use the held activity, which is set on attach and cleared on detach. Download
 * events go through a separate event channel whose sink is kept in eventSink, and running
 * downloads are tracked in downloadTasks.
 */
package download

import android.Manifest.permission
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.exifinterface.media.ExifInterface
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugin.common.PluginRegistry
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Acts as its own channel handler, stream handler and activity and permission result listener, so
 * one instance holds all the state shared between a request and its later result; the requested
 * and denied flags last only as long as this instance.
 */
class WeePermissionPlugin : FlutterPlugin, MethodCallHandler, ActivityAware,
    PluginRegistry.RequestPermissionsResultListener,
    EventChannel.StreamHandler, PluginRegistry.ActivityResultListener {
    // / The MethodChannel that will the communication between Flutter and native Android
    // /
    // / This local reference serves to register the plugin with the Flutter Engine and unregister it
    // / when the Flutter Engine is detached from the Activity
    private lateinit var channel: MethodChannel

    /**
     * Sink handed over by onListen when the Dart side subscribes to the download event channel;
     * null until then. It is readable from outside but set only here.
     */
    var eventSink: EventChannel.EventSink? = null
        private set

    /**
     * Set as a FlutterActivity on attach and reattach.
     */
    var activity: FlutterActivity? = null
        private set

    /**
     * Application context taken in onAttachedToEngine; reading it earlier throws, as with any
     * unset lateinit.
     */
    lateinit var appContext: Context

    /**
     * Each flag is set after the first result for its permission reaches
     * onRequestPermissionsResult. Together with the denied flags below, it decides between 0 and 2
     * when no rationale is to be shown.
     */
    private var storageRequested = false
    private var cameraRequested = false
    private var microphoneRequested = false
    private var notificationRequested = false
    private var externalStorageRequested = false

    /**
     * Set once a denial without rationale has been reported, so that a later denial of the same
     * kind reports 2.
     */
    private var storageDenied = false
    private var cameraDenied = false
    private var microphoneDenied = false
    private var notificationDenied = false
    private var externalStorageDenied = false

    /**
     * Distinct codes let onRequestPermissionsResult and onActivityResult route each answer. A new
     * request needs a value that is not used here or by storageRequestCode.
     */
    private val cameraRequestCode = 1997;
    private val microphoneRequestCode = 1998;
    private val notificationRequestCode = 1999;
    private val externalStorageRequestCode = 2000;
    private val documentRequestCode = 2001;
    private val captureImageRequestCode = 2002
    private val pickImageRequestCode = 2003;

    /**
     * Content URI of the temp file handed to the camera app; read when the capture result arrives
     * and deleted on cancel.
     */
    private var pendingImageUri: Uri? = null

    /**
     * Public, unlike the other codes, so code outside this class can request storage with the code
     * that onRequestPermissionsResult checks.
     */
    val storageRequestCode = 1996;

    /**
     * Active downloads; cancelDownload matches them by getUrl().
     */
    internal val downloadTasks = mutableListOf<DownloadTask>()

    /**
     * getDir creates the folder in the app's private storage if it is missing; the trailing slash
     * lets callers append a file name directly.
     */
    fun getDirPath(context: Context, subFolder: String): String {
        return context.getDir(subFolder, Context.MODE_PRIVATE).absolutePath + "/"
    }

    /**
     * Only the first task with this URL gets cancel(), but every entry with that URL is removed
     * from the list; an unknown URL changes nothing.
     */
    fun cancelDownload(url: String){
        downloadTasks.firstOrNull { it.getUrl() == url }?.cancel()
        downloadTasks.removeAll{ it.getUrl() == url }
        println("After remove ${downloadTasks.size}")
    }

    /**
     * Keeps the sink so download code can push events; a second listener replaces the first.
     */
    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        eventSink = events
    }

    override fun onCancel(arguments: Any?) {
    }

    /**
     * Answers folder-creation, gallery-pick and camera-capture results by calling
     * channel.invokeMethod on the UI thread, since channel calls belong on the platform thread.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        if (requestCode == documentRequestCode) {
            if (resultCode == Activity.RESULT_OK) {
                data?.let {
                    // With RESULT_OK but no intent or no URI, no reply is sent.
                    data.data?.let { uri ->
                        Log.e("TUANDQ Result OK", uri.toString())
                        activity?.runOnUiThread {
                            // Sends the URI of the document the user created, as a string.
                            channel.invokeMethod("getExternalDocumentFolderResult", uri.toString())
                        }
                    }
                }
            } else {
                Log.e("TUANDQ Error", "NOT OKKK")
                activity?.runOnUiThread {
                    channel.invokeMethod("getExternalDocumentFolderResult", null)
                }
            }
            return true
        }
        // A single pick returns its URI in data.data; a multiple pick leaves that null and puts
        // the URIs in clipData instead.
        if (requestCode == pickImageRequestCode) {
            if (resultCode == Activity.RESULT_OK) {
                val uri = data?.data
                if (uri == null) {
                    // Check for multiple uris from clipData
                    val clipData = data?.clipData
                    if (clipData != null) {
                        val pathsList: MutableList<String> = ArrayList()

                        // The first item whose URI or path cannot be resolved sends null and stops
                        // the loop; the paths gathered before it are dropped, so null is the only
                        // result.
                        for (i in 0 until clipData.itemCount) {
                            val imageUri = clipData.getItemAt(i).uri

                            if (imageUri != null) {
                                // Get the real path for each URI
                                val path = UriPathHelper().getPath(appContext, imageUri)

                                if (path != null) {
                                    // Add the path to the list
                                    pathsList.add(path)
                                } else {
                                    // Handle the case where path retrieval fails
                                    activity?.runOnUiThread {
                                        channel.invokeMethod("pickImageResult", null)
                                    }
                                    pathsList.clear()
                                    break
                                }

                            } else {
                                // Handle the case where URI retrieval fails
                                activity?.runOnUiThread {
                                    channel.invokeMethod("pickImageResult", null)
                                }
                                pathsList.clear()
                                break
                            }
                        }

                        // Check if any paths were successfully retrieved
                        if (pathsList.isNotEmpty()) {
                            // The list is empty here after a break, when null was already sent,
                            // and when clipData has no items, in which case nothing is sent.
                            activity?.runOnUiThread {
                                channel.invokeMethod("pickImageResult", pathsList)
                            }
                        }
                    } else {
                        activity?.runOnUiThread {
                            channel.invokeMethod("pickImageResult", null)
                        }
                    }

                } else {
                    // We successfully pick an image, send it back to flutter
                    val path = UriPathHelper().getPath(appContext, uri)
                    // UriPathHelper turns the content URI into a file path; a path that cannot be
                    // resolved is reported as null.
                    if (path == null) {
                        activity?.runOnUiThread {
                            channel.invokeMethod("pickImageResult", null)
                        }
                    } else {
                        activity?.runOnUiThread {
                            // Wrapped in a list so Dart gets the same shape as for a multiple
                            // pick.
                            channel.invokeMethod("pickImageResult", listOf(path))
                        }
                    }
                }
            } else {
                activity?.runOnUiThread {
                    channel.invokeMethod("pickImageResult", null)
                }
            }
        }
        // A cancelled capture sends null, as a failed pick does, and removes the empty file. A
        // capture with no pending file (the process was recreated) or an unreadable one sends null
        // too. Even a single capture is sent as a one-element list.
        if (requestCode == captureImageRequestCode && resultCode == Activity.RESULT_OK) {
            // We successfully capture an image, send it back to flutter
            val path = pendingImageUri?.let { UriPathHelper().getPath(appContext, it) }
            // The camera app writes into the file behind pendingImageUri instead of returning
            // data, so the path is resolved from that URI.
            activity?.runOnUiThread {
                channel.invokeMethod("pickImageResult", path?.let { listOf(it) })
            }
        } else if (requestCode == captureImageRequestCode) {
            // Deleting through the FileProvider URI removes the temp file that pickImage created.
            pendingImageUri?.let { appContext.contentResolver.delete(it, null, null) }
            activity?.runOnUiThread {
                channel.invokeMethod("pickImageResult", null)
            }
        }

        // Pick and capture results are answered above yet reported as not handled, so other
        // listeners also see them.
        return false

    }

    /**
     * The cast needs the host to be a FlutterActivity. Registering both listeners is what routes
     * permission and activity results back into this object.
     */
    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity as FlutterActivity
        binding.addActivityResultListener(this)
        binding.addRequestPermissionsResultListener(this)
    }

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        // Sets appContext and both channels; this must run before onMethodCall, which uses them.
        appContext = flutterPluginBinding.applicationContext;
        channel =
            MethodChannel(flutterPluginBinding.binaryMessenger, "wee_permission")
        channel.setMethodCallHandler(this)
        // The Dart side must listen on this name to receive the events pushed through eventSink.
        val eventChannel = EventChannel(flutterPluginBinding.binaryMessenger, "WeePermissionDownload")
        eventChannel.setStreamHandler(this)
    }

    /**
     * Until a reattach, branches using activity?. do nothing and branches using activity!! throw.
     */
    override fun onDetachedFromActivity() {
        activity = null
    }

    /**
     * activity is left as it is; onReattachedToActivityForConfigChanges then replaces it with the
     * new instance.
     */
    override fun onDetachedFromActivityForConfigChanges() {

    }

    /**
     * Only the method handler is cleared; the event channel's stream handler stays registered.
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
    }

    /**
     * Dispatches on the method name. Queries reply through result. Permission requests and the
     * document and image flows reply later through channel.invokeMethod under a fixed name, and
     * several branches, such as requestCameraPermission, openUrl and setOrientation, never call
     * result. Unknown names match no branch and get no reply.
     */
    @SuppressLint("WrongThread", "SimpleDateFormat")
    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            "getTimeZone" -> {
                result.success(WeeUtils.getTimeZone(this))
            }

            "openAppSetting" -> {
                WeeUtils.openAppSetting(this)
            }

            "getAppIcon" -> {
                // loadIcon returns the default icon when the app has none, so the !! below holds.
                val drawable = appContext.applicationInfo.loadIcon(appContext.packageManager)
                val bitmap = WeeUtils.drawableToBitmap(drawable!!)

                val stream = ByteArrayOutputStream()
                // JPEG at quality 80 keeps the byte array small, but JPEG has no alpha channel, so
                // transparency is not kept.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream)
                result.success(stream.toByteArray())
            }

            "getAppName" -> {
                val name =
                    appContext.applicationInfo.loadLabel(appContext.packageManager).toString()
                result.success(name)
            }

            "getSdkInt" -> {
                result.success(Build.VERSION.SDK_INT);
            }

            "canWriteFileToExternalStorage" -> {
                // Below Q the answer comes from the storage permission check; from Q on it is true
                // without a check.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    result.success(WeeUtils.checkStoragePermission(this))
                } else {
                    result.success(true);
                }
            }

            "checkStoragePermission" -> {
                result.success(WeeUtils.checkStoragePermission(this));
            }

            "requestWriteFileToExternalStorage" -> {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    // Asks for both read and write. The first grant result, which belongs to read,
                    // decides the reply that onRequestPermissionsResult sends as
                    // externalStorageResult.
                    activity!!.requestPermissions(
                        arrayOf(
                            permission.READ_EXTERNAL_STORAGE,
                            permission.WRITE_EXTERNAL_STORAGE
                        ), externalStorageRequestCode
                    )
                } else {
                    // Replies 1, the value onRequestPermissionsResult uses for a grant, so Dart
                    // can handle both paths alike.
                    channel.invokeMethod("externalStorageResult", 1);
                }
            }

            "requestStoragePermission" -> {
                WeeUtils.requestStoragePermission(this);
            }

            "hasFlashlight" -> {
                val hasFlash: Boolean =
                    appContext.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
                result.success(hasFlash);
            }

            "getWorkingDir" -> {
                result.success(WeeUtils.getWorkingDir(this, call));
            }

            "getCacheFolder" -> {
                // Ends in a slash, as getDirPath does.
                result.success(appContext.cacheDir.absolutePath + "/");
            }

            "getExternalDocumentFolder" -> {
                // The argument must be a String even on the branch that does not use it, or the
                // cast throws.
                val fileName = call.arguments as String
                // Up to P the public Documents folder is used directly and its path is sent at
                // once. Later versions let the user create a PDF file instead, and
                // onActivityResult answers under the same method name.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                    val folder = Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_DOCUMENTS
                    )
                    if (!folder.exists()) {
                        folder.mkdir()
                    }
                    activity?.runOnUiThread {
                        channel.invokeMethod("getExternalDocumentFolderResult", folder.absolutePath)
                    }
                } else {
                    val intent = Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
                        addCategory(Intent.CATEGORY_OPENABLE)
                        type = "application/pdf"
                        putExtra(Intent.EXTRA_TITLE, fileName)
                    }
                    activity?.startActivityForResult(
                        intent, documentRequestCode
                    )
                }
            }

            "checkCameraPermission" -> {
                result.success(WeeUtils.checkCameraPermission(this));
            }

            "writeContentToUri" -> {
                WeeUtils.writeContentToUri(this, call, result)
            }

            "requestCameraPermission" -> {
                // The answer comes as cameraPermission from onRequestPermissionsResult, not
                // through result.
                activity!!.requestPermissions(
                    arrayOf(permission.CAMERA), cameraRequestCode
                )
            }

            "requestNotificationPermission" -> {
                // Notification permission is a runtime permission only from Tiramisu on; below
                // that the reply is 1 at once.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    activity!!.requestPermissions(
                        arrayOf(permission.POST_NOTIFICATIONS), notificationRequestCode
                    )
                } else {
                    channel.invokeMethod("notificationPermissionResult", 1)
                }
            }

            "checkNotificationPermission" -> {
                // Starts as true so versions below Tiramisu report 1. The answer goes out as
                // notificationPermission on the channel, not through result.
                var has = true;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    has = ContextCompat.checkSelfPermission(
                        activity!!,
                        permission.POST_NOTIFICATIONS
                    ) == PackageManager.PERMISSION_GRANTED
                }
                channel.invokeMethod("notificationPermission", if (has) 1 else 0)
            }

            "cleanFileInFolder" -> {
                WeeUtils.cleanFileInFolder(this, call);
            }

            "cleanTypeInFolder" -> {
                WeeUtils.cleanTypeInFolder(this, call)
            }

            "getFileInFolder" -> {
                result.success(WeeUtils.getFileInFolder(this, call));
            }

            "downloadFile" -> {
                WeeUtils.downloadFile(this, call)
            }

            "cancelDownload" -> {
                cancelDownload(call.arguments as String)
            }

            "setOrientation" -> {
                // Any other string leaves the orientation unchanged; FULL_SENSOR allows all four
                // rotations.
                when (call.arguments as String) {
                    "portrait" -> {
                        activity?.requestedOrientation =
                            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                    }

                    "landscape" -> {
                        activity?.requestedOrientation =
                            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                    }

                    "both" -> {
                        activity?.requestedOrientation =
                            ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
                    }
                }
            }

            "requestMicrophonePermission" -> {
                // Answered as microphonePermission from onRequestPermissionsResult.
                activity!!.requestPermissions(
                    arrayOf(permission.RECORD_AUDIO), microphoneRequestCode
                )
            }

            "checkMicrophonePermission" -> {
                // The check runs against the activity, so one must be attached.
                result.success(ContextCompat.checkSelfPermission(activity!!,
                    permission.RECORD_AUDIO
                ) == PackageManager.PERMISSION_GRANTED)
            }

            "checkExifImage" -> {
                val path = call.argument<String>("path")
                // path is required; readExifRotation gives 0, 90, 180 or 270.
                result.success(readExifRotation(path!!))
            }

            "openUrl" -> {
                // With no activity attached, nothing is opened.
                val uri = Uri.parse(call.arguments as String)
                val intent = Intent(Intent.ACTION_VIEW,uri)
                activity?.startActivity(intent)
            }

            "openMyAppGooglePlay" -> {
                // The market: URI needs an app that handles it. If startActivity throws, the catch
                // opens the store's web page instead. FLAG_ACTIVITY_NEW_TASK starts either one in
                // its own task.
                try {
                    activity?.run {
                        val uri: Uri = Uri.parse("market://details?id=${appContext.packageName}")
                        val goToMarket = Intent(Intent.ACTION_VIEW, uri)
                        goToMarket.addFlags(
                            Intent.FLAG_ACTIVITY_NEW_TASK
                        )
                        startActivity(goToMarket)
                    }
                } catch (e: Exception) {
                    activity?.run {
                        val url = "https://play.google.com/store/apps/details?id=${appContext.packageName}"
                        val uri: Uri = Uri.parse(url)
                        val goTo = Intent(Intent.ACTION_VIEW, uri)
                        goTo.addFlags(
                            Intent.FLAG_ACTIVITY_NEW_TASK
                        )
                        startActivity(goTo)
                    }
                }
            }

            "shareImage" -> {
                // The file must lie in a path exposed by the FileProvider declared with this exact
                // authority, or getUriForFile throws IllegalArgumentException.
                val uri = FileProvider.getUriForFile(appContext,
                    "${appContext.packageName}.wee_permission_share_file_provider", File(call.arguments as String))
                // The read grant lets the receiving app open the content URI without any storage
                // permission.
                val intent = Intent(Intent.ACTION_SEND).setType("image/*").putExtra(Intent.EXTRA_STREAM, uri)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                activity?.startActivity(Intent.createChooser(intent, null))
            }

            "pickImage" -> {
                // Both arguments are optional: fromCamera defaults to false and count to 0.
                val fromCamera = call.argument<Boolean>("fromCamera") ?: false
                val maxCount = call.argument<Int>("count") ?: 0;
                Log.e("TUandqPick", "Pickcc "+fromCamera+" "+maxCount);
                if (!fromCamera) {
                    // Pick one or more images from the gallery
                    activity?.run {
                        // PickMultipleVisualMedia requires a limit above 1, so a count of 0 or 1
                        // uses the single picker. For example, count 3 allows up to three images,
                        // while count 1 allows one.
                        val intent = if (maxCount > 1) {
                            ActivityResultContracts.PickMultipleVisualMedia(maxCount).createIntent(
                                this,
                                PickVisualMediaRequest.Builder().setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly).build()
                            )
                        } else {
                            ActivityResultContracts.PickVisualMedia().createIntent(
                                this,
                                PickVisualMediaRequest.Builder().setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly).build()
                            )
                        }
                        // The result comes back in onActivityResult under pickImageRequestCode,
                        // not through a contract callback.
                        startActivityForResult(intent, pickImageRequestCode)
                    }

                } else {
                    // We want to capture an image from camera
                    val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    // The name is JPEG_ plus a yyyyMMdd_HHmmss stamp and an underscore.
                    // createTempFile then adds random digits and .jpg, so two captures in the same
                    // second still get different files.
                    val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
                    val imageFileName = "JPEG_" + timeStamp + "_"
                    val image = File.createTempFile(
                        /* prefix = */ imageFileName,
                        /* suffix = */ ".jpg",
                        /* directory = */ appContext.cacheDir
                    )
                    // The camera writes into this URI. It is kept in pendingImageUri so
                    // onActivityResult can resolve or delete the file, and it uses the same
                    // provider authority as shareImage.
                    pendingImageUri = FileProvider.getUriForFile(
                        appContext,
                        "${appContext.packageName}.wee_permission_share_file_provider",
                        image
                    )
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, pendingImageUri)
                    // The capture answer arrives as pickImageResult, the same name that gallery
                    // picks use.
                    activity?.startActivityForResult(
                        takePictureIntent,
                        captureImageRequestCode
                    )
                }
            }
        }
    }

    /**
     * Replaces the activity and registers both listeners again on the new binding after a
     * configuration change.
     */
    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        activity = binding.activity as FlutterActivity
        binding.addRequestPermissionsResultListener(this)
        binding.addActivityResultListener(this)
    }

    /**
     * Each branch maps the first grant result to 1 for granted, or to 0 or 2, sends it under a
     * per-permission method name and then marks that permission as requested. A denial with a
     * rationale to show gives 0. Without a rationale, the first result gives 2 and sets denied;
     * after an earlier result, an unset denied flag gives 0 and sets it, and a set one gives 2.
     * Example for the camera: denied with rationale gives 0, then denied without rationale gives 0
     * and sets cameraDenied, and a further denial gives 2.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ): Boolean {
        Log.e("TUAnDQ", "onRequestPermissionsResult $requestCode " + " $grantResults" + " $permissions")
        // An empty grant array, which Android delivers when the request is interrupted, skips
        // every branch and returns false with no reply.
        if (grantResults.isNotEmpty()) {
            if (requestCode == storageRequestCode) {
                var result: Int
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    result = 1;
                } else {
                    // The rationale is asked about only the first permission of the request.
                    val showRationale = activity!!.shouldShowRequestPermissionRationale(
                        permissions[0]
                    );
                    if (!showRationale) {
                        if (storageRequested) {
                            if (!storageDenied) {
                                result = 0;
                                storageDenied = true;
                            } else {
                                result = 2;
                            }
                        } else {
                            result = 2;
                            storageDenied = true;
                        }
                    } else {
                        result = 0;
                    }
                }
                channel.invokeMethod("storagePermission", result)
                // The flag is set after the reply, so the branch above saw only the value left by
                // earlier results.
                storageRequested = true;
                return true;
            } else if (requestCode == cameraRequestCode) {
                var result: Int
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    result = 1;
                } else {
                    val showRationale = activity!!.shouldShowRequestPermissionRationale(
                        permissions[0]
                    );
                    if (!showRationale) {
                        if (cameraRequested) {
                            if (!cameraDenied) {
                                result = 0;
                                cameraDenied = true;
                            } else {
                                result = 2;
                            }
                        } else {
                            result = 2;
                            cameraDenied = true;
                        }
                    } else {
                        result = 0;
                    }
                }
                channel.invokeMethod("cameraPermission", result)
                cameraRequested = true;
                return true
            } else if (requestCode == microphoneRequestCode) {
                var result: Int
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    result = 1;
                } else {
                    val showRationale = activity!!.shouldShowRequestPermissionRationale(
                        permissions[0]
                    );
                    if (!showRationale) {
                        if (microphoneRequested) {
                            if (!microphoneDenied) {
                                result = 0;
                                microphoneDenied = true;
                            } else {
                                result = 2;
                            }
                        } else {
                            result = 2;
                            microphoneDenied = true;
                        }
                    } else {
                        result = 0;
                    }
                }
                channel.invokeMethod("microphonePermission", result)
                microphoneRequested = true;
                return true;
            } else if (requestCode == notificationRequestCode) {
                var result: Int
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    result = 1;
                } else {
                    val showRationale = activity!!.shouldShowRequestPermissionRationale(
                        permissions[0]
                    );
                    if (!showRationale) {
                        if (notificationRequested) {
                            if (!notificationDenied) {
                                result = 0;
                                notificationDenied = true;
                            } else {
                                result = 2;
                            }
                        } else {
                            result = 2;
                            notificationDenied = true;
                        }
                    } else {
                        result = 0;
                    }
                }
                channel.invokeMethod("notificationPermissionResult", result)
                notificationRequested = true;
                return true;
            } else if (requestCode == externalStorageRequestCode) {
                var result: Int
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    result = 1;
                } else {
                    val showRationale = activity!!.shouldShowRequestPermissionRationale(
                        permissions[0]
                    );
                    if (!showRationale) {
                        if (externalStorageRequested) {
                            if (!externalStorageDenied) {
                                result = 0;
                                externalStorageDenied = true;
                            } else {
                                result = 2;
                            }
                        } else {
                            result = 2;
                            externalStorageDenied = true;
                        }
                    } else {
                        result = 0;
                    }
                }
                channel.invokeMethod("externalStorageResult", result)
                externalStorageRequested = true;
                return true;
            }
        }
        // Request codes not handled here are left to other listeners.
        return false;
    }

    /**
     * Reads the EXIF orientation tag and returns the clockwise rotation in degrees. A missing tag
     * or a file that cannot be read gives 0. Mirrored orientations also give 0, since only the
     * three pure rotations are mapped.
     */
    private fun readExifRotation(path: String): Int {
        val exifInterface: ExifInterface
        try {
            exifInterface = ExifInterface(path)
        } catch (e: IOException) {
            e.printStackTrace()
            return 0
        }
        val orientation = exifInterface.getAttributeInt(
            ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED
        )
        return when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90
            ExifInterface.ORIENTATION_ROTATE_180 -> 180
            ExifInterface.ORIENTATION_ROTATE_270 -> 270
            else -> 0
        }
    }
}
