package org.galvirio.sal;

/**
 * Base type of a CSC's event classes.
 */
public abstract class SALEvent {
}
