package com.jalrarix.monsterble.event;

/**
 * Posted by a PAX device row's TWS button when pairing is to be asked for; the PAX group screen shows
 * its TWS pairing overlay.
 */
public class EventStartTwsPairing {

}
