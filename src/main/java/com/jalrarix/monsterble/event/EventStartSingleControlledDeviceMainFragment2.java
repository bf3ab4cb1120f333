package com.jalrarix.monsterble.event;

/**
 * Posted by a PAX device row's next button after the row's device became the current device; the PAX
 * group screen opens that device's page.
 */
public class EventStartSingleControlledDeviceMainFragment2 {

}
