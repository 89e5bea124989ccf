package org.galvirio.sal;

/**
 * Base type of a CSC's telemetry classes.
 */
public abstract class SALTelemetry {
}
