package com.jalvedex.chat;

/**
 * The address-book contacts that are not Papaya users (user ID 0).
 */
public class ContactCardList extends UserCardList {
}
