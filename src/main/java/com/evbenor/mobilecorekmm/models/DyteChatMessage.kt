package com.evbenor.mobilecorekmm.models

/**
 * A chat message of the room. Only text messages are sent and received yet.
 */
sealed class DyteChatMessage {
    data class DyteTextMessage(
        val senderUserId: String,
        val senderName: String,
        val isAnnouncement: Boolean,
        val senderPictureUrl: String?,
        val message: String,
    ) : DyteChatMessage()

    class FileMessage : DyteChatMessage()

    class ImageMessage : DyteChatMessage()

    class PollMessage : DyteChatMessage()
}
