/*
 * Example telemetry holding a float array of temperatures and a DemoState. The array reference is
 * stored as passed, so later changes to that array show through getTemperatures.
 */
package org.galvirio.sal.example;

import org.galvirio.sal.SALTelemetry;

public class DemoStatusTelemetry extends SALTelemetry {

    private final float[] temperatures;
    private final DemoState state;

    public DemoStatusTelemetry(float[] temperatures, DemoState state) {
        this.temperatures = temperatures;
        this.state = state;
    }

    public float[] getTemperatures() {
        return temperatures;
    }

    public DemoState getState() {
        return state;
    }
}
