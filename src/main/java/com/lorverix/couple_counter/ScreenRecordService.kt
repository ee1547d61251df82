/*
 * Records the screen and microphone into an MP4 in the app's external Movies folder, driven by
 * in-app broadcasts. onCreate registers a non-exported receiver; a start broadcast carries the
 * result code and data Intent from a projection consent, which startRecording turns into a
 * MediaProjection. prepareRecorder then sizes a MediaRecorder to the display, createVirtualDisplay
 * mirrors the screen onto the recorder's surface, and recording begins. Results and errors go back
 * as broadcasts limited to this package. isRecording and teardown keep starts and stops from
 * overlapping, and stopRecording releases everything on an IO coroutine and stops the service.
 */
package com.lorverix.couple_counter

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Environment
import android.os.IBinder
import android.util.DisplayMetrics
import android.view.WindowManager
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import java.io.File
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class ScreenRecordService : Service() {
    private var mediaProjection: MediaProjection? = null
    private var mediaRecorder: MediaRecorder? = null
    private var virtualDisplay: VirtualDisplay? = null
    /**
     * prepareRecorder fills these from the default display, and createVirtualDisplay reads them,
     * so the display must be created after the recorder is prepared.
     */
    private var screenDensity: Int = 0
    private var screenWidth: Int = 0
    private var screenHeight: Int = 0
    /**
     * Gets a new value on each prepare and is broadcast as the result when the recorder stops
     * cleanly.
     */
    private var outputPath: String? = null
    private var audioRecord: AudioRecord? = null
    /**
     * Set true before any resource is acquired and reset on each failure path in startRecording.
     * stopRecording returns at once when it is false, so repeated stops are ignored.
     */
    private var isRecording: Boolean = false
    /**
     * The previous recording's teardown. A start is ignored while it runs, because it works on the
     * fields above and stops the service when it ends.
     */
    private var teardown: Job? = null

    private var projectionManager: MediaProjectionManager? = null

    /**
     * Returning null means clients cannot bind; the service only runs when started.
     */
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    @SuppressLint("WrongConstant")
    override fun onCreate() {
        super.onCreate()
        // From Tiramisu, a receiver must declare at registration whether it is exported.
        // RECEIVER_NOT_EXPORTED lets only broadcasts from this app reach it. The ContextCompat
        // branch applies the same filter and flag on older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(
                commandReceiver,
                IntentFilter().apply {
                    addAction(ACTION_START)
                    addAction(ACTION_STOP)
                },
                Context.RECEIVER_NOT_EXPORTED
            )
        } else {
            ContextCompat.registerReceiver(
                this,
                commandReceiver,
                IntentFilter().apply {
                    addAction(ACTION_START)
                    addAction(ACTION_STOP)
                },
                ContextCompat.RECEIVER_NOT_EXPORTED
            )
        }
    }

    /**
     * The receiver is unregistered first so no start can arrive during teardown. stopRecording
     * does nothing if no recording is active.
     */
    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(commandReceiver)
        stopRecording()
    }

    /**
     * START_STICKY makes the system recreate the service after it is killed, with a null intent.
     * In that case the action check fails and the service is not promoted to foreground.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == "com.example.prank_call_squidgame.ACTION_FOREGROUND") {
            createNotificationChannel()
            // The channel is created first because from Android O a notification needs an existing
            // channel. The notification id is 1.
            startForeground(1, createNotification())
        }
        return START_STICKY
    }

    /**
     * Tapping the notification opens MainActivity. Android 12 and later require a mutability flag,
     * and FLAG_IMMUTABLE supplies it.
     */
    private fun createNotification(): Notification {
        val notificationIntent = Intent(this, MainActivity::class.java)
        val pendingIntent = PendingIntent.getActivity(
            this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE
        )

        // The channel id must match the one created in createNotificationChannel.
        return NotificationCompat.Builder(this, "ScreenRecordServiceChannel")
            .setContentTitle("Screen Recording Service")
            .setContentText("Recording in progress...")
            .setSmallIcon(R.drawable.icon)
            .setContentIntent(pendingIntent)
            .build()
    }

    private fun createNotificationChannel() {
        // Channels exist only from O. Creating a channel again with the same id does not add a
        // second one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                "ScreenRecordServiceChannel",
                "Screen Recording Service Channel",
                NotificationManager.IMPORTANCE_DEFAULT
            )
            val manager = getSystemService(NotificationManager::class.java)
            manager.createNotificationChannel(channel)
        }
    }

    /**
     * The recorder's surface exists only after prepare succeeds, which is why this runs after
     * prepareRecorder. AUTO_MIRROR shows the main screen's contents, and the null callback and
     * handler mean no display events are observed.
     */
    private fun createVirtualDisplay() {
        virtualDisplay = mediaProjection?.createVirtualDisplay(
            "MainScreen",
            screenWidth,
            screenHeight,
            screenDensity,
            DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
            mediaRecorder?.surface,
            null,
            null
        )
    }

    /**
     * getExternalFilesDir is app-specific storage, so writing there needs no storage permission.
     */
    private fun createOutputPath(fileName: String): String {
        val rootDir = getExternalFilesDir(Environment.DIRECTORY_MOVIES)
        return File(rootDir, fileName).absolutePath
    }

    /**
     * MediaRecorder requires the sources before the output format, and the format before the file,
     * size, encoders, bit rate and frame rate, all before prepare. At 512000 bits per second and
     * 30 frames per second, each frame averages about 17067 bits, roughly 2.1 KB. It returns false
     * only when prepare throws IOException, after broadcasting the error.
     */
    private fun prepareRecorder(): Boolean {
        val metrics = DisplayMetrics()
        val windowManager = getSystemService(Context.WINDOW_SERVICE) as WindowManager
        windowManager.defaultDisplay.getMetrics(metrics)
        screenDensity = metrics.densityDpi
        screenWidth = metrics.widthPixels
        screenHeight = metrics.heightPixels

        mediaRecorder = MediaRecorder()
        mediaRecorder?.setAudioSource(MediaRecorder.AudioSource.MIC)
        mediaRecorder?.setVideoSource(MediaRecorder.VideoSource.SURFACE)
        mediaRecorder?.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
        // The current time in milliseconds gives each recording its own file name, so earlier
        // recordings are not overwritten.
        outputPath = createOutputPath("my_recording_${System.currentTimeMillis()}.mp4")
        mediaRecorder?.setOutputFile(outputPath)
        mediaRecorder?.setVideoSize(screenWidth, screenHeight)
        mediaRecorder?.setVideoEncoder(MediaRecorder.VideoEncoder.H264)
        mediaRecorder?.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB)
        mediaRecorder?.setVideoEncodingBitRate(512000)
        mediaRecorder?.setVideoFrameRate(30)

        try {
            mediaRecorder?.prepare()
        } catch (e: IOException) {
            e.printStackTrace()
            sendErrorBroadcast(e.message ?: "Error preparing recording")
            return false
        }
        return true
    }

    /**
     * setPackage limits delivery to receivers in this app. The message goes in the "error" extra.
     */
    private fun sendErrorBroadcast(error: String?) {
        val intent = Intent(ACTION_ERROR)
        intent.setPackage(packageName)
        intent.putExtra("error", error)
        sendBroadcast(intent)
    }

    /**
     * Sent both with "Recording started" and with the output path, under the same action and the
     * "result" extra, so receivers must tell them apart by the value.
     */
    private fun sendResultBroadcast(result: String?) {
        val intent = Intent(ACTION_RESULT)
        intent.setPackage(packageName)
        intent.putExtra("result", result)
        sendBroadcast(intent)
    }

    /**
     * Opens a second microphone capture at 44100 Hz, mono, 16-bit PCM, using the smallest buffer
     * the device allows for that format. It runs alongside the MediaRecorder until
     * stopAudioCapture ends it.
     */
    private fun startAudioRecording() {
        val sampleRate = 44100
        val channelConfig = AudioFormat.CHANNEL_IN_MONO
        val audioFormat = AudioFormat.ENCODING_PCM_16BIT
        val bufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat)

        // startRecording has checked the microphone permission before anything started.
        audioRecord = AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, channelConfig, audioFormat, bufferSize)
        audioRecord?.startRecording()
    }

    /**
     * Dispatches on the action. A start needs a "data" Intent extra, or the !! throws
     * NullPointerException; resultCode defaults to 0 when absent. Any other action is ignored.
     */
    private val commandReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                ACTION_START -> {
                    val resultCode = intent!!.getIntExtra("resultCode", 0)
                    val data = intent.getParcelableExtra<Intent>("data")
                    this@ScreenRecordService.startRecording(resultCode, data!!)
                }
                ACTION_STOP -> {
                    stopRecording()
                }
            }
        }
    }

