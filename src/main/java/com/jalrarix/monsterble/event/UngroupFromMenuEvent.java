package com.jalrarix.monsterble.event;

/**
 * Posted by the settings menu's "ungroup" row; the tab screen asks for confirmation.
 */
public class UngroupFromMenuEvent {

}
