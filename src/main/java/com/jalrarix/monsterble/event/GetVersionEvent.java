package com.jalrarix.monsterble.event;

/**
 * Posted by the settings menu's firmware row; the main screen checks the server for a newer app
 * version.
 */
public class GetVersionEvent {

}
