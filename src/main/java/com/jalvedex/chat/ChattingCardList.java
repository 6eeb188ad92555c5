package com.jalvedex.chat;

/**
 * The open chats, in the order they were opened; the chat screen shows one of them at a time.
 */
public class ChattingCardList extends CardList<Card> {
}
