/*
 * Converts an untyped argument array into a value of type T.
 */
package com.evbenor.mobilecorekmm.meeting.socket

internal interface Mapper<T> {
    fun mapper(array: Array<Any>): T
}
