package com.daldevel.events;

/**
 * EventBus event asking the message board inbox to start a new discussion.
 */
public class NewMessageEvent {
}
