/*
 * Carries one int that is fixed at construction and read back through getValue.
 */
package com.jalrarix.monsterble.event;

public class IntValueEvent {

    private final int value;

    public IntValueEvent(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

}
