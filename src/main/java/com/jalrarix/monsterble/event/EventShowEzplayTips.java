package com.jalrarix.monsterble.event;

/**
 * Posted when the one-time rename tip is dismissed; the speaker list then shows its pull hint.
 */
public class EventShowEzplayTips {

}
