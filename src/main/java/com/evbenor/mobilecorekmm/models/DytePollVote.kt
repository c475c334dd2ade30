/*
 * One vote on a poll option: the voter's id and name.
 */
package com.evbenor.mobilecorekmm.models

data class DytePollVote(
    val id: String,
    val name: String
)
