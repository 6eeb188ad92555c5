package com.jalvedex.chat;

/**
 * A user in a public chat room. sid is the user's session in the room, used for private chats.
 */
public class ChatRoomUserCard extends ChatRoomMemberCard {
	public boolean myFriend;
	public boolean admin;
}
