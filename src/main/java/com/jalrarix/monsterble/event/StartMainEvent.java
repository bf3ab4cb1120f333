package com.jalrarix.monsterble.event;

/**
 * Posted by the first-use page's Continue button; the first-use host stores the flag and opens the
 * main screen.
 */
public class StartMainEvent {

}
