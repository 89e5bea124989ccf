package org.galvirio.sal;

/**
 * Base type of a CSC's command classes.
 */
public abstract class SALCommand {
}
