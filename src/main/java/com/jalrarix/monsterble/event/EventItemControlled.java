/*
 * Holds no fields or methods, so only its type can carry meaning.
 */
package com.jalrarix.monsterble.event;

public class EventItemControlled {

}
