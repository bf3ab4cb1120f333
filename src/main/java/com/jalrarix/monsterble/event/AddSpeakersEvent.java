package com.jalrarix.monsterble.event;

/**
 * Posted by the settings menu's "add speakers" row.
 */
public class AddSpeakersEvent {

}
