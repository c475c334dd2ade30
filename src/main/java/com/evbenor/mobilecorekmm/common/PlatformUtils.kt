/*
 * Reads and switches the Android audio output route and answers small platform queries for the
 * rest of the module. Every method fetches its system service from
 * DependencyProvider.applicationContext on each call, so DependencyProvider.init must have run
 * first, and the class keeps no state of its own. getAudioDevices lists output devices and labels
 * them through getDeviceType. setDevice takes one of those entries back and sets the AudioManager
 * speakerphone and Bluetooth SCO flags to match its type.
 */
package com.evbenor.mobilecorekmm.common

import android.annotation.SuppressLint
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import androidx.annotation.RequiresApi
import com.evbenor.mobilecorekmm.Utils
import com.evbenor.mobilecorekmm.dependency.DependencyProvider
import com.evbenor.mobilecorekmm.models.AudioDeviceType
import com.evbenor.mobilecorekmm.models.DyteAudioDevice
import java.util.UUID
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.serialization.ExperimentalSerializationApi

@DelicateCoroutinesApi
@ExperimentalSerializationApi
class PlatformUtils {

    /**
     * Returns true only when an adapter exists, is enabled and reports the headset profile as
     * connected. Any exception, such as a failed service cast or a permission error, is printed
     * and turns into false.
     */
    @SuppressLint("MissingPermission")
    fun isBluetoothDeviceConnected(): Boolean {
        return try {
            val bluetoothManager =
                DependencyProvider.applicationContext.getSystemService(
                    Context.BLUETOOTH_SERVICE
                ) as BluetoothManager
            val bluetoothAdapter = bluetoothManager.adapter
            bluetoothAdapter != null && bluetoothAdapter.isEnabled && bluetoothAdapter.getProfileConnectionState(
                BluetoothProfile.HEADSET
            ) == BluetoothProfile.STATE_CONNECTED
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    /**
     * Keeps only the speaker, wired, aux, USB headset and classic Bluetooth outputs; BLE output
     * types are not in this list, so such devices are not returned. The numeric id doubles as the
     * name and the product name becomes the label, so a wired headset with id 12 yields name "12"
     * and type WIRED.
     */
    @RequiresApi(Build.VERSION_CODES.M)
    @SuppressLint("MissingPermission")
    fun getAudioDevices(): List<DyteAudioDevice> {
        val audioDevices = arrayListOf<DyteAudioDevice>()
        val audioManager =
            DependencyProvider.applicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager

        val availableDevices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
        for (device in availableDevices) {
            when (device.type) {
                AudioDeviceInfo.TYPE_BUILTIN_SPEAKER,
                AudioDeviceInfo.TYPE_WIRED_HEADSET,
                AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
                AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
                AudioDeviceInfo.TYPE_BLUETOOTH_A2DP,
                AudioDeviceInfo.TYPE_AUX_LINE,
                AudioDeviceInfo.TYPE_USB_HEADSET -> {
                    audioDevices.add(
                        DyteAudioDevice(
                            name = device.id.toString(),
                            label = device.productName.toString(),
                            type = DependencyProvider.platformUtils.getDeviceType(
                                device.type
                            ),
                            id = device.id
                        )
                    )
                }
            }
        }
        return audioDevices
    }

    /**
     * Only SPEAKER, BLUETOOTH and WIRED change the route; EAR_PIECE, UNKNOWN or any other type is
     * logged and leaves the AudioManager as it was. Name and id are ignored, so the choice is made
     * by type alone.
     */
    fun setDevice(device: DyteAudioDevice) {
        Utils.printLog("setDevice $device")
        val audioManager =
            DependencyProvider.applicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager

        when (device.type) {
            AudioDeviceType.SPEAKER -> {
                Utils.printLog("changing to speaker")
                // These two SCO steps undo what the BLUETOOTH branch starts.
                audioManager.stopBluetoothSco()
                audioManager.isBluetoothScoOn = false
                audioManager.isSpeakerphoneOn = true
            }
            AudioDeviceType.BLUETOOTH -> {
                Utils.printLog("changing to bluetooth")
                // Speakerphone is turned off, as it would override the Bluetooth route.
                audioManager.isSpeakerphoneOn = false
                audioManager.startBluetoothSco()
                audioManager.isBluetoothScoOn = true
            }
            AudioDeviceType.WIRED -> {
                Utils.printLog("changing to wired")
                audioManager.stopBluetoothSco()
                audioManager.isBluetoothScoOn = false
                // With speakerphone and SCO both off, no route is forced and the system picks the
                // output itself.
                audioManager.isSpeakerphoneOn = false
            }
            else -> {}
        }
    }

    /**
     * Wall-clock milliseconds since the Unix epoch; the value can jump if the device clock is
     * changed.
     */
    fun getCurrentTime(): Long {
        return System.currentTimeMillis()
    }

    /**
     * Wired, USB and aux outputs count as wired, BLE headset and speaker types as Bluetooth, the
     * earpiece and telephony types as ear piece, and any other value as UNKNOWN.
     */
    fun getDeviceType(deviceType: Int): AudioDeviceType {
        Utils.printLog("getDeviceType $deviceType")
        return when (deviceType) {
            AudioDeviceInfo.TYPE_WIRED_HEADSET,
            AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
            AudioDeviceInfo.TYPE_USB_HEADSET,
            AudioDeviceInfo.TYPE_AUX_LINE -> AudioDeviceType.WIRED
            AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
            AudioDeviceInfo.TYPE_BLUETOOTH_A2DP,
            AudioDeviceInfo.TYPE_BLE_HEADSET,
            AudioDeviceInfo.TYPE_BLE_SPEAKER -> AudioDeviceType.BLUETOOTH
            AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> AudioDeviceType.SPEAKER
            AudioDeviceInfo.TYPE_BUILTIN_EARPIECE,
            AudioDeviceInfo.TYPE_TELEPHONY -> AudioDeviceType.EAR_PIECE
            else -> AudioDeviceType.UNKNOWN
        }
    }

    /**
     * Every read returns a new random UUID string, so store the value when the same id is needed
     * twice.
     */
    val uuid: String get() {
        return UUID.randomUUID().toString()
    }
}
