/*
 * Example event carrying one heartbeat count, set at construction and read back unchanged.
 */
package org.galvirio.sal.example;

import org.galvirio.sal.SALEvent;

public class DemoHeartbeatEvent extends SALEvent {

    private final int count;

    public DemoHeartbeatEvent(int count) {
        this.count = count;
    }

    public int getCount() {
        return count;
    }
}
