/*
 * Holds one final SourceSwitchEvent value, from an enum of NONE plus seven named sources, fixed in
 * the constructor.
 */
package com.jalrarix.monsterble.event;

public class EventSourceSwitch {

    public enum SourceSwitchEvent{
        NONE,
        bluetooth,
        auxin,
        fm,
        am,
        noaa,
        usbPlayer,
        sdPlayer,
    }

    public final SourceSwitchEvent sourceEvent;

    public EventSourceSwitch(SourceSwitchEvent sourceEvent) {
        this.sourceEvent = sourceEvent;
    }


}
