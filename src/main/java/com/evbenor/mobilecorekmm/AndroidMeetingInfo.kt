/*
 * Bundles meeting info with the Android application, lifecycle and fragment manager;
 * DyteAndroidClient.start reads the meeting info and application context.
 */
package com.evbenor.mobilecorekmm

import android.app.Application
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import com.evbenor.mobilecorekmm.models.MeetingInfo

data class AndroidMeetingInfo(
    val meetingInfo: MeetingInfo,
    val context: Application,
    val lifeCycle: Lifecycle,
    val fragmentManager: FragmentManager,
)
