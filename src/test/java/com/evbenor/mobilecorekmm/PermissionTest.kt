/*
 * Checks PermissionManager under Robolectric: which of the camera and microphone permissions the
 * shadow application holds, the request sent to the activity, and which listener callback each
 * result array leads to. It also checks that DyteAndroidClient passes permission callbacks on to
 * its room listener. JUnit makes a new instance per test, so each test gets its own activity,
 * manager and results list.
 */
package com.evbenor.mobilecorekmm

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import com.evbenor.mobilecorekmm.permission.OnPermissionChangeListener
import com.evbenor.mobilecorekmm.permission.Permission
import com.evbenor.mobilecorekmm.permission.PermissionManager
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PermissionTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    /**
     * Names of the listener callbacks in the order they were called, compared whole at the end of
     * the second test.
     */
    private val results = ArrayList<String>()
    private val manager = PermissionManager(
        activity,
        listOf(Permission.PERMISSION_CAMERA, Permission.PERMISSION_MICROPHONE),
        object : OnPermissionChangeListener {
            override fun onPermissionGranted() { results.add("granted") }
            override fun onPermissionDenied() { results.add("denied") }
            override fun onPermissionDeniedAlways() { results.add("deniedAlways") }
        },
    )

    @Test
    fun checksAndAsksForTheCameraAndMicrophone() {
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        // Only the camera is granted so far, so this must be false until the microphone is granted
        // too.
        assertFalse(manager.arePermissionsGranted())
        shadowOf(activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        assertTrue(manager.arePermissionsGranted())
        manager.askPermissions()
        val request = shadowOf(activity).lastRequestedPermission
        // The request must carry code 111 and both permissions, in the order the manager was given
        // them.
        assertEquals(111, request.requestCode)
        assertArrayEquals(arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO), request.requestedPermissions)
    }

    @Test
    fun deniedAlwaysOutranksDeniedWhichOutranksGranted() {
        val granted = PackageManager.PERMISSION_GRANTED
        val denied = PackageManager.PERMISSION_DENIED
        shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true)
        // Result arrays run in the order camera, microphone. Both granted gives granted. The
        // microphone denied with a rationale gives denied. Both denied gives deniedAlways, because
        // the camera has no rationale and that outranks denied. The empty array adds nothing, as
        // the three-entry list expected below shows.
        manager.processPermissions(intArrayOf(granted, granted))
        manager.processPermissions(intArrayOf(granted, denied))
        manager.processPermissions(intArrayOf(denied, denied))
        manager.processPermissions(intArrayOf())
        assertEquals(listOf("granted", "denied", "deniedAlways"), results)
    }

    @Test
    fun theClientHandsPermissionResultsToTheRoomListener() {
        val client = DyteAndroidClient()
        val recorder = Recorder()
        client.setMeetingRoomEventsListener(recorder)
        // Calls the client's permission callbacks directly, with no meeting started. Each must
        // reach the room listener in the order called.
        client.onPermissionDenied()
        client.onPermissionDeniedAlways()
        assertEquals(listOf("permissionDenied", "permissionDeniedAlways"), recorder.events.map { it.first })
    }
}
