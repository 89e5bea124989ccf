package org.galvirio.sal;

import java.time.Duration;

/**
 * A command received by a CSC, with the answers it sends back to the issuer.
 * @param <C> Type of SALCommand
 */
public abstract class SALReceivedCommand<C extends SALCommand> {

    private final int cmdId;
    private final C command;

    public SALReceivedCommand(int cmdId, C command) {
        this.cmdId = cmdId;
        this.command = command;
    }

    public int getCmdId() {
        return cmdId;
    }

    public C getCommand() {
        return command;
    }

    public abstract void acknowledgeCommand(Duration timeToComplete) throws SALException;

    public abstract void reportComplete() throws SALException;

    public abstract void reportError(int errorCode, String message) throws SALException;

    public abstract void rejectCommand(String reason, int errorCode) throws SALException;
}
