package org.galvirio.sal;

import java.time.Duration;

/**
 * The messaging API through which a CSC and its commanders exchange commands, events and
 * telemetry.
 * @param <C> Type of SALCommand
 * @param <E> Type of SALEvent
 * @param <T> Type of SALTelemetry
 */
public interface SAL<C extends SALCommand, E extends SALEvent, T extends SALTelemetry> {

    /**
     * @return the next command, or null when none arrives within the timeout
     */
    SALReceivedCommand<C> getNextCommand(Duration timeout) throws SALException;

    SALCommandResponse issueCommand(C command) throws SALException;

    void logEvent(E event) throws SALException;

    /**
     * @return the next event, or null when none arrives within the timeout
     */
    E getNextEvent(Duration timeout) throws SALException;

    void sendTelemetry(T telemetry) throws SALException;

    /**
     * @return the next telemetry, or null when none arrives within the timeout
     */
    T getTelemetry(Duration timeout) throws SALException;

    void close() throws SALException;

    String getSALVersion();

    String getXMLVersion();

    String getOSPLVersion();
}
