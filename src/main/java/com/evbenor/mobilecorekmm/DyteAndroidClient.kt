/*
 * Extends the shared mobile client with Android audio routing for wired and Bluetooth headsets.
 * start initializes dependencies and turns on Bluetooth SCO if a Bluetooth device is already
 * connected. It then registers wired and Bluetooth broadcast receivers and launches the shared
 * meeting start on the main dispatcher. The receivers feed plug and connection changes into
 * onChange and onWiredHeadsetStatusChanged, which notify the base client and switch the audio
 * manager between Bluetooth SCO and default routing. The receivers list is the shared state: each
 * registration is recorded so leaveCall can unregister and clear them all before the base leave
 * runs.
 */
package com.evbenor.mobilecorekmm

import android.annotation.SuppressLint
import android.bluetooth.BluetoothA2dp
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.os.Build
import com.evbenor.mobilecorekmm.dependency.DependencyProvider
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

@DelicateCoroutinesApi
class DyteAndroidClient : DyteMobileClient() {

    companion object {
        /**
         * On API 21 and above the AudioManager constant is used, while older releases get the
         * literal action string; the lint suppression covers this version check.
         */
        @SuppressLint("ObsoleteSdkInt")
        private val ACTION_HEADSET_PLUG = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            AudioManager.ACTION_HEADSET_PLUG
        else "android.intent.action.HEADSET_PLUG"
    }

    /**
     * The receivers start registers, each with its context; leaveCall unregisters them.
     */
    private val receivers = ArrayList<Pair<Context, BroadcastReceiver>>()

    /**
     * DependencyProvider gets the context and receivers are registered on the calling thread. The
     * meeting start runs later on Dispatchers.Main in GlobalScope, so that job is not tied to the
     * caller's lifecycle.
     */
    fun start(androidMeetingInfo: AndroidMeetingInfo) {
        DependencyProvider.init(androidMeetingInfo.context)
        val platformUtils = DependencyProvider.platformUtils
        // Routes audio over an already connected Bluetooth device at once, without waiting for a
        // connection broadcast from the receiver registered below.
        if (platformUtils.isBluetoothDeviceConnected()) setupAudioManagerForBluetoothDevices(
            androidMeetingInfo.context
        )
        startWiredHeadsetEvent(androidMeetingInfo.context)
        startBluetoothHeadsetEvent(androidMeetingInfo.context)
        GlobalScope.launch(Dispatchers.Main) {
            DependencyProvider.init(androidMeetingInfo.context)
            val meetingInfo = androidMeetingInfo.meetingInfo
            // The qualified call picks the base class's suspending start(MeetingInfo,
            // CoroutineScope) rather than this overload, and passes the launched coroutine as the
            // meeting's scope.
            this@DyteAndroidClient.start(meetingInfo, coroutineScope = this)
        }
    }

    /**
     * The headset receivers stop routing audio once the meeting is left.
     */
    override fun leaveCall() {
        // Each receiver is unregistered on the same context it was registered with, and clearing
        // the list keeps a second leaveCall from unregistering them again.
        receivers.forEach { (context, receiver) -> context.unregisterReceiver(receiver) }
        receivers.clear()
        super.leaveCall()
    }

    private fun startBluetoothHeadsetEvent(context: Context) {
        val intentFilter = IntentFilter(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
        val broadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val action = intent.action
                if (action == BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED) {
                    val device = intent.getParcelableExtra<BluetoothDevice>(
                        BluetoothDevice.EXTRA_DEVICE
                    )
                    // The default 0 equals STATE_DISCONNECTED, so an intent without the extra is
                    // treated as a disconnect; connecting and disconnecting states match neither
                    // branch and change nothing.
                    when (intent.getIntExtra(BluetoothProfile.EXTRA_STATE, 0)) {
                        BluetoothProfile.STATE_DISCONNECTED -> onChange("", context)
                        BluetoothProfile.STATE_CONNECTED -> onChange(device!!.name, context)
                    }
                } else if (action == BluetoothAdapter.ACTION_STATE_CHANGED) {
                    // Only STATE_OFF is handled, where turning the adapter off counts as a
                    // disconnect; turning on and the transitional states change nothing.
                    when (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0)) {
                        BluetoothAdapter.STATE_OFF -> onChange("", context)
                    }
                }
            }
        }
        context.registerReceiver(broadcastReceiver, intentFilter)
        receivers.add(context to broadcastReceiver)
    }

    private fun startWiredHeadsetEvent(context: Context) {
        val filter = IntentFilter(ACTION_HEADSET_PLUG)
        val wiredHeadsetReceiver: BroadcastReceiver = object : BroadcastReceiver() {
            var hasWiredHeadset = false
            override fun onReceive(context: Context, intent: Intent) {
                // The plug broadcast's state extra is 1 when a headset is inserted and 0 when
                // removed; a missing extra or any other action reads as unplugged.
                hasWiredHeadset = if (ACTION_HEADSET_PLUG == intent.action) {
                    val state = intent.getIntExtra("state", 0)
                    state == 1
                } else {
                    false
                }
                onWiredHeadsetStatusChanged(hasWiredHeadset)
            }
        }
        context.registerReceiver(wiredHeadsetReceiver, filter)
        receivers.add(context to wiredHeadsetReceiver)
    }

    private fun setupAudioManagerForBluetoothDevices(context: Context) {
        val audioManager =
            context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Communication mode together with SCO sends call audio over the Bluetooth headset; SCO is
        // started only when not already on, and the flag is then set either way.
        audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
        if (!audioManager.isBluetoothScoOn) audioManager.startBluetoothSco()
        audioManager.isBluetoothScoOn = true
    }

    private fun disableAudioManagerForBluetoothDevices(context: Context) {
        val audioManager =
            context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Clearing the flag before stopping SCO returns call audio to the default route.
        audioManager.isBluetoothScoOn = false
        audioManager.stopBluetoothSco()
    }

    private fun onChange(deviceName: String?, context: Context) {
        // A connected device's non-empty name notifies the base client and enables SCO, while the
        // empty name sent on disconnect or adapter off, or a null name, notifies the disconnect
        // and tears SCO down.
        if (deviceName != null && deviceName.isNotEmpty()) {
            onBluetoothDeviceConnected(deviceName)

            setupAudioManagerForBluetoothDevices(context)
        } else {
            onBluetoothDeviceDisconnected()

            // switch to default sessions
            disableAudioManagerForBluetoothDevices(context)
        }
    }

    /**
     * Passes true on plug and false on unplug straight to the base client's wired headset handler.
     */
    private fun onWiredHeadsetStatusChanged(isConnected: Boolean) {
        onWiredHeadsetConnected(isConnected)
    }
}
