/*
 * Robolectric tests for ScreenRecordService, driven only by broadcasts. The service starts in the
 * foreground, and each test sends start and stop actions with a consent result built here. A
 * receiver records every result or error broadcast as "<action suffix> <text>". The assertions
 * check that a second start while recording and a second stop both add nothing. They also check
 * that a stop reports the output path and ends the service, and that a missing permission or
 * projection is reported without blocking a later start.
 */
package com.lorverix.couple_counter

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.Notification
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.projection.IMediaProjection
import android.os.Binder
import android.os.Environment
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testutil.idleUntil

/**
 * Robolectric has no screen capture: the consent carries a projection binder that does nothing, as
 * the system's would stand here, and its MediaRecorder writes no file.
 */
@RunWith(RobolectricTestRunner::class)
class ScreenRecordServiceTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Every sent action and every result broadcast is this prefix plus a suffix; heard strips the
     * prefix again.
     */
    private val prefix = "com.example.prank_call_squidgame."
    private val heard = mutableListOf<String>()
    /**
     * Each test instance builds its own service, started with the foreground action.
     */
    private val controller = Robolectric.buildService(ScreenRecordService::class.java, Intent(prefix + "ACTION_FOREGROUND"))
    private val service = controller.get()

    @Before
    fun start() {
        // Registered before the service is created, so no broadcast from it is missed.
        app.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                heard += intent.action!!.removePrefix(prefix) + " " + (intent.getStringExtra("result") ?: intent.getStringExtra("error"))
            }
        }, IntentFilter().apply {
            addAction(prefix + "SCREEN_RECORD_RESULT")
            addAction(prefix + "SCREEN_RECORD_ERROR")
        }, Context.RECEIVER_NOT_EXPORTED)
        // Creating and starting the service posts the foreground notification checked in the first
        // test.
        controller.create().startCommand(0, 1)
    }

    private fun consent(withProjection: Boolean = true) = Intent().apply {
        // The extra key is the one the system consent result uses. The binder wraps
        // IMediaProjection.Default, whose methods do nothing.
        if (withProjection) putExtra("android.media.projection.extra.EXTRA_MEDIA_PROJECTION",
            Binder().apply { attachInterface(IMediaProjection.Default(), "android.media.projection.IMediaProjection") })
    }

    private fun send(action: String, data: Intent? = null) {
        // setPackage confines delivery to this app's package.
        val intent = Intent(prefix + action).setPackage(app.packageName)
        // resultCode and data mirror a consent result; stop actions send neither.
        data?.let { intent.putExtra("resultCode", Activity.RESULT_OK).putExtra("data", it) }
        app.sendBroadcast(intent)
        // Idling runs the receivers, so heard is up to date when send returns.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun recordsFromStartToStopInTheForeground() {
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("ScreenRecordServiceChannel", notification.channelId)
        assertEquals("Screen Recording Service", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Recording in progress...", notification.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(R.drawable.icon, notification.smallIcon.resId)
        assertEquals(MainActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component!!.className)

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        send("ACTION_START", consent())
        // The second start while already recording adds no broadcast.
        send("ACTION_START", consent())
        assertEquals(listOf("SCREEN_RECORD_RESULT Recording started"), heard)

        send("ACTION_STOP")
        // The second stop likewise reports nothing, which is why heard ends with exactly two
        // entries.
        send("ACTION_STOP")
        idleUntil { shadowOf(service).isStoppedBySelf }
        val movies = app.getExternalFilesDir(Environment.DIRECTORY_MOVIES)!!.absolutePath
        assertEquals(2, heard.size)
        // \Q and \E quote the movies path literally; the file name must be my_recording_, then
        // digits, then .mp4.
        assertTrue(heard[1], Regex("SCREEN_RECORD_RESULT \\Q$movies\\E/my_recording_\\d+\\.mp4").matches(heard[1]))
        assertTrue(shadowOf(service).isForegroundStopped)
    }

    @Test
    fun startWithoutTheMicrophoneReportsPermissionDenied() {
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        send("ACTION_START", consent())
        assertEquals(listOf("SCREEN_RECORD_ERROR Permission denied"), heard)
    }

    @Test
    fun startWithoutAProjectionReportsItAndTheNextStartRecords() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // The failed start leaves the service ready to record, so the next start succeeds.
        send("ACTION_START", consent(withProjection = false))
        send("ACTION_START", consent())
        assertEquals(listOf("SCREEN_RECORD_ERROR MediaProjection is null", "SCREEN_RECORD_RESULT Recording started"), heard)
    }
}
