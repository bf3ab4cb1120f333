package com.jalrarix.monsterble.event;

/**
 * Posted when a speaker's icon is tapped; the tab screen opens that model's single-device page.
 */
public class StartSingleControlledDeviceMainFragmentEvent {

}
