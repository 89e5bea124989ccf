package org.galvirio.sal.example;

/**
 * States of the example CSC. They travel as ordinal + 1.
 */
public enum DemoState {
    STANDBY, DISABLED, ENABLED, FAULT
}
