/*
 * The device permissions that the manager can check and request.
 */
package com.evbenor.mobilecorekmm.permission

enum class Permission {
    PERMISSION_CAMERA,
    PERMISSION_MICROPHONE
}
