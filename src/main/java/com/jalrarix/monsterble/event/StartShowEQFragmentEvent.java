package com.jalrarix.monsterble.event;

/**
 * Asks a device host page to show its EQ tab. Posted when the user confirms leaving the radio,
 * NOAA or player tab after the speaker reported another source.
 */
public class StartShowEQFragmentEvent {

}
