package com.jalrarix.monsterble.event;

/**
 * Posted by the settings menu's "configure speakers" row.
 */
public class ConfigureSpeakersEvent {

}
