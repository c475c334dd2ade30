/*
 * Groups a room's name, view type, chat messages and polls into one value.
 */
package com.evbenor.mobilecorekmm.models

data class DyteRoom(
    val roomName: String,
    val roomViewType: DyteRoomViewType,
    val chatMessage: List<DyteChatMessage>,
    val polls: List<DytePoll>
)
