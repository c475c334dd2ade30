/*
 * Callbacks that receive the single outcome of a processed permission request.
 */
package com.evbenor.mobilecorekmm.permission

interface OnPermissionChangeListener {
    fun onPermissionGranted()
    fun onPermissionDenied()
    fun onPermissionDeniedAlways()
}
