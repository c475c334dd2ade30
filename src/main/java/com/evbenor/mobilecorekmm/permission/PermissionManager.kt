/*
 * Checks, requests and interprets runtime permissions for a fixed list of camera and microphone
 * values tied to one activity. Each enum value is mapped to its Android permission string before
 * it is checked or requested. askPermissions starts the system request. processPermissions takes
 * the grant results, in the same order as the list, and reports one outcome to the listener. Below
 * API 23 no request is made, and every permission counts as granted.
 */
package com.evbenor.mobilecorekmm.permission

import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat
import com.evbenor.mobilecorekmm.Utils

class PermissionManager(private val activity: Activity, private val permissions: List<Permission>,
                        val onPermissionChangeListener: OnPermissionChangeListener) {
    /**
     * Returns false if any listed permission is not granted, and true for an empty list.
     */
    fun arePermissionsGranted(): Boolean {
        var arePermissionsGranted = true
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true
        } else {
            for(permission in permissions){
                val androidPermission = getPermissionString(permission)
                val isPermissionGranted = activity.checkSelfPermission(androidPermission)
                when(isPermissionGranted) {
                    PackageManager.PERMISSION_GRANTED -> continue
                    else -> arePermissionsGranted = false //all need to be granted
                }
            }
        }
        return arePermissionsGranted
    }

    fun askPermissions() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return
        }else{
            val androidPermissions = mutableListOf<String>()
            permissions.forEach {
                androidPermissions.add(getPermissionString(it))
            }

            // 111 is the request code that the system returns with the results.
            activity.requestPermissions(androidPermissions.toTypedArray(), 111)
        }
    }

    /**
     * Each result index selects the permission at the same index for the rationale check, so
     * results must match the list's order and length.
     */
    fun processPermissions(results: IntArray) {
        var isGranted = false
        var isDenied = false
        var isDeniedAlways = false
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            onPermissionChangeListener.onPermissionGranted()
            return
        } else {
            for ((index, result) in results.withIndex()) {
                when (result) {
                    PackageManager.PERMISSION_GRANTED -> {
                        /** onPermission Granted */
                        isGranted = true
                    }
                    PackageManager.PERMISSION_DENIED -> {
                        // A denial with no rationale to show is treated as denied always, and one
                        // with a rationale as a plain denial.
                        if (ActivityCompat.shouldShowRequestPermissionRationale(
                                activity, getPermissionString(permissions[index]))) {
                            isDenied = true
                        } else {
                            isDeniedAlways = true
                        }
                    }
                }
            }
            // Permanent denial outranks plain denial, which outranks a grant. For example, results
            // of [GRANTED, DENIED with rationale] call onPermissionDenied. An empty array calls no
            // callback.
            if (isDeniedAlways) {
                Utils.printLog("isDeniedAlways")
                onPermissionChangeListener.onPermissionDeniedAlways()
            } else if (isDenied) {
                Utils.printLog("isDenied")
                onPermissionChangeListener.onPermissionDenied()
            } else if (isGranted) {
                Utils.printLog("isGranted")
                onPermissionChangeListener.onPermissionGranted()
            }
        }
    }

    private fun getPermissionString(permission: Permission) = when(permission){
        Permission.PERMISSION_CAMERA -> android.Manifest.permission.CAMERA
        Permission.PERMISSION_MICROPHONE -> android.Manifest.permission.RECORD_AUDIO
    }

    /**
     * Reverses getPermissionString, and any other string throws IllegalArgumentException.
     */
    private fun getPermission(permission: String) = when(permission){
        android.Manifest.permission.CAMERA -> Permission.PERMISSION_CAMERA
        android.Manifest.permission.RECORD_AUDIO -> Permission.PERMISSION_MICROPHONE
        else -> throw IllegalArgumentException("unsupported permission")
    }
}
