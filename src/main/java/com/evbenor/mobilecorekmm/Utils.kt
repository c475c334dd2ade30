/*
 * Console logging helpers that add a fixed tag; the media log also prints the message length.
 */
package com.evbenor.mobilecorekmm

public object Utils {

    fun String.printLog() {
        println("DyteClient $this")
    }

    /**
     * Without a distinct JvmName, this function and the String extension above would both compile
     * to printLog(String) and clash on the JVM.
     */
    @JvmName("printLogOf")
    fun printLog(text: String) = text.printLog()

    fun String.printMediaSoupLog() {
        println("DC-MediaSoup ${this.length} || $this")
    }

    @JvmName("printMediaSoupLogOf")
    fun printMediaSoupLog(text: String) = text.printMediaSoupLog()

}
