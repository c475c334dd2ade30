/*
 * Holds one poll option's text, its individual votes and a separate numeric count.
 */
package com.evbenor.mobilecorekmm.models

data class DytePollOption(
    val text: String,
    val votes: List<DytePollVote>,
    val count: Number
)
