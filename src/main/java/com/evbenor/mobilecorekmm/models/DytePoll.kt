/*
 * Holds a poll's question, options, creator, and anonymity and vote-visibility flags.
 */
package com.evbenor.mobilecorekmm.models

data class DytePoll(
    val id: String,
    val question: String,
    val anonymous: Boolean,
    val hideVotes: Boolean,
    val createdBy: String,
    val options: List<DytePollOption>
)