/**
 * These action strings are shared by the receiver's filter and the outgoing broadcasts, so senders
 * and listeners must use exactly these values.
 */
companion object {
    private const val ACTION_START = "com.example.prank_call_squidgame.ACTION_START"
    private const val ACTION_STOP = "com.example.prank_call_squidgame.ACTION_STOP"
    private const val ACTION_RESULT = "com.example.prank_call_squidgame.SCREEN_RECORD_RESULT"
    private const val ACTION_ERROR = "com.example.prank_call_squidgame.SCREEN_RECORD_ERROR"
}


    private fun startRecording(resultCode: Int, data: Intent) {
        if (isRecording || teardown?.isActive == true) return
        // The recorder's audio source needs the microphone too, so without the permission an
        // error is broadcast and nothing starts.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            sendErrorBroadcast("Permission denied")
            return
        }
        isRecording = true

        // Khởi tạo MediaProjection
        projectionManager = getSystemService(MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
        // getMediaProjection returns null when the consent result code is not a success, which
        // leads to the error branch below.
        mediaProjection = projectionManager?.getMediaProjection(resultCode, data)

        if (mediaProjection != null) {
            // From Android 14 a projection refuses to capture until a callback is registered; a
            // projection stopped by the system stops the recording.
            mediaProjection?.registerCallback(object : MediaProjection.Callback() {
                override fun onStop() = stopRecording()
            }, null)
            // Chuẩn bị MediaRecorder. If it fails, the error is broadcast and the recorder and
            // projection are released, so a later start can record.
            if (!prepareRecorder()) {
                mediaRecorder?.release()
                isRecording = false
                mediaProjection?.stop()
                return
            }

            // Tạo VirtualDisplay
            createVirtualDisplay()

            // Bắt đầu quay video và âm thanh
            mediaRecorder?.start()
            // Audio capture starts only after the recorder has started, and only on this success
            // path.
            startAudioRecording()
            sendResultBroadcast("Recording started")
        } else {
            // No projection was obtained, so the flag is cleared and a later start can try again.
            isRecording = false
            sendErrorBroadcast("MediaProjection is null")
        }
    }

    /**
     * Safe to call when no capture exists. Setting the field to null makes a repeat call do
     * nothing.
     */
    private fun stopAudioCapture() {
        audioRecord?.stop()
        audioRecord?.release()
        audioRecord = null
    }

    /**
     * The flag is cleared synchronously, so a second stop from the receiver, the projection
     * callback or onDestroy returns at once. The work runs on an IO coroutine, and its Job is kept
     * in teardown so startRecording can refuse starts until it finishes.
     */
    private fun stopRecording() {
        if (!isRecording) return
        isRecording = false

        teardown = CoroutineScope(Dispatchers.IO).launch {
            try {
                mediaRecorder?.stop()
                // The recorder stops before the display and projection are released. outputPath is
                // broadcast only if the recorder stopped cleanly.
                mediaRecorder?.reset()

                // Gửi kết quả quay về
                sendResultBroadcast(outputPath)
            } catch (e: Exception) {
                // If stop throws, for example because no data was recorded, the error is broadcast
                // instead of outputPath, and cleanup still runs in finally.
                sendErrorBroadcast(e.message ?: "Error stopping recording")
            } finally {
                // finally always releases the recorder, display, projection and audio capture,
                // removes the notification and stops the service, even if a step above threw.
                mediaRecorder?.release()
                virtualDisplay?.release()
                mediaProjection?.stop()
                stopAudioCapture()
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
            }
        }
    }


}
