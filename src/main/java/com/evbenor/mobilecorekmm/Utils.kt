package com.evbenor.mobilecorekmm

public object Utils {

    fun String.printLog() {
        println("DyteClient $this")
    }

    /**
     * Logs the text length before the text itself.
     */
    fun String.printMediaSoupLog() {
        println("DC-MediaSoup ${this.length} || $this")
    }

}
