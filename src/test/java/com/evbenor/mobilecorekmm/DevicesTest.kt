/*
 * Checks, on Robolectric shadows of the audio and Bluetooth services, how a joined self lists and
 * routes audio outputs, how headset broadcasts move the route during and after the meeting, and
 * what camera switching reports. Each test starts the meeting itself. The headset test sets up
 * Bluetooth before starting, so the routing chosen at start can be observed.
 */
package com.evbenor.mobilecorekmm

import android.Manifest
import android.bluetooth.BluetoothA2dp
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Intent
import android.media.AudioDeviceInfo
import android.media.AudioManager
import com.evbenor.mobilecorekmm.dependency.DependencyProvider
import com.evbenor.mobilecorekmm.models.AudioDeviceType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowBluetoothDevice

class DevicesTest : MeetingTest() {
    private val application get() = RuntimeEnvironment.getApplication()
    private val audioManager get() = application.getSystemService(AudioManager::class.java)

    @Test
    fun audioOutputsAreListedByTypeAndRouted() {
        start()
        val self = awaitSelf()
        // Five outputs go in, and the listing below expects four: the telephony output is dropped
        // and the USB headset counts as WIRED.
        shadowOf(audioManager).setOutputDevices(
            listOf(
                AudioDeviceInfo.TYPE_BUILTIN_SPEAKER,
                AudioDeviceInfo.TYPE_WIRED_HEADSET,
                AudioDeviceInfo.TYPE_TELEPHONY,
                AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
                AudioDeviceInfo.TYPE_USB_HEADSET,
            ).map { AudioDeviceInfoBuilder.newBuilder().setType(it).build() }
        )
        val devices = self.getAudioDevices()
        val types = listOf(AudioDeviceType.SPEAKER, AudioDeviceType.WIRED, AudioDeviceType.BLUETOOTH, AudioDeviceType.WIRED)
        assertEquals(types, devices.map { it.type })
        // Each device's name must equal its numeric id as text.
        assertEquals(devices.map { it.id.toString() }, devices.map { it.name })
        val platformUtils = DependencyProvider.platformUtils
        // getDeviceType still maps telephony to EAR_PIECE and a BLE headset to BLUETOOTH, though
        // telephony is absent from the listing.
        assertEquals(AudioDeviceType.EAR_PIECE, platformUtils.getDeviceType(AudioDeviceInfo.TYPE_TELEPHONY))
        assertEquals(AudioDeviceType.BLUETOOTH, platformUtils.getDeviceType(AudioDeviceInfo.TYPE_BLE_HEADSET))

        // Indices follow the listing order: 0 is the speaker, 2 the Bluetooth SCO output and 1 the
        // wired headset. The speaker turns speakerphone on, Bluetooth turns SCO on instead, and
        // the wired headset turns both off.
        self.setDevice(devices[0])
        assertTrue(audioManager.isSpeakerphoneOn && !audioManager.isBluetoothScoOn)
        self.setDevice(devices[2])
        assertTrue(audioManager.isBluetoothScoOn && !audioManager.isSpeakerphoneOn)
        self.setDevice(devices[1])
        assertFalse(audioManager.isSpeakerphoneOn || audioManager.isBluetoothScoOn)
    }

    @Test
    fun headsetsRouteTheAudio() {
        // Permission, adapter and a connected headset profile are set before start, so start
        // itself must choose communication mode and SCO.
        shadowOf(application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val adapter = application.getSystemService(BluetoothManager::class.java).adapter
        shadowOf(adapter).setEnabled(true)
        shadowOf(adapter).setProfileConnectionState(BluetoothProfile.HEADSET, BluetoothProfile.STATE_CONNECTED)
        start()
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audioManager.mode)
        assertTrue(audioManager.isBluetoothScoOn)

        val headset = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55").also { shadowOf(it).setName("Headset") }
        fun bluetooth(state: Int) = application.sendBroadcast(
            Intent(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, headset)
                .putExtra(BluetoothProfile.EXTRA_STATE, state)
        )
        bluetooth(BluetoothProfile.STATE_DISCONNECTED)
        settle(50)
        assertFalse(audioManager.isBluetoothScoOn)
        // Resetting the mode makes the check after the reconnect prove that the connect broadcast
        // sets communication mode again.
        audioManager.mode = AudioManager.MODE_NORMAL
        bluetooth(BluetoothProfile.STATE_CONNECTED)
        settle(50)
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audioManager.mode)
        assertTrue(audioManager.isBluetoothScoOn)
        val log = captureOut {
            // A plug broadcast with state 1 must print onWiredHeadsetConnected true.
            application.sendBroadcast(Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", 1))
            settle(50)
        }
        assertTrue(log, log.contains("onWiredHeadsetConnected true"))

        awaitSelf()
        client.leaveCall()
        // After leaveCall the disconnect broadcast must leave the route alone, so SCO stays on as
        // the earlier connect left it.
        bluetooth(BluetoothProfile.STATE_DISCONNECTED)
        settle(50)
        assertTrue("a left meeting still routes the audio", audioManager.isBluetoothScoOn)
    }

    @Test
    fun switchingTheCameraTurnsTheCapturer() {
        start()
        val self = awaitSelf()
        val log = captureOut {
            self.switchCamera()
            self.switchCamera()
        }
        // Collects the flag of every onCameraSwitchDone line; two switches in a row must report
        // false and then true.
        val done = Regex("onCameraSwitchDone (\\w+)").findAll(log).map { it.groupValues[1] }.toList()
        assertEquals(listOf("false", "true"), done)
    }
}
