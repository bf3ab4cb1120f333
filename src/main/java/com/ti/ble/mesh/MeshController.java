/*
 * Lifecycle contract with one start call and one stop call.
 */
package com.ti.ble.mesh;

public interface MeshController {
    void start();
    void stop();
}
