/*
 * Acts as a process-wide service locator that holds the application context and one shared
 * instance each of the meeting manager, the platform utilities and the mediasoup handler. Each
 * instance is created on its first read and reused after that. init must be called with the
 * Application before anything reads applicationContext.
 */
package com.evbenor.mobilecorekmm.dependency

import android.app.Application
import com.evbenor.mobilecorekmm.common.PlatformUtils
import com.evbenor.mobilecorekmm.mediasoup.MediaSoupClientHandler
import com.evbenor.mobilecorekmm.mediasoup.MediaSoupClientHandlerImpl
import com.evbenor.mobilecorekmm.meeting.MeetingManager
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.serialization.ExperimentalSerializationApi

@DelicateCoroutinesApi
@ExperimentalSerializationApi
object DependencyProvider {
    private var _applicationContext: Application? = null
    fun init(applicationContext: Application) {
        this._applicationContext = applicationContext
    }

    private var _meetingManager: MeetingManager? = null
    val meetingManager: MeetingManager
        get() {
            if (_meetingManager == null) {
                _meetingManager = MeetingManager()
            }
            return requireNotNull(_meetingManager)
        }

    private var _platformUtils: PlatformUtils? = null
    val platformUtils: PlatformUtils
        get() {
            if (_platformUtils == null) {
                _platformUtils = PlatformUtils()
            }
            return requireNotNull(_platformUtils)
        }

    private var _mediaSoupClientHandler: MediaSoupClientHandler? = null
    /**
     * Exposed as the interface so callers depend only on MediaSoupClientHandler, while
     * MediaSoupClientHandlerImpl is the implementation created here.
     */
    val mediaSoupClientHandler: MediaSoupClientHandler
        get() {
            if (_mediaSoupClientHandler == null)
                _mediaSoupClientHandler = MediaSoupClientHandlerImpl()
            return requireNotNull(_mediaSoupClientHandler)
        }

    /**
     * Throws NullPointerException when init has not run, and PlatformUtils reaches this on every
     * call.
     */
    val applicationContext: Application
        get() {
            return _applicationContext!!
        }
}
