package com.jalvedex.chat;

/**
 * A private chat with a chat-room user, addressed by the user's room session ID.
 */
public class PrivateChatUserCard extends ChatRoomMemberCard {
}
