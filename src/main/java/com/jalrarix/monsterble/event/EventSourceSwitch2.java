/*
 * Same shape as EventSourceSwitch, but its nested enum is a separate type, so its constants are
 * not interchangeable with that class's enum.
 */
package com.jalrarix.monsterble.event;

public class EventSourceSwitch2 {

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

    public EventSourceSwitch2(SourceSwitchEvent sourceEvent) {
        this.sourceEvent = sourceEvent;
    }


}
